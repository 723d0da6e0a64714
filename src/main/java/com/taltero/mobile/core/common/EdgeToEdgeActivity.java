/*
 * Base activity whose setSupportActionBar also sets up edge-to-edge insets through InsetsHelper,
 * on API 35 and later only. InsetsHelper sets the status bar icon style, then pads the window's
 * decor view, and the toolbar when there is one, with the system-bar and display-cutout insets. It
 * keeps the last insets it received, so a later install reapplies padding at once instead of
 * waiting for the next inset dispatch.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeActivity extends AppCompatActivity {

    public static class InsetsHelper {
        private Insets insets;
        /**
         * The top padding last given to the view from insets, so toolbar mode can take it back
         * off.
         */
        private int viewTopInset;

        /**
         * Saves the combined insets for later installs and consumes them, so they are not passed
         * further down the view tree.
         */
        private WindowInsetsCompat applyInsets(Toolbar toolbar, View view, WindowInsetsCompat windowInsets) {
            this.insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            applyPadding(this.insets, toolbar, view);
            return WindowInsetsCompat.CONSUMED;
        }

        /**
         * The result goes to setAppearanceLightStatusBars: true only when there is no toolbar and
         * isLightMode is false.
         */
        private boolean shouldApplyInsets(boolean hasToolbar, boolean isLightMode) {
            if (hasToolbar) {
                return false;
            }
            return !isLightMode;
        }

        /**
         * With a toolbar, the toolbar takes the top inset and keeps its other padding, while the
         * view keeps its own top padding, less any top inset it took earlier. Without one, the
         * view takes all four sides.
         */
        private void applyPadding(Insets savedInsets, Toolbar toolbar, View view) {
            if (toolbar == null) {
                view.setPadding(savedInsets.left, savedInsets.top, savedInsets.right, savedInsets.bottom);
                viewTopInset = savedInsets.top;
            } else {
                toolbar.setPadding(toolbar.getPaddingLeft(), savedInsets.top, toolbar.getPaddingRight(), toolbar.getPaddingBottom());
                // Example: with no toolbar and a top inset of 80, the view got top padding 80 and
                // viewTopInset 80; after a toolbar is set, the view's top becomes 80-80=0 and the
                // toolbar's top becomes 80.
                view.setPadding(savedInsets.left, view.getPaddingTop() - viewTopInset, savedInsets.right, savedInsets.bottom);
                viewTopInset = 0;
            }
        }

        public void install(Activity activity, Toolbar toolbar) {
            if (SystemUtils.isAtLeastApi35()) {
                boolean hasToolbar = (toolbar != null);
                // isLightMode is true when the configuration's night bits equal UI_MODE_NIGHT_YES.
                boolean isLightMode = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                final View view = activity.getWindow().getDecorView();
                WindowCompat.getInsetsController(activity.getWindow(), view).setAppearanceLightStatusBars(shouldApplyInsets(hasToolbar, isLightMode));
                if (this.insets != null) {
                    applyPadding(this.insets, toolbar, view);
                }

                // The lambda captures this toolbar, so later inset dispatches pad it, and each
                // install replaces the earlier listener.
                ViewCompat.setOnApplyWindowInsetsListener(view, (view1, windowInsets) -> applyInsets(toolbar, view1, windowInsets));
            }
        }
    }

    protected final InsetsHelper insetsHelper = new InsetsHelper();

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Every call sets up insets again for the new toolbar, including null.
        insetsHelper.install(this, toolbar);
    }
}
