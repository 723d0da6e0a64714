/*
 * Runs the cloud-service step of a tutorial: it signs the user in, then asks each cloud service
 * for its data and lets the user pick which services to turn on. When the view is created, three
 * services are bound, and both buttons are wired. The use button signs in with stored credentials
 * or opens a sign-in screen. After a successful sign-in, a worker thread starts a receive on each
 * licensed service and waits on a shared latch that each service callback counts down. It then
 * posts an options dialog, whose OK button enables the checked services and moves to the
 * passport-setting step. The finished flag, set in onPause, tells late callbacks to drop their
 * results.
 */
package com.taltero.mobile.core.tutorial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltero.mobile.core.cloud.AtokCloudSignInActivity;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.lma.LicenseManager;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.Analytics.EventType;
import analytics2.EventHolder;

import app.cloud.dic.CloudErrors;

import cloud.garrobex.ApiStatus;
import cloud.garrobex.CloudUtils;

import quatetix.SyncBatch;

import dialogs.AlertDialogBuilder;

import sync.SyncResult;

import app.torvilix.ErrorMessages;

import app.express.ContentEntry;
import app.express.ContentRecord;
import app.express.FeedPrefs;
import app.express.StatusResult;

import feeddata.GenreItem;

import tutorial.Step;
import tutorial.StepFactory;
import tutorial.TutorialScreen;
import tutorial.TutorialState;

import app.tutorial.TutorialFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

/**
 * Fields here are shared between the UI thread, the sign-in thread and the service callbacks. The
 * service fields come from the bindings, the error strings from the callbacks, and the check boxes
 * from the options dialog.
 */
public class CloudSignInFragment extends TutorialFragment {

    /**
     * Assigned once in onCreateView from requireContext. The same object binds the services there
     * and in onResume, and unbinds them in onPause, so each unbind matches a bind on the same
     * context.
     */
    private Context context;
    
    
    /**
     * Built once when the fragment is constructed. Both the not-use button and the options
     * dialog's OK button ask it for the same MYPASSPORT_SETTING step.
     */
    private final StepFactory stepFactory = getHelper();
    
    private TutorialActivity tutorialActivity;
    
    LicenseManager licenseManager;

    

    /**
     * Singleton sign-in and license object. It starts the sign-in, and the license flags read
     * later from CloudLicenseChecker.getInstance decide which services are queried and shown.
     */
    private CloudLicenseChecker signInManager;

    /**
     * Holds at most one progress dialog: showProgress dismisses any previous one before replacing
     * it, and dismissProgress dismisses it and nulls the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last error dialog, so that showing a new error first dismisses the old one.
     */
    private Dialog infoDialog;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_cloud_signin, container, false);
        
        tutorialActivity = (TutorialActivity) requireActivity();
        
        // The assignment inside the argument sets the context field before the three bindService
        // calls below use it.
        licenseManager = LicenseManager.getInstance(context = requireContext());

        // BIND_AUTO_CREATE starts each service if needed. The service fields stay null until the
        // matching connection's onServiceConnected runs.
        context.bindService(new Intent(requireContext(), KeywordExpressService.class), keywordExpressConnection, Context.BIND_AUTO_CREATE);
        context.bindService(new Intent(requireContext(), AtokTorviLixService.class), torviLixConnection, Context.BIND_AUTO_CREATE);
        context.bindService(new Intent(requireContext(), AtokCloudDicService.class), cloudDicConnection, Context.BIND_AUTO_CREATE);

        // A no-argument Handler attaches to the looper of the thread running onCreateView. The
        // callbacks return it from getHandler, and startServiceChecks posts the options dialog to
        // it.
        handler = new Handler();
        signInManager = CloudLicenseChecker.getInstance(context);
        
        setupButtons(view);
        
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // finished is true only after onPause, which unbinds all three services. Rebinding here
        // keeps every later onPause unbind paired with a bind. On the first resume, finished is
        // false and the binds from onCreateView stand.
        if (finished) {
            finished = false;
            context.bindService(new Intent(requireContext(), KeywordExpressService.class), keywordExpressConnection, Context.BIND_AUTO_CREATE);
            context.bindService(new Intent(requireContext(), AtokTorviLixService.class), torviLixConnection, Context.BIND_AUTO_CREATE);
            context.bindService(new Intent(requireContext(), AtokCloudDicService.class), cloudDicConnection, Context.BIND_AUTO_CREATE);
        }
        // Sends exactly one opened event, chosen by the first test that matches, in this order:
        // promoted, logged in, creating an account, login-contracted (split into contracted user
        // or serial), new contract, and otherwise resume. Nothing is sent when the account is
        // null.
        TutorialState account = tutorialActivity.getAccount();
        if (account != null) {
            if (account.isProfilePromoted()) {
                Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_PROMOTED), context);
            }
            else if (account.isLoggedIn()) {
            	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_NEW_LOGIN), context);
            }
            else if (account.isAccountCreating()) {
            	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_CREATED), context);
            } else if (tutorialActivity.isLoginContracted()) {
            	
            	if (tutorialActivity.isContractedUser()) {
            		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_LOGIN), context);
            	} else {
            		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_SERIAL), context);
            	}
            }
            else if (tutorialActivity.isNewContract()) {
            	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_RESUME_N), context);
            }
            else {
            	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_OPENED_RESUME_L), context);
            }
        }
    }
    
    private void setupButtons(View rootView) {
        Button button = (Button) rootView.findViewById(R.id.use_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// A null or empty name or password opens the sign-in activity with the "tutorial"
            	// extra and request code 0, and this listener does nothing more with its result.
            	// With both values present, signIn runs with the stored credentials.
            	String uname = tutorialActivity.getUserName();
            	String pass = tutorialActivity.getPassword();
            	if (uname == null || uname.length() == 0 || pass == null || pass.length() == 0) {
            		//Sign In
            		Intent intent = new Intent(tutorialActivity, AtokCloudSignInActivity.class);
            		intent.putExtra("tutorial", true);
            		tutorialActivity.startActivityForResult(intent, 0);
            	}
            	else {
            		//Already logged in
            		signIn(tutorialActivity.getUserName(), tutorialActivity.getPassword());
            	}
        		// Runs after either branch above. It uses the same order of tests as onResume, but
        		// with the to-use events.
        		TutorialState account = tutorialActivity.getAccount();
        		if (account != null) {
	        		if (account.isProfilePromoted()) {
	        			Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_PROMOTED), context);
	        		}
	        		else if (account.isLoggedIn()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_NEW_LOGIN), context);
	                }
	                else if (account.isAccountCreating()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_CREATED), context);
	                } else if (tutorialActivity.isLoginContracted()) {
	                	
	                	if (tutorialActivity.isContractedUser()) {
	                		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_LOGIN), context);
	                	} else {
	                		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_SERIAL), context);
	                	}
	                }
	                else if (tutorialActivity.isNewContract()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_RESUME_N), context);
	                }
	                else {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_USE_RESUME_L), context);
	                }
        		}
            }
        });

        final Button notUsebutton = (Button) rootView.findViewById(R.id.not_use_button);

        notUsebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Skipping cloud use goes straight to the MYPASSPORT_SETTING step without signing
        		// in. This is the same step the options dialog's OK button leads to.
        		Step targetStep = stepFactory.createStep(TutorialScreen.MYPASSPORT_SETTING);

        		tutorialActivity.handleStepResult(targetStep);
        		
        		// Same branch order as onResume, with the to-unuse events. It runs after the step
        		// has been handed to the activity.
        		TutorialState account = tutorialActivity.getAccount();
        		if (account != null) {
	        		if (account.isProfilePromoted()) {
	        			Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_PROMOTED), context);
	        		}
	        		else if (account.isLoggedIn()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_NEW_LOGIN), context);
	                }
	                else if (account.isAccountCreating()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_CREATED), context);
	                } else if (tutorialActivity.isLoginContracted()) {
	                	
	                	if (tutorialActivity.isContractedUser()) {
	                		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_LOGIN), context);
	                	} else {
	                		Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_SERIAL), context);
	                	}
	                }
	                else if (tutorialActivity.isNewContract()) {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_RESUME_N), context);
	                }
	                else {
	                	Analytics.getInstance().sendIfTutorialUnfinished(new EventHolder(EventType.TUTORIAL_CLOUD_TO_UNUSE_RESUME_L), context);
	                }
        		}
            }
        });
    }

    /**
     * Dismisses without nulling the field. showErrorDialog overwrites it right after calling this.
     */
    private void dismissInfoDialog() {
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
    }

    private void showErrorDialog(String message) {
    	// A null or empty message shows nothing and leaves any current error dialog on screen.
    	if (message == null || message.length() == 0) return;
        dismissInfoDialog();

        infoDialog = AlertDialogBuilder.newBuilder(requireContext())
                .setTitle(R.string.cloud_activate_title)
                .setMessage(message)
                .setIcon(R.drawable.icon_atok)
                .setPositiveButton(R.string.ok, null)
                .create();
        infoDialog.show();
    }
    

    /**
     * Set true by onPause and false again by onResume. Callbacks that arrive while it is true skip
     * their normal handling.
     */
    private  boolean finished;
    protected final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected final boolean isFinished() {
        return finished;
    }

    protected final void showProgress(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The two false arguments make the dialog not indeterminate and not cancelable. The user
        // cannot dismiss it, so it stays until dismissProgress or the next showProgress.
        progressDialog = ProgressDialog.show(requireContext(), "", message, false, false);
    }


    private Future cloudSignInFuture;

    /**
     * Cancelling the previous future with interruption leaves only the latest attempt pending. A
     * null future from signInManager counts as a failed start: no progress dialog is shown, only
     * the network-unknown error.
     */
    protected void signIn(String name, String password) {
        if (cloudSignInFuture != null) {
            cloudSignInFuture.cancel(true);
        }

        cloudSignInFuture = signInManager.signIn(name, password, signInCallback, requireContext());
        if (cloudSignInFuture != null) {
            showProgress(requireContext().getString(R.string.cloud_activate_message_signing_in));
        } else {
            showErrorDialog(getString(R.string.cloud_activate_message_error_network_unknown));
        }
    }


    /**
     * Receives the sign-in outcome as an ApiStatus. getHandler gives CloudLicenseChecker the
     * fragment's handler.
     */
    private final CloudLicenseChecker.SignInCallback signInCallback = new CloudLicenseChecker.SignInCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((ApiStatus) result);
        }

        public void handleResult(ApiStatus status) {
            // Cleared first, so a later signIn does not cancel an attempt that has already
            // finished.
            cloudSignInFuture = null;

            // After onPause, the result is dropped and only the progress dialog is removed.
            if (isFinished()) {
                dismissProgress();
                return;
            }

            // On success the progress dialog stays up. The service checks run on a new thread
            // because startServiceChecks blocks on the latch, and this keeps the thread that
            // delivered the callback free.
            if (status.isSuccess()) {
            	//Signed In --> start checking services
            	new Thread(new Runnable() {
            		@Override
            		public void run() {
            			startServiceChecks();
            		}
            	}).start();
            	return;
            }

            dismissProgress();

            // Status code 11 gets the fixed auth-input message. Every other code is turned into
            // text by CloudUtils.getErrorMessage, and a null or empty result shows no dialog.
            if (status.code == 11) {
            	showErrorDialog(getString(R.string.cloud_activate_message_error_auth_input));
            } else {
            	showErrorDialog(CloudUtils.getErrorMessage(requireContext(), status.code));
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

    };
    
    // Runs on a worker thread: waits for the service checks, then shows the options dialog.
    private void startServiceChecks() {
    	// Each of the three services either starts a receive, whose callback counts the latch
    	// down, or counts down at once when its license flag is off. So await returns only when
    	// all three are settled. For example, with only the feed enabled, two countdowns happen
    	// here and the third comes from keywordExpressCallback.
    	CloudLicenseChecker licChecker = CloudLicenseChecker.getInstance(requireContext());
		if (licChecker.isFeedEnabled()) {
			keywordExpressFuture = keywordExpressService.startReceive(keywordExpressCallback);
		} else {
			serviceLatch.countDown();
		}
		if (licChecker.isTorviLixEnabled()) {
			torviLixFuture = torviLixService.submitReceive(torviLixCallback);
		} else {
			serviceLatch.countDown();
		}
		if (licChecker.isCloudDicEnabled()) {
			cloudDicFuture = cloudDicService.receiveAllAsync(cloudDicCallback);
		} else {
			serviceLatch.countDown();
		}
		// If the wait is interrupted, the finally block still posts the dialog, even though some
		// results may be missing.
		try {
			serviceLatch.await();
		} catch (InterruptedException e) {
			// the dialog is shown in any case
		}  finally {
			// Posted to the handler, so dismissing the progress dialog and building the options
			// dialog run on the thread that created the handler, not on this worker.
			handler.post(new Runnable() {
				@Override
				public void run() {
					dismissProgress();
					showOptionsDialog();
				}
			});
		}
    }
    
    /**
     * The count of 3 matches the three services counted down in startServiceChecks and in the
     * three callbacks.
     */
    private final CountDownLatch serviceLatch = new CountDownLatch(3);
    
    private Handler handler;
    
    
    
    @Override
    public void onPause() {
        // Set before anything else, so callbacks arriving during or after the pause see it and
        // skip their work.
        finished = true;
        dismissProgress();

        super.onPause();

        // These three unbinds pair with the three bindService calls made when the view is
        // inflated or when the fragment resumes after a pause.
        context.unbindService(keywordExpressConnection);
        context.unbindService(torviLixConnection);
        context.unbindService(cloudDicConnection);
    }

    
    
    
    
    private Future keywordExpressFuture;
    /**
     * volatile, because the callback writes it and showOptionsDialog reads it on another thread
     * after the latch has opened.
     */
    private volatile String keywordExpressError = null;
    
    private KeywordExpressService keywordExpressService;

    private final KeywordExpressService.ReceiveCallback keywordExpressCallback = new KeywordExpressService.ReceiveCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((StatusResult) result);
        }

        // The countdown comes before the finished check, so the latch still opens when the
        // fragment has been paused.
        public void handleResult(StatusResult result) {
            keywordExpressFuture = null;
            serviceLatch.countDown();

            if (isFinished()) {
                return;
            }

            if (result.isSuccess()) {
                // On success the items are saved and no error is recorded. On failure only the
                // message is stored, and showOptionsDialog then hides the feed box and shows this
                // text instead.
                saveItems(result.items);
            } else {
            	keywordExpressError = feeddata.ErrorMessages.describe(result, requireContext());
            }
        }

        // Converts each ContentEntry into a GenreItem with the flag true, then builds the id-keyed
        // record map that saveModifiedInfos receives.
        private void saveItems(List entries) {
            ArrayList items = new ArrayList();
            for (ContentEntry entry : (List<ContentEntry>) entries) {
                items.add(GenreItem.from(entry, true));
            }
            keywordExpressService.saveModifiedInfos(toRecordMap(items));
        }

        private HashMap toRecordMap(List items) {
            // The map is keyed by id, so when two items share an id the later one
            // overwrites the earlier.
            HashMap itemMap = new HashMap(items.size());
            for (GenreItem item : (List<GenreItem>) items) {
                // Each record copies id, source, revision, title and checked from the item.
                ContentRecord record =  new ContentRecord(item.id, item.source, item.revision, item.title, item.checked);
                itemMap.put(item.id, record);
            }
            return itemMap;
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };


    /**
     * Sets the service field on connect and clears it on disconnect. startServiceChecks, the
     * callback and the OK listener read the field as it stands at that moment.
     */
    private ServiceConnection keywordExpressConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            keywordExpressService = ((KeywordExpressService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            keywordExpressService = null;
        }


    };
    
    
    private Future torviLixFuture;
    /**
     * Written by torviLixCallback only when statusCode is non-zero, and read by showOptionsDialog.
     */
    private volatile String torviLixError = null;
    
    private AtokTorviLixService torviLixService;

    private ServiceConnection torviLixConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            torviLixService = ((AtokTorviLixService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torviLixService = null;
        }
    };

    private final AtokTorviLixService.Callback torviLixCallback = new AtokTorviLixService.Callback() {
        @Override
        public void deliver(Object result) {
            handleResult((SyncResult) result);
        }

        public void handleResult(SyncResult result) {
            torviLixFuture = null;
            // Counts down before the finished check, for the same reason as the keyword callback.
            serviceLatch.countDown();

            // After onPause, the service is disabled rather than left with partial content.
            if (isFinished()) {
                torviLixService.disable(true);
                return;
            }

            // A non-zero statusCode disables the service and records a message. A zero statusCode
            // with no content or a non-zero errorCode only disables it, with no message.
            if (result.statusCode != 0) {
            	torviLixService.disable(true);
            	torviLixError = ErrorMessages.getErrorMessageFor(requireContext(), result); 
            } else {
                // For example, statusCode 0 with an empty contents list disables the service
                // without a message. showOptionsDialog then hides this box only if the bound
                // service reports zero content infos.
                if (result.contents.isEmpty() || result.errorCode != 0) {
                	torviLixService.disable(true);
                } else {
                	torviLixService.updateContentInfos(result.contents);
                }
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };

    
    
    private Future cloudDicFuture;
    /**
     * Set only when the batch does not need syncing, and read by showOptionsDialog.
     */
    private volatile String cloudDicError = null;
    
    private AtokCloudDicService cloudDicService;

    private ServiceConnection cloudDicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cloudDicService = ((AtokCloudDicService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudDicService = null;
        }
    };

    private final AtokCloudDicService.ReceiveCallback cloudDicCallback = new AtokCloudDicService.ReceiveCallback() {
        @Override
        public void deliver(Object result) {
            handleResult((SyncBatch) result);
        }

        public void handleResult(SyncBatch batch) {
            cloudDicFuture = null;
            serviceLatch.countDown();

            // As with the other services, a paused fragment disables the service and keeps
            // nothing.
            if (isFinished()) {
                cloudDicService.disable(true);
                return;
            }

            // A batch that does not need syncing counts as an error: the service is disabled and
            // the message comes from the batch's kind. A batch that needs syncing leads to no
            // action here.
            if (!batch.needsSync()) {
            	//Error
            	cloudDicService.disable(true);
            	cloudDicError = CloudErrors.errorMessage(requireContext(), batch.getKind()); 
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }
    };
    
    
    /**
     * Builds a dialog that cannot be cancelled and offers only OK. Each box keeps the checked
     * state from its layout unless it is hidden, and a hidden box is always unchecked, so OK never
     * enables a service whose box is hidden.
     */
    private void showOptionsDialog() {
		AlertDialog.Builder dlgBuilder = AlertDialogBuilder.newBuilder(requireContext())
		        .setTitle(this.getString(R.string.atok_cloud_service))
		        .setIcon(R.drawable.icon_atok).setCancelable(false);

    	LayoutInflater inflater = LayoutInflater.from(requireContext());
    	
    	View dview = inflater.inflate(R.layout.dlg_cloud_signin, null);
    	
    	dlgBuilder.setPositiveButton(R.string.ok, okClickListener);
    	dlgBuilder.setView(dview);

    	CloudLicenseChecker licChecker = CloudLicenseChecker.getInstance(requireContext());
    	
    	feedBox = (CheckBox)dview.findViewById(R.id.FeedBox);
    	torviLixBox = (CheckBox)dview.findViewById(R.id.TorviLixBox);
    	cloudDicBox = (CheckBox)dview.findViewById(R.id.CloudDicBox);
    	nantokaDicBox = (CheckBox)dview.findViewById(R.id.NantokaDicBox);
    	
    	if (!licChecker.isFeedEnabled()) {
    		feedBox.setVisibility(View.GONE);
    		feedBox.setChecked(false);
    	}
		// The box is hidden when the license flag is off, or when the service is bound and holds
		// no content infos. When the service is unbound, only the license flag decides.
		if (!licChecker.isTorviLixEnabled() || (torviLixService != null && torviLixService.getContentInfos().size() == 0)) {
    		torviLixBox.setVisibility(View.GONE);
    		torviLixBox.setChecked(false);
    	}
    	// The cloud dictionary license controls two boxes, so both are hidden and unchecked
    	// together.
    	if (!licChecker.isCloudDicEnabled()) {
    		cloudDicBox.setVisibility(View.GONE);
    		cloudDicBox.setChecked(false);
    		nantokaDicBox.setVisibility(View.GONE);
    		nantokaDicBox.setChecked(false);
    	}
    	// A recorded error replaces the box with a visible error label, made of a fixed prefix
    	// followed by the stored message. The box is unchecked, disabled and hidden.
    	if (keywordExpressError != null) {
    		TextView errorText = (TextView) dview.findViewById(R.id.FeedError);
    		errorText.setText("ATOK\u30AD\u30FC\u30EF\u30FC\u30C9Express:" + keywordExpressError);
    		errorText.setVisibility(View.VISIBLE);
    		feedBox.setChecked(false);
    		feedBox.setEnabled(false);
    		feedBox.setVisibility(View.GONE);
    	}
    	if (torviLixError != null) {
    		TextView errorText = (TextView) dview.findViewById(R.id.TorviLixError);
    		errorText.setText("ATOK\u30AF\u30E9\u30A6\u30C9\u8F9E\u5178\u691C\u7D22:" + torviLixError);
    		errorText.setVisibility(View.VISIBLE);
    		torviLixBox.setChecked(false);
    		torviLixBox.setEnabled(false);
    		torviLixBox.setVisibility(View.GONE);
    	}
    	// A cloud dictionary error removes both boxes that depend on that service.
    	if (cloudDicError != null) {
    		TextView errorText = (TextView) dview.findViewById(R.id.CloudDicError);
    		errorText.setText("ATOK\u30AF\u30E9\u30A6\u30C9\u63A8\u6E2C\u5909\u63DB:" + cloudDicError);
    		errorText.setVisibility(View.VISIBLE);
    		cloudDicBox.setChecked(false);
    		cloudDicBox.setEnabled(false);
    		cloudDicBox.setVisibility(View.GONE);
    		nantokaDicBox.setChecked(false);
    		nantokaDicBox.setEnabled(false);
    		nantokaDicBox.setVisibility(View.GONE);
    	}
    	dlgBuilder.show();
    }
    
    /**
     * Each box that is checked enables its service. The feed is enabled by committing FeedPrefs;
     * the others through their services with both arguments true. Then the tutorial moves to
     * MYPASSPORT_SETTING.
     */
    private final DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
    	@Override
    	public void onClick(DialogInterface dialog, int which) {
    		
    		// The null checks cover the boxes being unassigned before showOptionsDialog has run.
    		if (feedBox != null && feedBox.isChecked()) {
    			FeedPrefs prefs = FeedPrefs.getInstance(requireContext());
    			prefs.edit().enable().commit();
    		}
    		
    		if (torviLixBox != null && torviLixBox.isChecked()) {
    			torviLixService.setEnabledState(true, true);
    		}
    		
    		if (cloudDicBox != null && cloudDicBox.isChecked()) {
    			cloudDicService.setCloudEnabled(true, true);
    		}
    		
    		if (nantokaDicBox != null && nantokaDicBox.isChecked()) {
    			cloudDicService.setNantokEnabled(true, true);
    		}
    		
    		Step targetStep = stepFactory.createStep(TutorialScreen.MYPASSPORT_SETTING);
            tutorialActivity.handleStepResult(targetStep);
    	}
    };

    /**
     * Assigned in showOptionsDialog from the dialog layout and read by okClickListener. They are
     * null until the options dialog is first built.
     */
    private CheckBox feedBox, torviLixBox, cloudDicBox, nantokaDicBox;
    
}
