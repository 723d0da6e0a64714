package syncstate;

/**
 * How the next background sync is scheduled: by the normal interval, at the next keyboard
 * display after a failure, or by the interval since the last successful sync.
 */
public enum SyncJobState {
    NORMAL,
    SYNC_ON_INPUT_VIEW,
    USE_INTERVAL_SINCE_LAST_SUCCESS
}
