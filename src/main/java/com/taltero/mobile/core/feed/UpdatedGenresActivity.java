/*
 * Shows the genres that the last feed receipt updated, with a word count for each, and opens the
 * word list of a tapped genre. onCreate binds KeywordExpressService. On connection, the service is
 * asked for update info with updatesCallback, whose result replaces the genres list and refreshes
 * the adapter. A tap passes the genre's id, title and update number to UpdatedWordsActivity. A
 * checkbox mirrors the notify-on-receive preference in FeedPrefs: it is loaded on create and
 * resume, and written on pause only when it changed.
 */
package com.taltero.mobile.core.feed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;
import analytics2.SatisfactionPrefs;

import app.express.FeedPrefs;
import app.express.HandlerCallback;
import app.express.UpdatesResult;
import app.express.WordCount;

import feeddata.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

public final class UpdatedGenresActivity extends ThemedActivity implements AdapterView.OnItemClickListener {
	/**
	 * The fetch is submitted only here, so the list stays empty until the binding completes.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			KeywordExpressService.LocalBinder binder = (KeywordExpressService.LocalBinder) service;
			KeywordExpressService express = binder.getService();
			UpdatedGenresActivity.this.service = express;
			express.submitFetchInfo(updatesCallback);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};
	
	/**
	 * Reads the activity's genres field on every call, so new data reaches the view by replacing
	 * that list and calling notifyDataSetChanged.
	 */
	final class GenreAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public GenreAdapter() {
			this.inflater = getLayoutInflater();
		}
		
		@Override
		public int getCount() {
			return genres.size();
		}
		
		@Override
		public Object getItem(int index) {
			return genres.get(index);
		}
		
		@Override
		public long getItemId(int index) {
			return index;
		}
		
		private View getConvertView(View convertView) {
			if (convertView == null) {
				return createSingleItemView();
			}
			return convertView;
		}
		
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			View view = getConvertView(convertView);
			GenreItem info = (GenreItem) genres.get(index);
			// The count has a minimum width of 3 and locale grouping. For example, 5 becomes "  5"
			// and 12345 becomes "12,345" in a comma locale; a space and a fixed suffix follow.
			if (info != null) {
				((TextView)view.findViewById(R.id.genreTitle)).setText(info.title);
				((TextView)view.findViewById(R.id.genreWordsCount)).setText(String.format("%1$,3d %2$s", info.count, "語"));
			}
			return view;
		}
		
		private View createSingleItemView() {
			return inflater.inflate(R.layout.feed_updated_genres_item, null);
		}
	}
	
	static final class GenreItem {
		final String id;
		final String title;
		final int count;
		
		GenreItem(String id, String title, int count) {
			this.id = id;
			this.title = title;
			this.count = count;
		}
	}
	
	private KeywordExpressService service;
	/**
	 * Boxed so that null means the preference has not been loaded yet; saveUpdateResultSetting
	 * writes nothing while it is null.
	 */
	private Boolean previousChecked;
	private ArrayList genres;
	private Toolbar toolbar;
	private CheckBox updateResultCheckBox;
	private GenreAdapter adapter;
	/**
	 * Update number from the latest result. It stays 0 until a result arrives and is forwarded
	 * with each tapped genre.
	 */
	private long updateNum;
	private boolean destroyed;
	private Handler handler;
	private HandlerCallback updatesCallback = new HandlerCallback() {
		@Override
		public Handler getHandler() { return handler; }
		@Override
		public void deliver(Object message) {
			handleUpdates((UpdatesResult)message);
		}
		@SuppressWarnings("unchecked")
		void handleUpdates(UpdatesResult updates) {
			if (destroyed) return;
			// updateNum is recorded even for a failed result, while the list and subtitle keep
			// their previous contents.
			updateNum = updates.num;
			if (updates.isSuccess()) {
				if (toolbar != null) {
					toolbar.setSubtitle(ErrorMessages.formatUpdatedAt(updates.updatedAt, UpdatedGenresActivity.this));
				}
				// The list is filled before it is swapped in, so the adapter only ever sees a
				// complete list.
				ArrayList genres = new ArrayList();
				for (WordCount each: (List<WordCount>) updates.items) {
					genres.add(new GenreItem(each.id, each.title, each.count));
				}
				UpdatedGenresActivity.this.genres = genres;
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, KeywordExpressService.class);
		// onServiceConnected is dispatched on the main thread, so it runs only after onCreate has
		// created handler and adapter below.
		bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
		
		updateNum = 0;
		destroyed = false;
		handler = new Handler();
		genres = new ArrayList();
		setContentView(R.layout.feed_updated_genres);
		
		toolbar = (Toolbar)findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		toolbar.setTitle(R.string.feed_last_received_title);
		updateResultCheckBox = (CheckBox) findViewById(R.id.showUpdateResult);
		
		ListView list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter = new GenreAdapter());

		loadUpdateResultSetting();

		Analytics analytics = Analytics.getInstance();
		EventHolder eventHolder = new EventHolder(Analytics.EventType.OPEN_SCREEN_FROM_NOTIFICATION);
		analytics.addParam(eventHolder, "service_name", "cloud_feed");
		analytics.sendEvent(eventHolder);
		SatisfactionPrefs.setCloudServiceUsed(this, true);
		ReviewPrompter.requestReview(this, this, ReviewPrompter.ReviewTrigger.update_genre);
	}
	
	@Override
	protected void onDestroy() {
		// Set before teardown so that a callback still queued on handler returns early.
		destroyed = true;
		super.onDestroy();
		unbindService(serviceConnection);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int index, long id) {
		Intent intent = new Intent(this, UpdatedWordsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// A null item leaves out the genre extras. UpdatedWordsActivity then reads an empty id and
		// skips its fetch.
		GenreItem genre = (GenreItem)(genres.get(index));
		if (genre != null) {
			intent.putExtra(UpdatedWordsActivity.EXTRA_GENRE_ID, genre.id);
			intent.putExtra(UpdatedWordsActivity.EXTRA_GENRE_TITLE, genre.title);
		}
		intent.putExtra(UpdatedWordsActivity.EXTRA_UPDATE_NUM, updateNum);

		startActivity(intent);
	}

	private void saveUpdateResultSetting() {
		boolean nowChecked = updateResultCheckBox.isChecked();
		// Writes only on a real change since the last load or save. For example, if true was
		// loaded and the user unchecks the box, false is committed and becomes the new baseline.
		if (previousChecked != null && previousChecked.booleanValue() != updateResultCheckBox.isChecked()) {
			FeedPrefs.getInstance(this).edit().setNotifyOnReceive(updateResultCheckBox.isChecked()).commit();
			previousChecked = nowChecked;
		}
	}

	private void loadUpdateResultSetting() {
		previousChecked = FeedPrefs.getInstance(this).isNotifyOnReceive();
		updateResultCheckBox.setChecked(previousChecked);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveUpdateResultSetting();
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadUpdateResultSetting();
	}
}
