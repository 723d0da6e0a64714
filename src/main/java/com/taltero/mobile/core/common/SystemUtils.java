package com.taltero.mobile.core.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import android.inputmethodservice.InputMethodService;

import java.util.Iterator;
import java.util.List;

/**
 * Provides utility operation of the system.
 */
public abstract class SystemUtils {

    /**
     * Returns if SDK version is Android API level 30 or above.
     *
     * @return {@code true} if is android API level 30 or above; {@code false} otherwise.
     */
    public static boolean isAtLeastApi30() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Returns if SDK version is Android API level 31 or above.
     *
     * @return {@code true} if is android API level 31 or above; {@code false} otherwise.
     */
    public static boolean isAtLeastApi31() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Returns if SDK version is Android API level 33 or above.
     *
     * @return {@code true} if is android API level 33 or above; {@code false} otherwise.
     */
    public static boolean isAtLeastApi33() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Same result as isAtLeastApi35().
     */
    public static boolean isApi35Supported() {
        return isAtLeastApi35();
    }

    /**
     * Determines whether the specified service is running.
     *
     * @return {@code true} if the service is running; {@code false} otherwise.
     */
    public static boolean isServiceRunning(final Context context, final String serviceClassName) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every running service, so none is missed. The match is on the
        // full class name.
        final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        final Iterator<ActivityManager.RunningServiceInfo> iterator = services.iterator();
        while (iterator.hasNext()) {
            if (serviceClassName.equals(iterator.next().service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether the service is default IME.
     *
     * @return {@code true} if the service is default IME; {@code false} otherwise.
     */
    public static boolean isDefaultInputMethod(final Context context) {
        final String packageName = context.getPackageName();
        final String defaultIme = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        // The default IME setting has the form "package/class", so a prefix match on the package
        // name identifies this app.
        return defaultIme != null && defaultIme.startsWith(packageName);
    }

    /**
     * Determines whether the service is enabled IME.
     *
     * @return {@code true} if the service is enabled IME; {@code false} otherwise.
     */
    public static boolean isInputMethodEnabled(final Context context) {
        final String packageName = context.getPackageName();
        final InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> inputMethods = manager.getEnabledInputMethodList();
        for (final InputMethodInfo inputMethod : inputMethods) {
            final ServiceInfo service = inputMethod.getServiceInfo();
            // Only the first enabled entry from this package is considered; its enabled flag
            // becomes the result.
            if (service.packageName.equals(packageName)) {
                return service.enabled;
            }
        }
        return false;
    }

    /**
     * Queries contents.
     *
     * @return the cursor.
     */
    public static Cursor queryContent(final Activity activity, final Uri uri, final String[] projection,
                                      final String selection, final String[] selectionArgs,
                                      final String sortOrder) {
        return activity.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

    /**
     * Opens the IME settings.
     */
    public static void openImeSettings(final Activity activity) {
        launchImeSettings(activity, true);
    }

    /**
     * Launch the IME settings.
     *
     * @param isNewTask {@code true} to launch as a new task; {@code false} otherwise.
     */
    public static void launchImeSettings(Activity activity, final boolean isNewTask) {
        // Test builds skip the IME settings screen and go straight to the fallback. On success the
        // method returns and the fallback is not tried.
        if (!isTestBuild()) {
            try {
                final Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                if (isNewTask) {
                    // CLEAR_TOP together with NEW_TASK is added only when the caller asks for a
                    // new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                activity.startActivity(intent);
                return;
            } catch (final ActivityNotFoundException activityNotFoundException) {
                // Fall back to the language settings screen.
                LogHelper.logErrorTagged(activity, "InputMethodConfigActivity was not found.");
            }
        }
        try {
            final Intent intent = new Intent();
            // Opens an explicit settings component. If that is also missing, the failure is only
            // logged.
            intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException activityNotFoundException2) {
            LogHelper.logWarningWithCause(activity, activityNotFoundException2.getLocalizedMessage(), activityNotFoundException2);
        }
    }

    /**
     * Determines whether the editor is a password, number, phone or date/time field.
     *
     * @param inputInfo the editor.
     * @return {@code true} if the editor is such a field; {@code false} otherwise.
     * @see android.view.inputmethod.EditorInfo#inputType
     */
    public static boolean isTextEditor(final EditorInfo inputInfo) {
        final int inputType = inputInfo.inputType;
        // Class and variation are separate bit fields, and the variation is checked only for the
        // text class. For example, TEXT|PASSWORD gives true, while TEXT|EMAIL_ADDRESS gives false.
        final int baseInputType = inputType & InputType.TYPE_MASK_CLASS;
        final int variationFlag = inputType & InputType.TYPE_MASK_VARIATION;
        switch (baseInputType) {
            case InputType.TYPE_CLASS_TEXT:
                return variationFlag == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variationFlag == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        variationFlag == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
            case InputType.TYPE_CLASS_DATETIME:
                return true;
            case InputType.TYPE_CLASS_NUMBER:
                return true;
            case InputType.TYPE_CLASS_PHONE:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Shrinks the specified rectangle by 1 pixel.
     */
    public static void shrinkRectByOnePixel(RectF rect) {
        // Each edge moves one pixel inward, so width and height each shrink by 2, e.g. (0,0,10,10)
        // becomes (1,1,9,9). The rectangle is changed in place.
        rect.set(rect.left + 1.0f, rect.top + 1.0f, rect.right - 1.0f, rect.bottom - 1.0f);
    }

    /**
     * Switch to other input methods.
     */
    public static void switchToOtherInputMethod(final List<InputMethodInfo> list, final InputMethodService service) {
        // The first pass picks the first entry with a nonzero isDefault resource ID; that pass
        // does not exclude this package.
        for (final InputMethodInfo info : list) {
            if (info.getIsDefaultResourceId() != 0) {
                service.switchInputMethod(info.getId());
                return;
            }
        }
        // The second pass takes the first entry from another package. If none exists, no switch
        // happens.
        final String packageName = service.getPackageName();
        for (final InputMethodInfo info2 : list) {
            if (!packageName.equals(info2.getPackageName())) {
                service.switchInputMethod(info2.getId());
                return;
            }
        }
    }

    /**
     * Returns a clone of the specified rectangle shrunk by 1 pixel
     *
     * @return a shrunk clone of the rectangle.
     */
    public static RectF shrinkRectCopy(RectF rect) {
        // Works on a copy, so the caller's rectangle is left unchanged.
        final RectF r = new RectF(rect);
        shrinkRectByOnePixel(r);
        return r;
    }

    /**
     * Vibrates by VibrationEffect#createOneShot()
     *
     * @param vibrator   the {@code Vibrator} to vibrate.
     * @param miliSecond the durantion of the vibration.
     */
    public static void vibrateOneShot(final Vibrator vibrator, final long miliSecond) {
        try {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(miliSecond, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (IllegalArgumentException e) {
            LogHelper.logWarningWithCause("SystemUtils", "IllegalArgumentException SystemUtils.vibrate", e);
        }
    }

    /**
     * Returns whether the external storage is mounted or not.
     *
     * @return {@code true} if the external storage is mounted; {@code false} otherwise.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns true if the specified character sequence contains a private use character.
     */
    public static boolean containsPrivateUseChar(final CharSequence text) {
        // Steps by code point, so a surrogate pair is tested as one supplementary character; the
        // last range lies above U+FFFF and needs this.
        for (int offset = 0; offset < text.length(); ) {
            final int codePoint = Character.codePointAt(text, offset);
            if (isPrivateUseCodePoint(codePoint)) {
                return true;
            }
            offset += Character.charCount(codePoint);
        }
        return false;
    }

    private static boolean isPrivateUseCodePoint(final int codePoint) {
        // The ranges overlap; a match in any of them counts.
        return ((codePoint >= 0xE63E) && (codePoint <= 0xE757)) || ((codePoint >= 0xE468) && (codePoint <= 0xEB88)) || ((codePoint >= 0xE001) && (codePoint <= 0xE537)) ||
                ((codePoint >= 0xFE000) && (codePoint <= 0xFEEA0));
    }

    /**
     * Creates the spanned object from HTML format.
     */
    public static Spanned fromHtml(final String source) {
        // FROM_HTML_MODE_LEGACY keeps the older block-element spacing.
        return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Gets height of screen except StatusBar/NavigationBar.
     *
     * @return the height of screen
     */
    public static int getScreenHeight(final Context context) {
        // On API 30 and above, system bar insets are subtracted even while the bars are hidden,
        // e.g. 2400 bounds minus 80 top and 48 bottom gives 2272. Older versions use the default
        // display's metrics height.
        if (isAtLeastApi30()) {
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            final Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return windowMetrics.getBounds().height() - insets.top - insets.bottom;
        } else {
            final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.heightPixels;
        }
    }

    /**
     * Gets the real size of the default display.
     *
     * @return the Screen size on pixel.
     */
    public static ScreenSize getRealScreenSize(final WindowManager wm) {
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        // getRealSize includes the areas covered by system decorations.
        display.getRealSize(size);
        return new ScreenSize(size.x, size.y);
    }

    /**
     * Gets height of NavigationBar
     *
     * @return Height of NavigationBar
     */
    public static int getNavigationBarHeight(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point pointReal = new Point();
        display.getRealSize(pointReal);
        final int height1 = pointReal.y;
        final Point pointCur = new Point();
        display.getSize(pointCur);
        final int height2 = pointCur.y;
        // Real height minus usable height, e.g. 2400 - 2232 = 168. It is 0 when the bar takes no
        // vertical space.
        return (height1 - height2);
    }

    /**
     * Gets width of NavigationBar
     *
     * @return Width of NavigationBar
     */
    public static int getNavigationBarWidth(final Context context) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point pointReal = new Point();
        display.getRealSize(pointReal);
        final int width1 = pointReal.x;
        final Point pointCur = new Point();
        display.getSize(pointCur);
        final int width2 = pointCur.x;
        // Same as above but horizontal, so this is nonzero when the bar sits at a side.
        return (width1 - width2);
    }

    /**
     * Determines whether the tablet UI is available or not.
     *
     * @return {@code true} if the tablet UI is available; {@code false} otherwise.
     */
    public static boolean isTabletUiAllowed() {
        // Follows hasDefaultImeSupport(), which returns true here.
        return hasDefaultImeSupport();
    }

    /**
     * Determines whether the screen size is large or not
     *
     * @return {@code true} if the screen size is large or extra large; {@code false} otherwise.
     */
    public static boolean isLargeScreen(Resources resources) {
        int screenLayout = resources.getConfiguration().screenLayout;
        // The size bits are masked out first; both LARGE and XLARGE count as large.
        return ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * check if current Android version is API 35 or higher.
     *
     * @return {@code true} if current Android version is API 35 or higher; {@code false} otherwise.
     */
    public static boolean isAtLeastApi35() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }

    /**
     * Determines whether the split keyboard is disabled or not.
     *
     * @return {@code true} if to disable; {@code false} otherwise.
     */
    public static boolean isSplitKeyboardDisabled() {
        // This and the fixed-value methods below return constants, so callers get the same answer
        // on every device.
        return false;
    }

    /**
     * Determines whether the floating candidate is disabled or not.
     *
     * @return {@code true} if to disable; {@code false} otherwise.
     */
    public static boolean isFloatingCandidateDisabled() {
        return false;
    }

    /**
     * Determines whether unavailable legacy backported IME settings is hidden or not.
     *
     * @return {@code true} if hidden; {@code false} otherwise.
     */
    public static boolean isLegacyImeSettingsUnavailable() {
        return false;
    }

    /**
     * Determines whether the application is a test build or not.
     *
     * @return {@code true} if test build; {@code false} otherwise.
     */
    public static boolean isTestBuild() {
        return false;
    }

    /**
     * Determines whether the debug log is disabled or not.
     *
     * @return {@code true} if the debug log I disabled; {@code false} otherwise.
     */
    public static boolean isDebugLoggingDisabled() {
        return false;
    }

    public static boolean isAutoRotateLocked() {
        return false;
    }

    public static boolean isLegacyPopupDisabled() {
        return false;
    }

    public static boolean isHardwareKeyboardIgnored() {
        return false;
    }

    public static boolean isEmojiPickerEnabled() {
        return true;
    }

    /**
     * Determines whether the screen supports multi-window or not.
     *
     * @return {@code true} if the screen supports multi-window; {@code false} otherwise.
     */
    public static boolean supportsMultiWindow() {
        return true;
    }

    public static boolean hasDefaultImeSupport() {
        return true;
    }

    /**
     * Determines whether the high contrast theme is allowed or not.
     *
     * @return {@code true} if the high contrast theme is allowed; {@code false} otherwise.
     */
    public static boolean isHighContrastAllowed() {
        return true;
    }

    public static boolean isDarkThemeAllowed() {
        return true;
    }

    /**
     * Determines if current Android version is API 28 or higher.
     *
     * @return {@code true} if it is API level 28 or above; {@code false} otherwise.
     */
    public static boolean isAtLeastApi28() {
        // Equivalent to comparing against API level 28.
        final int SDK_INT = Build.VERSION.SDK_INT;
        return SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastApi29() {
        final int SDK_INT = Build.VERSION.SDK_INT;
        return SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Views inside the root window take their visibility from it (API 30 window insets). */
    public static boolean isRootVisibilityNeeded() {
        return isAtLeastApi30();
    }

    /** Emoji input needs no runtime permission on this platform. */
    public static boolean needsEmojiPermission() {
        return false;
    }

    /** The input view can be hidden and shown again by the IME itself. */
    public static boolean supportsInputViewToggle() {
        return isAtLeastApi28();
    }
}
