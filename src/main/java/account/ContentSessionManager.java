/*
 * Keeps one process-wide handle on the private "account" preferences and hands out sessions that
 * batch changes to them. Each session wraps a single SharedPreferences.Editor, and every Account
 * taken from that session writes into that same editor. Nothing reaches storage until close()
 * commits, so a session that is never closed leaves its changes unapplied.
 */
package account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account's stored details (private preferences "account"), read and changed
 * through a session that writes them back when closed.
 */
public final class ContentSessionManager {
    private static ContentSessionManager instance;
    private final SharedPreferences prefs;

    private ContentSessionManager(Context context) {
        // The application context is kept instead of the caller's, so the shared instance never
        // holds on to an activity or service.
        this.prefs = context.getApplicationContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two first callers at once still build a single instance; only the first
     * call's context is used, and later contexts are ignored.
     */
    public static synchronized ContentSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContentSessionManager(context);
        }
        return instance;
    }

    public Session openSession() {
        // Each call makes a fresh editor, so two open sessions keep separate pending changes.
        return new Session(this.prefs.edit());
    }

    public static final class Session {
        private final SharedPreferences.Editor editor;

        Session(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Account getAccount() {
            return new Account(this.editor);
        }

        public void close() {
            // commit() writes on the calling thread before returning.
            this.editor.commit();
        }
    }

    public static final class Account {
        private final SharedPreferences.Editor editor;

        Account(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        /** Forgets the account; written when the session closes. */
        public void clear() {
            this.editor.clear();
        }
    }
}
