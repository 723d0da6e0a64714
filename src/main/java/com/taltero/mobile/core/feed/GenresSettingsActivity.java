/*
 * Shows a checkable list of genres received from a bound KeywordExpressService and writes the
 * user's check marks back to that service. onCreate binds the service. Once connected,
 * startReceive is called with a callback that hands the service uiHandler, and a progress dialog
 * stays up until the result arrives. Each result entry becomes a GenreItem, is filtered by the
 * "filter" intent extra and is stored in genres, which the inner adapter reads. Checkbox changes
 * modify those items in place, and onPause sends them as an id-keyed map to saveModifiedInfos.
 */
package com.taltero.mobile.core.feed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import analytics2.Analytics;
import app.express.ContentEntry;
import app.express.ContentRecord;
import app.express.StatusResult;
import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.welralin.atokmobile2.pv.service.R;
import dialogs.AlertDialogBuilder;
import feeddata.ErrorMessages;
import feeddata.GenreItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

/**
 * ジャンル一覧を表示するクラスです。
 */
public final class GenresSettingsActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
	private GenresAdapter adapter;

	/**
	 * Rows the adapter reads by position. updateGenres replaces the whole list, and onDestroy sets
	 * it to null.
	 */
	private ArrayList genres;

	private ListView genresList;

	/** UI Handler to deliver result */
	private Handler uiHandler;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to LocalBinder only works when the binder comes from
			// KeywordExpressService's own LocalBinder.
			GenresSettingsActivity.this.service = ((KeywordExpressService.LocalBinder) service).getService();

			loadTask = GenresSettingsActivity.this.service.startReceive(resultCallback);
			// A null task from startReceive is treated as the service being busy, so the loading
			// dialog is shown only for a real pending task.
			if (null != loadTask) {
				showDialog(0);
			} else {
				showErrorDialog(getString(R.string.feed_message_error_dic_busy));
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;

		}
	};

	private KeywordExpressService.ReceiveCallback resultCallback = new KeywordExpressService.ReceiveCallback() {

		@Override
		public void deliver(Object result) {
			handleResult((StatusResult) result);
		}

		public void handleResult(StatusResult result) {
			// The loading dialog is dismissed before the destroyed check, so it is closed however
			// the result ends.
			dismissDialog(0);
			loadTask = null;

			// After onDestroy the adapter and list are null, so updating them here would fail.
			if (!destroyed) {
				// Status code 500 is the only case that turns on withUpdates, and the flag is
				// passed to GenreItem.from for every entry.
				withUpdates = (result.code == 500);
				updateGenres(result.items);

				// An interrupted result shows no dialog. Any other failure shows the described
				// error after the partial item list has been applied.
				if (!result.isSuccess() && !result.isInterrupted()) {
					showErrorDialog(ErrorMessages.describe(result, GenresSettingsActivity.this));
				}
			}
		}

		@Override
		public Handler getHandler() {
			return uiHandler;
		}
	};

	/**
	 * Bitmask taken from the intent extra; 0 shows every genre.
	 */
	private int filter;

	private boolean destroyed;

	private boolean withUpdates = false;

	/**
	 * Non-null only while a receive started by startReceive is pending; onDestroy cancels it.
	 */
	private Future loadTask;

	/**
	 * Holds the error alert from showErrorDialog, not the loading dialog, which is managed through
	 * showDialog(0).
	 */
	private Dialog progressDialog;

	private KeywordExpressService service;

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void readFilterExtra() {
		Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		filter = intent.getIntExtra("filter", 0);
	}

	/**
	 * Empty or null messages are ignored. Otherwise any earlier alert is closed before the new one
	 * is shown, and the message is logged to Analytics.
	 */
	private void showErrorDialog(String content) {
		if (content == null || content.length() == 0){
			return;
		}
		dismissProgress();
		progressDialog = AlertDialogBuilder.newBuilder(this).setTitle(R.string.feed_title)
				.setMessage(content).setPositiveButton(R.string.ok, null).create();
		progressDialog.show();
		Analytics.getInstance().logError(Analytics.EventType.ERROR_RECEIVE_GENRE, content, null);
	}

	/**
	 * Builds one ContentRecord per item keyed by item id. If two items share an id, the later one
	 * wins. Each record carries the item's current checked state.
	 */
	private HashMap toGenreMap(List src) {
		List<GenreItem> itemList = src;
		HashMap<String, ContentRecord> result = new HashMap<String, ContentRecord>(itemList.size());

		for (GenreItem item : itemList) {
			ContentRecord entry = new ContentRecord(item.id, item.source, item.revision, item.title, item.checked);
			result.put(item.id, entry);
		}

		return result;
	}

	/**
	 * Rebuilds the rows from the service's entries. For example, with filter 3 an item with status
	 * 2 is kept (2 & 3 = 2), while status 4 is dropped (4 & 3 = 0).
	 */
	private void updateGenres(List src) {

		ArrayList<GenreItem> newGenres = new ArrayList<GenreItem>();
		int filterLocal = filter;
		GenreItem dst;
		for (ContentEntry item : (List<ContentEntry>) src) {
			dst = GenreItem.from(item, withUpdates);

			if (filterLocal == 0 || (dst.status & filterLocal) > 0) {
				newGenres.add(dst);
			}
		}

		// The list is replaced before notifyDataSetChanged, so the adapter reads the new rows on
		// its next redraw.
		genres = newGenres;

		// リストビューの更新
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		destroyed = false;
		genres = new ArrayList();
		uiHandler = new Handler();

		Intent intentClose = new Intent(this, KeywordExpressService.class);
		// Binding is asynchronous; the connection callback runs after onCreate returns, so the
		// adapter below already exists when results arrive.
		bindService(intentClose, serviceConnection, Context.BIND_AUTO_CREATE);

		setContentView(R.layout.feed_genres);

		// The filter must be read before any result reaches updateGenres.
		readFilterExtra();
		Toolbar myToolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(myToolbar);


		genresList = (ListView) findViewById(R.id.genresList);

		// The header takes list position 0, so positions passed to listeners are one ahead of
		// genres indexes. The context menu uses the row id instead, which is the adapter position.
		genresList.addHeaderView(getLayoutInflater().inflate(R.layout.feed_genres_list_header, null));
		genresList.setOnItemClickListener(this);
		registerForContextMenu(genresList);
		adapter = new GenresAdapter(this);
		genresList.setAdapter(adapter);

		this.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GenresSettingsActivity.this.finish();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo listMenu = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header row reports an id of -1
		if (listMenu == null || listMenu.id < 0) {
			return;
		}
		// getItemId returns the adapter position, so the id indexes genres directly.
		GenreItem item = (GenreItem) genres.get((int) listMenu.id);
		if (item == null) {
			return;
		}
		menu.setHeaderTitle(item.title);

		String detailsPageStr = item.detailsPageUrl;
		// detailsPageUrl must be non-null here; an empty string means there is no details entry.
		if (detailsPageStr.length() > 0) {
			Intent detailsPage = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsPageStr));
			detailsPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			menu.add(R.string.feed_genres_details_page).setIntent(detailsPage);
		}

		// A words entry is offered only for genres with an update time. It is disabled unless
		// examples are available.
		if (item.lastUpdated > 0) {
			Intent changeList = new Intent(this, UpdatedWordsActivity.class);
			changeList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			changeList.putExtra("genre_id", item.id);
			changeList.putExtra("genre_title", item.title);
			MenuItem m = menu.add(R.string.feed_genres_words_examples).setIntent(changeList);
			m.setEnabled(item.examplesAvailable);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Id 0 is the non-cancelable loading dialog opened when the receive starts.
		if (id == 0) {
			// ・・・辞書接続中等のプログレスダイアログ。
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.loading));
			((ProgressDialog) dialog).setCancelable(false);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Set first so a result arriving during teardown is ignored by handleResult.
		destroyed = true;
		super.onDestroy();
		dismissProgress();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		unbindService(serviceConnection);

		if (genresList != null) {
			genresList.setOnItemClickListener(null);
			genresList.setOnCreateContextMenuListener(null);
			genres = null;
			adapter = null;
			genresList = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.genreCheck);
		if (null != checkBox) {
			checkBox.toggle();
		}
	}



	@Override
	protected void onPause() {
		super.onPause();

		if(service != null) {
			// Runs on every pause, including when the OK button finishes the activity, so check
			// marks are saved whenever the service is bound.
			service.saveModifiedInfos(toGenreMap(genres));
		}
	}



	final class GenresAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

		/** Layout inflater */
		private final LayoutInflater inflater;

		GenresAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The tag is set before setChecked so that, on a recycled row, the change listener updates
		 * this item rather than the row's previous one.
		 */
		private void bindCheckBox(CheckBox checkBox, GenreItem item) {
			checkBox.setTag(item);
			checkBox.setChecked(item.checked);
		}

		private void bindSummary(TextView summaryView, GenreItem item) {
			// Status 0 and status 4 rows hide the summary; bindDate applies the same rule.
			if (item.status == 0 || item.status == 4) {
				summaryView.setText("");
				summaryView.setVisibility(View.GONE);
			} else {
				summaryView.setText(item.description);
				summaryView.setVisibility(View.VISIBLE);
			}
		}


		private void bindDate(TextView dateView, GenreItem item) {
			if (item.status == 0 || item.status == 4) {
				dateView.setText("");
				dateView.setVisibility(View.GONE);
			} else {
				int formatFlags = DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
				dateView.setText(DateUtils.formatDateTime(dateView.getContext(), item.lastUpdated, formatFlags));
				dateView.setVisibility(View.VISIBLE);
			}
		}

		private void bindMark(TextView markView, GenreItem item) {
			// Status 4 shows END on gray, 2 shows UP on light blue and 1 shows NEW on red. Any
			// other value hides the mark.
			switch (item.status) {
				case 4:
					markView.setText("END");
					markView.setBackgroundColor(Color.GRAY);
					markView.setVisibility(View.VISIBLE);
					break;
				case 2:
					markView.setText("UP");
					markView.setBackgroundColor(Color.rgb(/*R*/128, /*G*/176, /*B*/255));
					markView.setVisibility(View.VISIBLE);
					break;
				case 1:
					markView.setText("NEW");
					markView.setBackgroundColor(Color.RED);
					markView.setVisibility(View.VISIBLE);
					break;
				default:
					markView.setText("");
					markView.setVisibility(View.GONE);
					break;
			}
		}

		private void bindTitle(TextView titleView, GenreItem item) {
			titleView.setText(item.title);
		}

		public int getCount() {
			return genres.size();
		}

		public Object getItem(int position) {
			return genres.get(position);
		}

		/**
		 * The position doubles as the id that onCreateContextMenu uses to index genres.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			CheckBox checkBox = null;
			// The listener is attached only when a row is first inflated; recycled rows keep it.
			if (view == null) {
				view = inflater.inflate(R.layout.feed_genres_list_item, null);
				checkBox = (CheckBox) view.findViewById(R.id.genreCheck);
				checkBox.setOnCheckedChangeListener(this);
			}

			GenreItem item = ((GenreItem) genres.get(position));

			if (checkBox == null) {
				checkBox = (CheckBox) view.findViewById(R.id.genreCheck);
			}

			TextView titleView = (TextView) view.findViewById(R.id.genreTitle);
			TextView markView = (TextView) view.findViewById(R.id.genreMark);
			TextView summaryView = (TextView) view.findViewById(R.id.genreDesc);
			TextView dateView = (TextView) view.findViewById(R.id.genreLastUpdate);

			bindCheckBox(checkBox, item);
			bindTitle(titleView, item);
			bindMark(markView, item);
			bindSummary(summaryView, item);
			bindDate(dateView, item);

			return view;
		}

		/**
		 * Writes the new state straight into the GenreItem tagged by bindCheckBox, which onPause
		 * later saves.
		 */
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			GenreItem item = (GenreItem) checkBox.getTag();
			if (item != null) {
				item.checked = isChecked;
			}
		}
	}

}
