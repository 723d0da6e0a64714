/*
 * Immutable pairing of an enabled flag with a NotificationHelper.ActivityLauncher. The shared
 * ENABLED and DISABLED instances both use ActivityLauncher.EMPTY, and of() builds a new disabled
 * instance around the given launcher, so only ENABLED has enabled set.
 */
package com.taltero.mobile.core.service;

public final class ModeFlags {
    public static final ModeFlags DISABLED;
    public static final ModeFlags ENABLED;
    public final boolean enabled;
    public final NotificationHelper.ActivityLauncher style;

    static {
        final boolean b = true;
        final NotificationHelper.ActivityLauncher empty = NotificationHelper.ActivityLauncher.EMPTY;
        ENABLED = new ModeFlags(b, empty);
        DISABLED = new ModeFlags(false, empty);
    }

    private ModeFlags(final boolean enabled, final NotificationHelper.ActivityLauncher activityLauncher) {
        this.enabled = enabled;
        this.style = activityLauncher;
    }

    public static ModeFlags of(final NotificationHelper.ActivityLauncher activityLauncher) {
        return new ModeFlags(false, activityLauncher);
    }
}
