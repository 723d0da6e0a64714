/*
 * Holds the fixed int id view_tree_lifecycle_owner as a compile-time constant.
 */
package app.ui.lifecycle;

public abstract class ViewTreeLifecycleIds {
    public static final int view_tree_lifecycle_owner = 2131296950;
}
