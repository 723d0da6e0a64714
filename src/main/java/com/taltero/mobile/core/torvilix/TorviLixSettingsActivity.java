/*
 * Shows the TorviLix dictionary list with an on/off switch and keeps it in step with
 * AtokTorviLixService. onCreate binds the service and builds the views; on connection a
 * TorviLixSyncController is made and a fetch submitted, whose callback hands the result to
 * updateView, which filters it through applyDics into the shared dics list that DicListAdapter
 * draws. Row check boxes and context-menu moves edit dics in place, and toServiceDics converts it
 * back for the service on pause or on receive now. syncController stays null until the connection
 * is made, and onCheckedChanged ignores the switch until then.
 */
package com.taltero.mobile.core.torvilix;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.cloud.AbstractCloudServiceSignInActivity;
import com.welralin.atokmobile2.pv.service.R;

import app.torvilix.Suggestion;

import analytics2.Analytics;

import dialogs.AlertDialogBuilder;

import sync.DicRecord;
import sync.DicStateItem;
import torvilix.TorviLixPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen for the TorviLix dictionaries. It binds to AtokTorviLixService, and local edits to
 * dics (order, check state) are pushed back to the service on pause or on "receive now".
 */
public final class TorviLixSettingsActivity extends AbstractCloudServiceSignInActivity
	implements AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener
{
	/**
	 * The ids share one range: the context menu uses FIRST, FIRST+1 and FIRST+3 and receive now
	 * takes FIRST+2, so no two menu items get the same id.
	 */
	private static final int MENU_RECEIVE_NOW = Menu.FIRST + 2;

	private static final int MENU_ORDER_UP = Menu.FIRST;
	private static final int MENU_ORDER_DOWN = Menu.FIRST + 1;
	private static final int MENU_DETAILS_PAGE = Menu.FIRST + 3;

	private AtokTorviLixService torviLixService;
	private TorviLixSyncController syncController;

	private ListView dicsList;
	private DicListAdapter adapter;
	private CompoundButton enableSwitch;
	/**
	 * Index into dics of the row last long-pressed, already shifted past the header; it is -1 when
	 * the header itself was pressed.
	 */
	private int selectedPosition;

	/**
	 * Backing list for the adapter; replaced wholesale by applyDics and edited in place by moves
	 * and check boxes, so the priority and enabled values here are what gets sent to the service.
	 */
	private ArrayList<Suggestion> dics;

	/** {@link android.app.Service} へのコネクション. */
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// サービスとの接続確立時に呼び出される
			// サービスオブジェクトを取得
			torviLixService = ((AtokTorviLixService.LocalBinder)service).getService();

            // A receive may already be running in the service when the screen connects, so
            // progress is shown at once.
            if (torviLixService.isReceiving()) {
                showProgress();
            }

			syncController = new TorviLixSyncController(TorviLixSettingsActivity.this, torviLixService);
			// Each connection gets a new controller and an immediate fetch whose result reaches
			// updateView through the controller's callback. A null task means the fetch was not
			// accepted, so the error is shown and the spinner cleared here instead.
			syncController.task = torviLixService.submitFetch(syncController.callback);
			if (syncController.task == null) {
                showErrorDialog(getString(R.string.torvilix_message_error_network_network));
                dismissProgress();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// サービスとの切断時に呼び出される
			torviLixService = null;
		}
	};

	/**
	 * Copies each Suggestion into a DicRecord wrapped in a DicStateItem, keeping list order,
	 * enabled flag and priority; an empty list gives an empty result.
	 */
	private List<DicStateItem> toServiceDics(final List<Suggestion> from) {
		final ArrayList<DicStateItem> dics = new ArrayList<>();
		for (Suggestion i : from) {
			final DicRecord record = new DicRecord(i.enabled, i.id, i.name, i.url, i.label, i.priority);
			dics.add(new DicStateItem(record));
		}
		return dics;
	}

	/**
	 * Rebuilds dics from a service result, keeping only items whose state is 0, 2, 3 or 4 and
	 * dropping any other state, then redraws the list.
	 */
	private void applyDics(final List<DicStateItem> dicStateItems)
	{
		final ArrayList<Suggestion> newList = new ArrayList<>();

		for (final DicStateItem dicStateItem : dicStateItems) {
			final int state = dicStateItem.getState();
			switch (state) {
			case 0:
			case 2:
			case 3:
			case 4:
				newList.add(Suggestion.fromItem(dicStateItem));
				break;
			default:
				break;
			}
		}
		dics = newList;
		adapter.notifyDataSetChanged();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.torvilix_title;
	}

	@Override
	protected Dialog createConfirmDialog()
	{
        Dialog dialog = AlertDialogBuilder.newBuilder(TorviLixSettingsActivity.this)
                .setTitle(R.string.torvilix_title)
                .setMessage(R.string.torvilix_message_disable)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Confirming disables the service, then refreshState rereads the
                                // preference to update the switch and list visibility.
                                torviLixService.disable(true);
                                refreshState();
                            }
                        })
                .setNegativeButton(R.string.cancel, null).create();

		return dialog;
	}

	@Override
	public void refreshState()
	{
		updateView(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch can be flipped before the service connects; such changes are ignored because
		// there is no controller yet.
		if (syncController == null) {
			return;
		}

		if (isChecked) {
			syncController.startSync();
		} else {
			syncController.stopSync();
		}
		// The switch is then reset from the saved enabled preference rather than left at the
		// tapped value.
		refreshState();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		// selectedPosition was range-checked in onCreateContextMenu, and up or down are only
		// offered when a neighbour exists, so the indices below stay in range.
		Suggestion info = dics.get(selectedPosition);

		switch (item.getItemId()) {
			case MENU_DETAILS_PAGE:
				Uri uri = Uri.parse(info.url);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
				break;
			// Example with selectedPosition 2 in [A,B,C]: C is removed and reinserted at 1 giving
			// [A,C,B], then rows 2 and 1 get priorities 2 and 1 to match their new indices.
			case MENU_ORDER_UP:
				dics.remove(selectedPosition);
				dics.add(selectedPosition - 1, info);
				dics.get(selectedPosition).setPriority(selectedPosition);
				dics.get(selectedPosition-1).setPriority(selectedPosition -1);
				break;
			case MENU_ORDER_DOWN:
				// With selectedPosition 1 in [A,B,C,D], B is inserted at 3 giving [A,B,C,B,D], the
				// old B at index 1 is removed giving [A,C,B,D], and rows 1 and 2 are renumbered.
				dics.add(selectedPosition + 2, info);
				dics.remove(selectedPosition);
				dics.get(selectedPosition).setPriority(selectedPosition);
				dics.get(selectedPosition+1).setPriority(selectedPosition + 1);
				break;
		}
		// refreshState ends in notifyDataSetChanged, which redraws the moved rows; the new order
		// reaches the service later through onPause or receive now.
		refreshState();
		return true;
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// bind service
		bindService(new Intent(this, AtokTorviLixService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		// 表示リスト作成
		dics = (ArrayList<Suggestion>) new ArrayList<Suggestion>();

		setContentView(R.layout.torvilix_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setTitle(getTitle());
		setToolbar(toolbar);

		TorviLixPreferences prefs = TorviLixPreferences.getInstance(this);
		enableSwitch = (SwitchCompat) findViewById(R.id.enableSwitch);
		// The switch is set before the listener is attached, so this initial state does not start
		// or stop sync.
		enableSwitch.setChecked(prefs.isEnabled());
		enableSwitch.setOnCheckedChangeListener(this);

		// ジャンルリスト並べる
		dicsList = (ListView) findViewById(R.id.dicsList);
        // The header takes list position 0, which is why the long-click handler subtracts one;
        // onItemClick works from the clicked view and so needs no offset.
        dicsList.addHeaderView(getLayoutInflater().inflate(R.layout.torvilix_dics_list_header, null));
		dicsList.setOnItemClickListener(this);
		dicsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view,
										   int position, long id) {
                // the header view occupies list position 0
                TorviLixSettingsActivity.this.selectedPosition = position - 1;
                // Returning false leaves the long press unconsumed, so the list goes on to open
                // the context menu registered below with selectedPosition already set.
                return false;
            }
        });
		registerForContextMenu(dicsList);

		adapter = new DicListAdapter(this);
		dicsList.setAdapter(adapter);

		// The list stays hidden until updateView finds the feature enabled.
		dicsList.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu,
									final View v,
									final ContextMenu.ContextMenuInfo menuInfo) {
		// Adds no items for the header row (selectedPosition -1) or an index outside dics.
		if (selectedPosition < 0 || selectedPosition >= dics.size()) {
			return;
		}
		Suggestion info = dics.get(selectedPosition);
		menu.setHeaderTitle(info.name);

		if (selectedPosition != 0) {menu.add(0, MENU_ORDER_UP,1, getString(R.string.dldic_settings_menu_up));}

		if (selectedPosition != dics.size()-1) {menu.add(0, MENU_ORDER_DOWN,2, getString(R.string.dldic_settings_menu_down));}
		menu.add(0, MENU_DETAILS_PAGE, 3, getString(R.string.torvilix_dics_details_page));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		menu.add(0, MENU_RECEIVE_NOW, 1, getString(R.string.torvilix_settings_receive_now));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// After unbinding, the listeners, list, adapter and data are dropped so the destroyed
		// screen no longer holds them.
		unbindService(serviceConnection);
		if (dicsList != null) {
			dicsList.setOnItemClickListener(null);
			dicsList.setOnCreateContextMenuListener(null);
			dics = null;
			adapter = null;
			dicsList = null;
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Toggling the row's check box fires DicListAdapter's listener, which writes the new state
		// into the Suggestion tagged on it; a view without that box is ignored.
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.genreCheck);
		if (checkBox != null) {
			checkBox.toggle();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId()) {
		case MENU_RECEIVE_NOW:
			// ensureToken(false) must succeed before anything is sent; local edits are pushed to
			// the service before the receive is submitted.
			if (torviLixService.ensureToken(false)) {
				torviLixService.updateContentInfos(toServiceDics(dics));
				syncController.task = torviLixService.submitReceive(syncController.callback);
				// An accepted request sets updatePending so the callback shows the success toast;
				// a null task means the service did not take the request, reported and logged as
				// busy.
				if (syncController.task != null) {
					syncController.updatePending = true;
					showProgress();
				} else {
					showErrorDialog(getString(R.string.torvilix_message_error_dic_busy));
					Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_TORVILIX,
							getString(R.string.torvilix_message_error_dic_busy), null);
				}
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Edits are pushed only while the service is bound and the feature is enabled; otherwise
		// changes made since the last push are not sent.
		if (torviLixService != null &&
				TorviLixPreferences.getInstance(this).isEnabled()) {
			torviLixService.updateContentInfos(toServiceDics(dics));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean enabled = TorviLixPreferences.getInstance(this).isEnabled();
		// Receive now is greyed out while the feature is disabled, matching the hidden list.
		menu.findItem(MENU_RECEIVE_NOW).setEnabled(enabled);
		return true;
	}

	/**
	 * Called with null from refreshState and with fetched contents from the controller callback.
	 * Switch and list visibility always follow the preference; dics is only replaced when the
	 * given list is non-null and non-empty, so an empty result leaves the current rows in place.
	 */
	public void updateView(final List<DicStateItem> dics)
    {
		final TorviLixPreferences prefs = TorviLixPreferences.getInstance(this);
		final boolean enabled = prefs.isEnabled();

		if (enableSwitch != null) {
			enableSwitch.setChecked(enabled);
		}

        if (enabled) {
            dicsList.setVisibility(View.VISIBLE);
        } else {
			dicsList.setVisibility(View.INVISIBLE);
        }

		if (dics != null && dics.size() > 0) {
			applyDics(dics);
		}
		adapter.notifyDataSetChanged();
	}

	final class DicListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private final LayoutInflater inflater;

		DicListAdapter(final Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return dics.size();
		}

		@Override
		public Object getItem(final int position) {
			return dics.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		/**
		 * The tag is set before setChecked because a recycled box already carries this adapter's
		 * listener and setChecked can fire it; setting the tag first makes that write land on this
		 * row's Suggestion, not the previous one.
		 */
		private void bindCheckBox(final CheckBox checkBox, Suggestion item) {
			checkBox.setTag(item);
			checkBox.setChecked(item.enabled);
		}

		private void bindTitle(final TextView label, Suggestion item) {
			label.setText(item.name);
		}

		private void bindDescription(final TextView desc, Suggestion item) {
			String description= item.label;
			desc.setText(description);
			desc.setVisibility(View.VISIBLE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final CheckBox checkBox;
			// Only newly inflated rows get the listener attached; recycled rows keep theirs, so
			// their box is looked up again below.
			if (convertView == null) {
				final LayoutInflater inflater = this.inflater;
				convertView = inflater.inflate(R.layout.torvilix_dics_list_item, parent, false);
				checkBox = (CheckBox) convertView.findViewById(R.id.genreCheck);
				checkBox.setOnCheckedChangeListener(this);
			} else {
				checkBox = null;
			}
			
			Suggestion item = dics.get(position);
			final CheckBox dictEnabled = checkBox != null ? checkBox : (CheckBox) convertView.findViewById(R.id.genreCheck);
			final TextView label = (TextView) convertView.findViewById(R.id.genreTitle);
			final TextView desc = (TextView) convertView.findViewById(R.id.genreDesc);
			bindCheckBox(dictEnabled, item);
			bindTitle(label, item);
			bindDescription(desc, item);

			// Drawing a row renumbers its Suggestion's priority to its list index, so after
			// applyDics or a move, priorities follow display order for the rows that have been
			// drawn.
			if (position != item.priority) {
				dics.get(position).setPriority(position);
			}

			return convertView;
		}


		@Override
		public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked){
			// The tag is the Suggestion set in bindCheckBox; the enabled value written here is
			// what onItemClick toggles and what toServiceDics later sends.
			Suggestion item = (Suggestion) buttonView.getTag();
			if (item != null){
				item.enabled = isChecked;
			}
		}
	}
}
