/*
 * Reads feed settings and run state from the app's default SharedPreferences and writes them
 * through a chained Editor that reaches storage only on commit(). getInstance builds a new wrapper
 * on each call, holding the application context and the preferences object and nothing else. The
 * on/off key is read from a string resource, while every other key is a fixed string.
 * disable(true) turns the feed off and drops the session user and token, both timestamps and the
 * retry flag. It leaves the automatic-receive settings, the recreate flag, the notify choice and
 * the server as they are.
 */
package app.express;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welralin.atokmobile2.pv.service.R;

/**
 * Settings and state of the feed in the default shared preferences: on/off, automatic receive
 * (interval, Wi-Fi only), the feed session, timestamps of the last run and the pending flags.
 */
public final class FeedPrefs
{
	private static final String KEY_AUTO = "feed_auto_enable";
	private static final String KEY_AUTO_WIFI_ONLY = "feed_auto_wifionly";
	private static final String KEY_AUTO_INTERVAL = "feed_auto_interval_secs";
	private static final String KEY_JS_USER = "feed_js_user";
	private static final String KEY_JS_SESSION = "feed_js_session";
	private static final String KEY_LAST_UPDATE_COMPLETED = "feed_last_update_completed";
	private static final String KEY_LAST_RECEIVED_SUCCEED = "feed_last_received_succeed";
	private static final String KEY_RETRY_REQUESTED = "feed_retry_requested";
	private static final String KEY_NEED_RECREATE_DIC = "feed_need_recreate_dic";
	private static final String KEY_NOTIFY_ON_RECEIVE = "feed_notify_on_receive";
	private static final String KEY_SERVER = "feed_server";

	/** One day. */
	private static final int DEFAULT_INTERVAL_SECS = 24 * 60 * 60;

	private final Context context;
	private final SharedPreferences preferences;

	private FeedPrefs( Context context )
	{
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences( context );
	}

	public static FeedPrefs getInstance( Context context )
	{
		// A new wrapper per call; passing the application context keeps it from holding an
		// activity.
		return new FeedPrefs( context.getApplicationContext() );
	}

	public boolean isEnabled()
	{
		// The key name is resolved from resources on each call; the feed counts as off until that
		// key has been written.
		return preferences.getBoolean( context.getString( R.string.pref_feed_enable ), false );
	}

	public boolean isAutoEnabled()
	{
		// Defaults to true, unlike the feed switch itself, which defaults to false.
		return preferences.getBoolean( KEY_AUTO, true );
	}

	public boolean isAutoWifiOnly()
	{
		return preferences.getBoolean( KEY_AUTO_WIFI_ONLY, false );
	}

	public int getAutoIntervalSeconds()
	{
		// Falls back to 86400 seconds (24 × 60 × 60) when no interval is stored.
		return preferences.getInt( KEY_AUTO_INTERVAL, DEFAULT_INTERVAL_SECS );
	}

	public String getJsUser()
	{
		// An empty string, not null, when nothing is stored; disable(true) brings this and the
		// session token back to that state.
		return preferences.getString( KEY_JS_USER, "" );
	}

	public String getJsSession()
	{
		return preferences.getString( KEY_JS_SESSION, "" );
	}

	public long getLastUpdateCompleted()
	{
		// 0 means no completed update is recorded.
		return preferences.getLong( KEY_LAST_UPDATE_COMPLETED, 0 );
	}

	public boolean isRetryRequested()
	{
		return preferences.getBoolean( KEY_RETRY_REQUESTED, false );
	}

	public boolean isNeedRecreateDic()
	{
		return preferences.getBoolean( KEY_NEED_RECREATE_DIC, false );
	}

	public boolean isNotifyOnReceive()
	{
		return preferences.getBoolean( KEY_NOTIFY_ON_RECEIVE, true );
	}

	/**
	 * "host:port" of a feed server to use over plain http instead of the feed's own host (a local
	 * server in tests); empty by default.
	 */
	public String getServer()
	{
		return preferences.getString( KEY_SERVER, "" );
	}

	public Editor edit()
	{
		return new Editor( preferences.edit() );
	}

	/**
	 * Inner rather than static so that enable and disable can use the outer context to resolve the
	 * switch key. Every setter returns this, so calls can be chained.
	 */
	public final class Editor
	{
		private final SharedPreferences.Editor editor;

		private Editor( SharedPreferences.Editor editor )
		{
			this.editor = editor;
		}

		public Editor setAutoEnabled( boolean enabled )
		{
			editor.putBoolean( KEY_AUTO, enabled );
			return this;
		}

		public Editor setLastUpdateCompleted( long time )
		{
			editor.putLong( KEY_LAST_UPDATE_COMPLETED, time );
			return this;
		}

		public Editor setLastReceivedSucceed( long time )
		{
			editor.putLong( KEY_LAST_RECEIVED_SUCCEED, time );
			return this;
		}

		public Editor setRetryRequested( boolean requested )
		{
			editor.putBoolean( KEY_RETRY_REQUESTED, requested );
			return this;
		}

		public Editor setJsSession( String session )
		{
			editor.putString( KEY_JS_SESSION, session );
			return this;
		}

		public Editor setNeedRecreateDic( boolean need )
		{
			editor.putBoolean( KEY_NEED_RECREATE_DIC, need );
			return this;
		}

		public Editor setNotifyOnReceive( boolean notify )
		{
			editor.putBoolean( KEY_NOTIFY_ON_RECEIVE, notify );
			return this;
		}

		/** Turns the feed on. */
		public Editor enable()
		{
			editor.putBoolean( context.getString( R.string.pref_feed_enable ), true );
			return this;
		}

		/**
		 * Turns the feed off, as CloudDicPreferences.disable does; with resetToDefault the session
		 * and the run state are dropped too.
		 */
		public Editor disable( boolean resetToDefault )
		{
			editor.putBoolean( context.getString( R.string.pref_feed_enable ), false );
			if( resetToDefault ) {
				editor.remove( KEY_JS_USER );
				editor.remove( KEY_JS_SESSION );
				editor.remove( KEY_LAST_UPDATE_COMPLETED );
				editor.remove( KEY_LAST_RECEIVED_SUCCEED );
				editor.remove( KEY_RETRY_REQUESTED );
			}
			return this;
		}

		public boolean commit()
		{
			// Writes all chained changes in one synchronous step and returns false if writing
			// failed; if commit is skipped, every setter call is lost.
			return editor.commit();
		}
	}
}
