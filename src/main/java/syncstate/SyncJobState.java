package syncstate;

/**
 * How the automatic sync job measures its interval: normally from the last completed run; after a
 * failure, a sync is asked for when the keyboard opens, and then from the last success.
 */
public enum SyncJobState {
    NORMAL,
    SYNC_ON_INPUT_VIEW,
    USE_INTERVAL_SINCE_LAST_SUCCESS,
}
