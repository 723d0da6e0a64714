/*
 * Drives the onboarding wizard, whose screens are fragments swapped in one body frame. It goes
 * through the real screens against a local subscription server, and it also applies steps
 * directly, the way a fragment does. startWith points the subscription preference at that server
 * and opens the wizard with a purchase token. await idles the main looper while requests run
 * elsewhere, message reads the open alert's text, and shown reads the fragment on screen.
 * lastRequest parses the last JSON body the server recorded, and step builds a step from the
 * current fragment and checks the screen that results.
 */
package com.taltero.mobile.core.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.express.FeedDatabase;
import app.purchase.SkuInfo;
import app.tutorial.NotificationRequestFragment;
import app.tutorial.PassportCounterFragment;
import app.tutorial.StepFactory;

import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.welralin.atokmobile2.pv.service.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.subscription.SubscriptionServer;

import tutorial.TutorialScreen;

/** The onboarding wizard: its steps, as the screens hand on to them. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void movesToTheNextStepAndBack() {
        // The wizard is opened with an empty purchase token.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("purchase_token", "");
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Commits the fragment transaction posted during setup, so the guide's buttons exist
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        // The login guide, then the login form.
        activity.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The form's user id field exists and the guide's register button does not, so the guide
        // was replaced rather than stacked under the form.
        assertNotNull(activity.findViewById(R.id.usrid));
        assertNull(activity.findViewById(R.id.register_guide_button));
        // Back returns to the guide.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.register_guide_button));
        assertNull(activity.findViewById(R.id.usrid));
    }

    @Test
    public void signInGetsTheSubscriptionServersAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SubscriptionServer server = new SubscriptionServer();
        server.start();
        try {
            TutorialActivity activity = startWith(server);
            // The first click on login_button opens the login form. The second click, after the
            // fields are typed, submits it.
            activity.findViewById(R.id.login_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) activity.findViewById(R.id.usrid)).setText("user");
            ((EditText) activity.findViewById(R.id.password)).setText("password1");
            activity.findViewById(R.id.login_button).performClick();
            // Waits for the first dialog that is not a progress dialog, which here carries the
            // server's answer to the sign-in.
            await(() -> message() != null);
            // The account holds no paid subscription: the purchase token is answered as expired.
            assertEquals(app.getString(R.string.subscription_error_token_expired), message());
            // The first recorded request must be the contract check, made with the token that
            // startWith gave.
            assertTrue(server.getRequests().get(0).startsWith("/api/v1/app/android/contract/confirm"));
            // An account still to be promoted is handed on to the promote screen, as the login screen
            // does for it: the signed-in id and password stand in its mail and password fields.
            step(activity, TutorialScreen.PROMPT_PROFILE, TutorialCreateAccountFragment.class);
            assertEquals("user", ((EditText) activity.findViewById(R.id.mail_address)).getText().toString());
            assertEquals("password1", ((EditText) activity.findViewById(R.id.password)).getText().toString());
            // Fills the profile with the name "名前". The other fields take typeProfile's fixed
            // values.
            typeProfile(activity, "名前");
            activity.findViewById(R.id.register_button).performClick();
            // Submitting the profile must lead to the confirm screen after the server answers.
            await(() -> shown(activity) == ConfirmCustomerInfoFragment.class);
            // The last request must be the promoted-to-light confirm call. Its body carries the
            // signed-in id as jsaccount and the password as typed.
            JSONObject sent = lastRequest(server, "/promoted-to-light/confirm");
            assertEquals("user", sent.getString("jsaccount"));
            assertEquals("password1", sent.getString("password"));
            // Registering promotes the signed-in account, without a serial.
            activity.findViewById(R.id.register_button).performClick();
            await(() -> shown(activity) == CreateAccountCompleteFragment.class);
            assertEquals("user", lastRequest(server, "/promoted-to-light").getString("jsaccount"));
            // The complete screen shows the name typed in the profile.
            assertEquals("名前", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void createsAnAccountWithTheMailedNumber() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SubscriptionServer server = new SubscriptionServer();
        server.start();
        try {
            TutorialActivity activity = startWith(server);
            // Takes the new-account path instead of the login path.
            activity.findViewById(R.id.register_guide_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) activity.findViewById(R.id.mailaddress)).setText("a@example.com");
            activity.findViewById(R.id.send_mail_button).performClick();
            await(() -> shown(activity) == ConfirmNumberFragment.class);
            // The server records each mail as an address and a number joined by a tab. Typing the
            // number back passes the check.
            String[] mail = server.getMails().get(0).split("\t");
            assertEquals("a@example.com", mail[0]);
            ((EditText) activity.findViewById(R.id.confirm_number)).setText(mail[1]);
            activity.findViewById(R.id.next_button).performClick();
            await(() -> shown(activity) == InputCustomerInfoFragment.class);
            // The mail address is filled in; the name is left empty first.
            assertEquals("a@example.com", ((EditText) activity.findViewById(R.id.mail_address)).getText().toString());
            ((EditText) activity.findViewById(R.id.password)).setText("password1");
            ((EditText) activity.findViewById(R.id.check_password)).setText("password1");
            // An empty name must fail the form's check. The name's error text becomes visible and
            // an input-contents dialog opens, which is checked after a single idle, without await.
            typeProfile(activity, "");
            activity.findViewById(R.id.register_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message_name).getVisibility());
            assertEquals(app.getString(R.string.subscription_error_input_contents), message());
            // Dismissing the dialog makes message() return null again, so the later await watches
            // only for the next dialog.
            ShadowDialog.getLatestDialog().dismiss();
            ((EditText) activity.findViewById(R.id.name)).setText("名前");
            activity.findViewById(R.id.register_button).performClick();
            await(() -> shown(activity) == ConfirmCustomerInfoFragment.class);
            activity.findViewById(R.id.register_button).performClick();
            await(() -> shown(activity) == CreateAccountCompleteFragment.class);
            // The account created shows what was typed, and the new user id.
            assertEquals("名前", ((TextView) activity.findViewById(R.id.name)).getText().toString());
            assertEquals("a@example.com", ((TextView) activity.findViewById(R.id.mail)).getText().toString());
            // The new user id must be digits in 2-4-4 groups, such as 12-3456-7890.
            assertTrue(((TextView) activity.findViewById(R.id.userid)).getText().toString().matches("\\d{2}-\\d{4}-\\d{4}"));
            // Moving on from the complete screen checks the new account's contract. The account
            // has no paid subscription, so the token-expired message is expected.
            activity.findViewById(R.id.next_button).performClick();
            await(() -> message() != null);
            assertEquals(app.getString(R.string.subscription_error_token_expired), message());
            // The contract check must carry the new mail address as jsaccount and the chosen
            // password.
            JSONObject sent = lastRequest(server, "/contract/confirm");
            assertEquals("a@example.com", sent.getString("jsaccount"));
            assertEquals("password1", sent.getString("password"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void reachesEachStepScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // Another package's input method is made the default here. It is switched to this app's
        // package only after the IM_ENABLE step and before IM_SELECT.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "other.ime/.Ime");
        // As the enable guide's account log-in opens it.
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("activated_user", true)
                .putExtra("purchase_token", "");
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // What the login, number and customer-info screens hand on after their server calls.
        activity.setLoginInfo(new SkuInfo("名前", "0123456789", "a@example.com", "password1"));
        activity.setPendingData(new PurchaseRecord("a@example.com", "password1", "password1", "1", "answer",
                "名前", "ナマエ", new PurchaseRecord.YearMonthDay(1990, 1, 5), "1"));
        // Each step is built from the fragment currently shown, so the order of these calls
        // matters. Each check is of the screen that the step leads to from the previous one.
        step(activity, TutorialScreen.LOGIN, TutorialLoginFragment.class);
        step(activity, TutorialScreen.PROMPT_PROFILE, TutorialCreateAccountFragment.class);
        step(activity, TutorialScreen.RESET_TUTORIAL, TutorialLoginGuideFragment.class);
        step(activity, TutorialScreen.INPUT_MAIL, TutorialMailInputFragment.class);
        step(activity, TutorialScreen.CONFIRM_NUM, ConfirmNumberFragment.class);
        step(activity, TutorialScreen.CREATE_ACCOUNT, InputCustomerInfoFragment.class);
        step(activity, TutorialScreen.CREATE_CONFIRM, ConfirmCustomerInfoFragment.class);
        step(activity, TutorialScreen.CREATE_COMPLETE, CreateAccountCompleteFragment.class);
        step(activity, TutorialScreen.SHOW_SERIAL, TutorialSerialFragment.class);
        // The step name and the screen can differ: CLOUD_SETTING leads to the notification request
        // screen, and both NOTIFICATION and IM_ENABLE lead to the open-language screen.
        step(activity, TutorialScreen.CLOUD_SETTING, NotificationRequestFragment.class);
        step(activity, TutorialScreen.NOTIFICATION, TutorialOpenLanguageFragment.class);
        step(activity, TutorialScreen.IM_ENABLE, TutorialOpenLanguageFragment.class);
        // Besides showing its screen, the IM_ENABLE step must start EnableService.
        assertEquals(EnableService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/.Ime");
        // The three services are made bindable through the shared helper before IM_SELECT, whose
        // screen is the cloud sign-in.
        AtokCloudSettingActivityTest.bindable(KeywordExpressService.class);
        AtokCloudSettingActivityTest.bindable(AtokTorviLixService.class);
        AtokCloudSettingActivityTest.bindable(AtokCloudDicService.class);
        step(activity, TutorialScreen.IM_SELECT, CloudSignInFragment.class);
        step(activity, TutorialScreen.MYPASSPORT_SETTING, PassportCounterFragment.class);
    }

    @Test
    public void theMailScreenOutlivesARecreationWithItsReInputFlag() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
                .putExtra("purchase_token", "");
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        step(controller.get(), TutorialScreen.RE_INPUT_MAIL, TutorialMailInputFragment.class);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.tutorial_frame_body);
        assertTrue(((TutorialMailInputFragment) shown).mailOptIn);
    }

    /** The licence, cloud and feed singletons keep this test's context. */
    @After
    public void dropSingletons() throws Exception {
        AtokCloudSettingActivityTest.dropSingletons(LicenseManager.class, CloudLicenseChecker.class, FeedDatabase.class);
    }

    /** Points the app at the subscription stand-in and opens the wizard with a purchase token. */
    private static TutorialActivity startWith(SubscriptionServer server) {
        Context app = RuntimeEnvironment.getApplication();
        // commit() stores the server URL before the activity is built, so the wizard's requests go
        // to the given server.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_subscription_server), server.getUrl()).commit();
        // The purchase token "token1" is the one the first contract check is made with.
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("purchase_token", "token1");
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types the profile fields of the customer-info form, with the name given. */
    private static void typeProfile(TutorialActivity activity, String name) {
        ((Spinner) activity.findViewById(R.id.security_question)).setSelection(1);
        ((EditText) activity.findViewById(R.id.security_question_answer)).setText("answer");
        ((EditText) activity.findViewById(R.id.name)).setText(name);
        ((EditText) activity.findViewById(R.id.name_kana)).setText("なまえ");
        ((EditText) activity.findViewById(R.id.birthday)).setText("1990/1/5");
        ((Spinner) activity.findViewById(R.id.sex)).setSelection(1);
    }

    /** Runs the main looper until the condition holds, while the screens' requests run on their own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1200 rounds of 25 ms, about 30 seconds. The final assertion then fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling after each sleep runs whatever the request threads posted back to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The message of the dialog showing, other than a progress dialog; null when there is none. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A progress dialog or a dismissed dialog counts as no dialog, so waiting for a non-null
        // message skips the spinner shown during a request.
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Class<?> shown(TutorialActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.tutorial_frame_body);
        // Null while no fragment is in the frame, so a comparison with a class is then simply
        // false.
        return shown == null ? null : shown.getClass();
    }

    /** The body of the last request to the path's end. */
    private static JSONObject lastRequest(SubscriptionServer server, String path) throws Exception {
        List<String> requests = server.getRequests();
        // Only the newest request is read, and an empty list makes get(-1) throw.
        String request = requests.get(requests.size() - 1);
        // Each recorded request is a path, a tab, then the JSON body. For "/contract/confirm", the
        // prefix checked is "/api/v1/app/android/contract/confirm" followed by the tab.
        assertTrue(request, request.startsWith("/api/v1/app/android" + path + "\t"));
        // Parses everything after the first tab as the JSON body.
        return new JSONObject(request.substring(request.indexOf('\t') + 1));
    }

    /** Applies the step a screen's fragment hands on with, as the fragments do, and checks the screen shown. */
    private static void step(TutorialActivity activity, TutorialScreen screen, Class<?> shown) {
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.tutorial_frame_body);
        // StepFactory is built from the current fragment, as a fragment builds it, so createStep
        // can depend on which screen is handing on.
        activity.handleStepResult(new StepFactory(current).createStep(screen));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first commits the fragment transaction. An empty frame here fails with a
        // NullPointerException rather than an assertion message.
        assertEquals(shown, activity.getSupportFragmentManager().findFragmentById(R.id.tutorial_frame_body).getClass());
    }
}
