package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * Entry points of the sign-in screen and the sync service.
 */
public final class SyncRunner {

    private SyncRunner() {
    }

    /** Signs in with the account and password and saves the session. */
    public static SyncError login(String userId, String password) {
        return new SyncController().pullWithCredentials(userId, password);
    }

    /** Resumes the saved session, then runs the two-way word sync. */
    public static SyncError runSync() {
        SyncController controller = new SyncController();
        SyncError error = controller.sync();
        if (error.isError()) {
            return error;
        }
        return new AdvancePlusSync(controller.getClient()).run();
    }
}
