/*
 * Presents the sync settings as preference items and acts on them. On creation it binds to
 * KeywordExpressService, loads the preference XML, caches each item and attaches click and change
 * listeners. Toggling automatic sync or changing the interval goes to SyncScheduler. The manual
 * item starts AtokSyncIntentService with a result receiver that reports the outcome in a toast or
 * dialog. The cached items are shared with updateSyncStatus, which onResume, the result callback
 * and the clear dialog call to enable items from SyncPreferences and show the last sync time.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import analytics2.Analytics;
import dialogs.AlertDialogBuilder;
import app.passport.AsyncRunner;
import app.passport.PassportUtils;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile2.pv.service.R;

public class SyncSettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Cached in onCreatePreferences and enabled only while sync is not enabled; clicking it opens
	 * the sign-in activity.
	 */
	private PreferenceScreen	enableScreen;
	private PreferenceScreen	manualScreen;
	private CheckBoxPreference	autoSyncPref;
	/**
	 * Auto-sync checkbox state seen at creation or at the last onPause, used to detect a change
	 * from on to off.
	 */
	private boolean				autoSyncWasEnabled;
	private ListPreference		intervalPref;
	private PreferenceScreen	lastUpdateScreen;
	private PreferenceScreen	clearScreen;
	/**
	 * Holds at most one error or Play Store dialog; each show method and the result callback
	 * dismiss the previous one before replacing it.
	 */
	private Dialog				dialog;
	/**
	 * Shown while a manual sync runs and dismissed when its result arrives or in onDestroy.
	 */
	private ProgressDialog		progressDialog;
	/**
	 * Set in onDestroy so the manual click and its result callback skip UI work afterwards.
	 */
	private boolean				destroyed;
	
    /**
     * Filled when the binding connects and cleared on disconnect; while it is null, isSyncIdle
     * treats the keyword service as not busy.
     */
    private KeywordExpressService syncService;
	
	@Override
	/// Builds the preferences and binds to the keyword service
	public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {

        // BIND_AUTO_CREATE creates the service if needed, but the connection arrives later, so
        // syncService stays null until onServiceConnected runs.
        getActivity().bindService(new Intent(getActivity(), KeywordExpressService.class),
        		serviceConnection, Context.BIND_AUTO_CREATE);

		// The XML must be loaded before the findPreference lookups below, which would otherwise
		// find no items.
		addPreferencesFromResource( R.xml.sync_pref );

		// Cache the preferences 
		Resources resources = getResources();
		
		// Each cast requires the item with this key in sync_pref to be of that preference type.
		enableScreen = (PreferenceScreen)findPreference(resources.getString(R.string.pref_sync_enable));
		enableScreen.setOnPreferenceClickListener(enableClickListener);

		manualScreen = (PreferenceScreen)findPreference(resources.getString(R.string.pref_sync_manual));
		manualScreen.setOnPreferenceClickListener(manualClickListener);		

		autoSyncPref = (CheckBoxPreference)findPreference(resources.getString(R.string.pref_sync_auto));
		// Returning true lets the checkbox store the new value after scheduling or cancelling.
		autoSyncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Schedule or cancel automatic sync
			    if ((Boolean)newValue == true){                    
                    SyncScheduler.scheduleSync(getActivity());      					                    
			    }
			    else {                    
                    SyncScheduler.cancelSyncJob(getActivity());                    
			    }
				return true;
			}
		});
		// Recorded so onPause can tell whether the user switched auto-sync off.
		autoSyncWasEnabled = autoSyncPref.isChecked();
		
		intervalPref = (ListPreference)findPreference(resources.getString(R.string.pref_sync_interval));
		// The summary is built from newValue because the listener runs before the preference
		// stores it, then the sync is rescheduled.
		intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				updateIntervalSummary((String)newValue);
				SyncScheduler.scheduleSync(getActivity());
				return true;
			}
		});
		
		// This item has no listener; it only displays the last sync time set by updateSyncStatus.
		lastUpdateScreen = (PreferenceScreen)findPreference(resources.getString(R.string.pref_sync_last));
		
		clearScreen = (PreferenceScreen)findPreference(resources.getString(R.string.pref_sync_clear));
		clearScreen.setOnPreferenceClickListener(clearClickListener);		
		
		// Display the current sync interval
		updateIntervalSummary(String.valueOf(SyncPreferences.getSyncInterval()));		
	}
		
    @Override
    public void onPause() {
    	
    	super.onPause();
    	
		// Has the auto sync setting just changed?
		boolean autoSync = autoSyncPref.isChecked();

		// Only a change from on to off clears the retry request; turning auto-sync on leaves it as
		// it was.
		if (autoSyncWasEnabled && !autoSync) {
			// Clear any 'retry' request
			SyncPreferences.setRetryRequested(false);
		}
		// Stored so the next pause compares against the current state.
		autoSyncWasEnabled = autoSync;
    }
	
    /// Refresh the display
	@Override
	public void onResume() {
		super.onResume();
		// SyncPreferences can change while the fragment is hidden, for example after returning
		// from the sign-in activity, so items are refreshed on each resume.
		updateSyncStatus();
	}

	/// Clean up dialogs, listeners and the service binding
	@Override
	public void onDestroy() {

		// Set before anything else so a sync result arriving later skips updateSyncStatus on the
		// cleared items.
		destroyed = true;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		enableScreen = null;
		enableClickListener = null;
		clearScreen = null;
		clearClickListener = null;
		
		super.onDestroy();

        // Release the connection to prevent leaks.
        if (serviceConnection != null) {
            // serviceConnection is nulled after unbinding so the unbind happens at most once.
            getActivity().unbindService(serviceConnection);
            serviceConnection = null;
        }
	}

	private Preference.OnPreferenceClickListener	enableClickListener = new Preference.OnPreferenceClickListener () {
		
		@Override
		/// Handle request to sign in
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent =
					new Intent( getActivity(), SyncSignInActivity.class );
			// With CLEAR_TOP, an existing sign-in activity in the task is brought forward and the
			// activities above it are closed.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
			// Returning false leaves the click to the default preference handling.
			return false;
		}};
		
	/**
	 * Nothing is cleared on click; the reset happens only when the user presses OK in the
	 * confirmation dialog.
	 */
	private Preference.OnPreferenceClickListener	clearClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		/// Handle request from user to clear sync settings
		public boolean onPreferenceClick(Preference arg0) {
			
			// Ask for confirmation first
			showClearConfirm();
			return false;
			}};
	
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder is cast to the service's LocalBinder, which holds for a service bound in
            // the same process.
            syncService = ((KeywordExpressService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            syncService = null;
        }};
    		
	private Preference.OnPreferenceClickListener	manualClickListener = new Preference.OnPreferenceClickListener () {
		@Override
		/// Called to initiate a manual sync operation
		public boolean onPreferenceClick(Preference arg0) {
			
			// Before proceeding, check there are no other synchronization/fetch operations running
			if (!canStartSync()) {
	            // When another sync or fetch is running, only an informational dialog is shown and
	            // no sync starts.
	            AlertDialogBuilder.newBuilder(getActivity())
	            .setTitle( R.string.setting_sync_title )    // Title
	            .setMessage( R.string.message_cloud_executing_in_background )    // Message
	            .setPositiveButton( R.string.close, null )
	            .show();
				return false;
			}
			
			// Show a progress dialog
			if (!destroyed) {
				// The progress dialog is non-cancelable, so it stays until the result callback or
				// onDestroy dismisses it.
				showProgressDialog();
			}
			
			// Ask the intent service to start sync operations
			AtokSyncIntentService.start(
					getActivity(),
					new AtokSyncIntentService.SyncResultReceiver(
							new Handler(), 
							new AtokSyncIntentService.SyncResultReceiver.ResultListener() {
								
								/// Called to report a synchronization result
								@Override
								public void onResult(
										AtokSyncIntentService.ResultCode resultCode,
										SyncError.MessageData messageData) {

									// A result arriving after the fragment is detached is dropped,
									// since the toasts and dialogs need an activity.
									if (getActivity() == null) return;
									
									// Any earlier dialog is dismissed first so at most one outcome
									// dialog is visible.
									if (dialog != null) {
										dialog.dismiss();
										dialog = null;
									}
									
									switch (resultCode) {
									
									case SUCCESS:
										Toast.makeText
											(getActivity().getApplicationContext(), R.string.message_sync_success, Toast.LENGTH_LONG)
											.show();
										break;
										
									case ALREADY_UPDATE:
										Toast.makeText
											(getActivity().getApplicationContext(), R.string.message_sync_already_updated, Toast.LENGTH_LONG)
											.show();
										break;
										
									// Other result codes show a dialog only when messageData
									// carries a non-empty message; a message equal to the
									// unknown-data-format string gets the Play Store dialog
									// instead of the error dialog.
									default:
										
										if (messageData != null) {
											if (messageData.message != null &&
												messageData.message.length() > 0) {
												if (messageData.message.equals(
														getActivity().getString(R.string.message_sync_ap_unknown_data_format))) {
													// Prompt for update
													showPlayStoreDialog(messageData);
												}
												else {
													showErrorDialog(messageData);
												}
												
												// Errors are logged to analytics only when a message
												// was shown.
												Analytics.getInstance().logError
													(Analytics.EventType.ERROR_SYNCHRONIZE_SYNC
													,messageData.message
													,null
													);
											}
										}
										break;
									};
									
									// The progress dialog is dismissed after the outcome is
									// displayed, whatever the result code.
									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
									// After onDestroy the cached items are nulled, so the status
									// refresh is skipped.
									if (destroyed) {
										return;
									}
									updateSyncStatus();
								}
							}),
					false
					);
			// Returning false leaves the click to the default preference handling.
			return false;
		}
		};
		
	/// Returns true if the application is currently idle
	private boolean isSyncIdle() {

		// The background service is running?
		if (SystemUtils.isServiceRunning(getActivity(), AtokSyncIntentService.class.getCanonicalName())) {
			// A running AtokSyncIntentService counts as busy even when the keyword service is
			// idle.
			return false;
		}
		// The keyword service must not be busy
		return (syncService == null ||
				!syncService.isBusy());
	}
	
	/// Returns true if a manual sync may start
	private boolean canStartSync() {

		// No synchronization can be currently running?
		return isSyncIdle();
	}

	/// Display an error message
	private void showErrorDialog( SyncError.MessageData messageData ) {
		
		if (dialog != null) {
			dialog.dismiss();
		}
		// Replaces the earlier dialog, which was dismissed above, so the field always points to
		// the visible one.
		dialog = SyncErrorDialogs.createErrorDialog(getActivity(), messageData);
			
		dialog.show();
	}
	
	
	private void showClearDialog() {
		/// A dialog for asking confirmation to clear the sync settings
		AlertDialogBuilder.newBuilder( getActivity() )
				.setTitle(R.string.setting_sync)
				.setMessage(R.string.dialog_message_sync_clear)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						// After the reset, updateSyncStatus rereads SyncPreferences to re-enable
						// or disable the items.
						SyncScheduler.resetSync(getActivity(), false);
						updateSyncStatus();

						// The sampled check is submitted only when shouldSample(false) returns
						// true.
						if (PassportUtils.shouldSample(false)) {
							new AsyncRunner().submitCheck(null,getActivity());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
	
	/// Called to show a dialog to confirm preference clear
	private void showClearConfirm() {

		// Delegates directly; no other confirmation step is taken.
		showClearDialog();
	}
	
	
	/// A dialog offering to open the Play Store for an update
	private void showPlayStoreDialog( final SyncError.MessageData messageData ) {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Built with create() and shown separately so the field keeps the instance for later
		// dismissal.
		dialog = AlertDialogBuilder.newBuilder(getActivity())
			.setTitle( R.string.dialog_title_sync )
			.setMessage( messageData.message )
			.setPositiveButton( R.string.button_open_play_store, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					// The URL carried in messageData is opened with ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse( messageData.url ));
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					startActivity( intent );
				}
			})
			.setNegativeButton( android.R.string.cancel, null )
			.create();
		dialog.show();
	}
	
	
	/// A dialog for the 'synchronizing ...' progress
	private void showProgressDialog() {
		// The previous progress dialog is dismissed so only one is on screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog =
			ProgressDialog.show(
				getActivity(),
				"",
				getString(R.string.dialog_message_synchronizing),
				false,
				false);
	}
	
	private void updateIntervalSummary( String intervalVal ) {
		Resources resources = getResources();
		
		// Match the preference's value with one of the string-array values, and select the
		// respective corresponding human-readable entry
		String[] values = resources.getStringArray(R.array.setting_sync_interval_second);
		// Index 2 is the fallback when intervalVal matches no entry, and with no break the last
		// match wins. For values {"a","b","c"}, "b" gives index 1 and "z" gives 2.
		int index = 2;
		for (int i = 0, count = values.length; i < count; i++) {
			if (values[i].equals(intervalVal)) {
				index = i;
			}
		}

		// The readable array is read in parallel with the value array, so the same index selects
		// the matching label.
		values = resources.getStringArray(R.array.setting_sync_interval);
		intervalPref.setSummary(values[index]);
	}
	
	/// Update the UI to show current status of background sync operations
	private void updateSyncStatus() {
		
		// Sync enabled turns off the enable item and turns on the others; disabled does the
		// reverse.
		boolean isEnabled = SyncPreferences.isSyncEnabled();
		
		Resources resources = getResources();

		// Enable appropriate preferences
		enableScreen.setEnabled(!isEnabled);
		manualScreen.setEnabled(isEnabled);
		autoSyncPref.setEnabled(isEnabled);
		lastUpdateScreen.setEnabled(isEnabled);
		clearScreen.setEnabled(isEnabled);
				
		// Update the last synchronization date and time
		long lastSyncDate = SyncPreferences.getLastSyncDate();
		// -1 means no sync has been recorded, so the not-yet text is appended instead of a date.
		if (lastSyncDate != -1) {
			// The flags produce the date with year and the time in 24-hour form.
			String dateStr = DateUtils.formatDateTime(
					getActivity(),
					lastSyncDate,				
						DateUtils.FORMAT_SHOW_TIME |
						DateUtils.FORMAT_SHOW_YEAR |
						DateUtils.FORMAT_SHOW_DATE |
						DateUtils.FORMAT_24HOUR);            	
			lastUpdateScreen.setSummary(
				resources.getString(R.string.summary_sync_last_update) +
				dateStr);
		}
		else {
			lastUpdateScreen.setSummary(
				resources.getString(R.string.summary_sync_last_update) +
				resources.getString(R.string.summary_sync_not_yet));
		}
	}
}
