/*
 * Holds integer resource ids for text and widget styles. Only Widget_Support_CoordinatorLayout is
 * assigned in the static initializer, so unlike the others it is not a compile-time constant and
 * is not inlined into the classes that read it.
 */
package app.resources;

public abstract class StyleIds {
    public static final int TextAppearance_Compat_Notification = 2131820877;
    public static final int TextAppearance_Compat_Notification_Info = 2131820878;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131820880;
    public static final int TextAppearance_Compat_Notification_Time = 2131820883;
    public static final int TextAppearance_Compat_Notification_Title = 2131820885;
    public static final int Widget_Compat_NotificationActionContainer = 2131821092;
    public static final int Widget_Compat_NotificationActionText = 2131821093;
    public static final int Widget_Support_CoordinatorLayout;

    static {
        Widget_Support_CoordinatorLayout = 2131821140;
    }
}
