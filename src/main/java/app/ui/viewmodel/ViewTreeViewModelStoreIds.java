/*
 * Holds the fixed int id view_tree_view_model_store_owner as a compile-time constant.
 */
package app.ui.viewmodel;

public abstract class ViewTreeViewModelStoreIds {
    public static final int view_tree_view_model_store_owner = 2131296952;
}
