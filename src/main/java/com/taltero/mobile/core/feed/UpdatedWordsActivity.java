/*
 * Lists sample words of one genre from a feed update, with the word count and update time, and
 * lets the user web-search a word when a search app exists. The genre id, title and update number
 * arrive as intent extras from UpdatedGenresActivity. After KeywordExpressService binds,
 * submitGetKeywordInfo is called with contentsCallback, whose result refills the words and
 * readings lists and rebuilds the adapter. Until then, the list shows the empty lists set up in
 * onCreate.
 */
package com.taltero.mobile.core.feed;

import android.app.SearchManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.apptheme.ThemedListActivity;
import com.welralin.atokmobile2.pv.service.R;

import analytics2.Analytics;
import analytics2.EventHolder;

import app.express.ContentsResult;
import app.express.HandlerCallback;

import feeddata.ErrorMessages;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public final class UpdatedWordsActivity extends ThemedListActivity {
	public static final String EXTRA_GENRE_ID = "genre_id";
	public static final String EXTRA_GENRE_TITLE = "genre_title";
	public static final String EXTRA_UPDATE_NUM = "update_num";
	
	private KeywordExpressService service;
	private ListView wordsList; 
	private TextView updatedAt;
	private TextView userWordsCount;
	private List words;
	private List readings;
	private boolean webSearchAvailable;
	private boolean destroyed;
	private volatile Handler handler;
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			KeywordExpressService.LocalBinder binder = (KeywordExpressService.LocalBinder) service;
			UpdatedWordsActivity.this.service = binder.getService();
			
			Intent intent = getIntent();
			long updateNum = getUpdateNum(intent);

			String genreId = getGenreId(intent);
			// An empty id, from a missing intent or extra, means no request is sent and the screen
			// keeps its empty list.
			if (genreId.length() > 0) {
				UpdatedWordsActivity.this.service.submitGetKeywordInfo(genreId, updateNum, contentsCallback);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};

	/**
	 * A null intent and a missing extra both become an empty string, so callers can test length
	 * without null checks.
	 */
	private String getGenreId(Intent intent) {
		if (intent == null) return "";
		String genreId = intent.getStringExtra(EXTRA_GENRE_ID);
		return genreId == null? "": genreId;
	}

	private String getGenreTitle(Intent intent) {
		if (intent == null) return "";
		String genreTitle = intent.getStringExtra(EXTRA_GENRE_TITLE);
		return genreTitle == null? "": genreTitle;
	}
	
	private long getUpdateNum(Intent intent) {
		if (intent == null) return 0;
		// A missing extra gives 0, the same value UpdatedGenresActivity sends before any update
		// result arrives.
		return intent.getLongExtra(EXTRA_UPDATE_NUM, 0);
	}

	private final HandlerCallback contentsCallback = new HandlerCallback() {
		@Override
		public Handler getHandler() { return handler; }
		@Override
		public void deliver(Object message) {
			handleContents((ContentsResult)message);
		}
		@SuppressWarnings("unchecked")
		void handleContents(ContentsResult contents) {
			if (destroyed) return;
			if (contents == null) return;
			int count = contents.items.size();
			// The two lists are filled in step, so index i in each comes from the same Word. words
			// holds getReading, bound to the row's Reading view; readings holds getText, shown in
			// the Text view and used as the search query.
			words = new ArrayList(count);
			readings = new ArrayList(count);
			for (int i = 0; i < count; i++) {
				Word w = (Word)contents.items.get(i);
				words.add(w.getReading());
				readings.add(w.getText());
			}
			setupWordsAdapter();
			
			// For example, 1234 items give "1,234" in a comma-grouping locale, followed by a space
			// and the word-count suffix string.
			String formattedCount = NumberFormat.getIntegerInstance().format(count)
				+ " " + UpdatedWordsActivity.this.getString(R.string.user_dic_word_count_post);
			userWordsCount.setText(formattedCount);
			userWordsCount.invalidate();
			
			updatedAt.setText(ErrorMessages.formatUpdatedAt(contents.updatedAt, UpdatedWordsActivity.this));
			updatedAt.invalidate();
		}
	};
	
	private void setupWordsAdapter() {
		// Rebuilt after each result because the ArrayAdapter wraps the words list object it is
		// given, and handleContents replaces that object.
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.feed_words_list_item, R.id.Reading, words) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((TextView)view.findViewById(R.id.Text)).setText((CharSequence)readings.get(position));
				// The per-row search button is hidden when no activity handles ACTION_WEB_SEARCH,
				// matching the click listener, which is installed only in that case.
				if (!webSearchAvailable) {
					view.findViewById(R.id.Search).setVisibility(View.GONE);
				}
				return view;
			}
		};
		wordsList.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		setContentView(R.layout.feed_words_list);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		String genreTitle = getGenreTitle(getIntent());
		if (genreTitle.length() > 0) {
			setTitle(genreTitle + "（一例）");
		}
		// Empty lists let setupWordsAdapter below build a working adapter before any result
		// arrives.
		words = new ArrayList(0);
		readings = new ArrayList(0);
		
		destroyed = false;
		handler = new Handler();
		bindService(new Intent(this, KeywordExpressService.class), serviceConnection, Service.BIND_AUTO_CREATE);
		userWordsCount = (TextView) findViewById(R.id.UserWordsCount);
		wordsList = (ListView) findViewById(R.id.List);
		wordsList.setFastScrollEnabled(true);
		
		Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
		// Checked only at creation, so a search app installed later is not seen until the screen
		// is created again.
		List match = getPackageManager().queryIntentActivities(searchIntent, 0);
		webSearchAvailable = match.size() > 0;
		if (webSearchAvailable) { 
			wordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View v, int position, long id) {
					String q = (String) readings.get(position);
					Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
					intent.putExtra(SearchManager.QUERY, q);
					UpdatedWordsActivity.this.startActivity(intent);

					Analytics analytics = Analytics.getInstance();
					EventHolder eventHolder = new EventHolder(Analytics.EventType.SEARCH_UPDATE_WORD);
					// Reads the title extra directly, so the value can be null here, unlike the
					// empty-string fallback in getGenreTitle.
					analytics.addParam(eventHolder, "genres_name", getIntent().getStringExtra(EXTRA_GENRE_TITLE));
					analytics.sendEvent(eventHolder);
				}
			});
		}
		updatedAt = (TextView) findViewById(R.id.UpdatedAt);
		setupWordsAdapter();
	}
	
	@Override
	protected void onDestroy() {
		// Set before teardown so that a queued result is ignored.
		destroyed = true;
		super.onDestroy();
		unbindService(serviceConnection);
	}
}
