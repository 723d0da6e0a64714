/*
 * Lazily creates preview text views and adds them to the keyboard view's parent as its siblings: a
 * single text view plus a pool that only grows. clearViews removes them all and drops the
 * references, so the next request creates them again. The keyboard view must already have a
 * parent, and that parent must be a ViewGroup, before any method is called.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.emoji.AtokTextView;

import java.util.ArrayList;
import java.util.List;

class KeyPreviewManager {
    AtokKeyboardView keyboardView;
    private TextView textView;
    /**
     * Pool of views created by ensureViews. Its size only grows until clearViews replaces it.
     */
    private List views = new ArrayList();

    KeyPreviewManager(AtokKeyboardView view) {
        super();
        this.keyboardView = view;
    }

    private void ensureTextView() {
        if (this.textView != null) {
            return;
        }
        ViewGroup parent = (ViewGroup)keyboardView.getParent();
        Context context = this.keyboardView.getContext();
        TextView textView = new AtokTextView(context);
        textView.setVisibility(View.GONE);
        textView.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) );
        parent.addView(textView);
        this.textView = textView;
    }

    private void ensureViews(int requiredSize) {
        ViewGroup parent = (ViewGroup)keyboardView.getParent();
        Context context = this.keyboardView.getContext();
        // extra equals requiredSize minus the pool size. For example, 2 views and a request for 5
        // create 3; a request smaller than the pool creates none.
        int extra = -(this.views.size() - requiredSize);
        if (extra > 0) {
            for (int i = 0; i < extra; i++) {
                View item = new AtokTextView(context);
                item.setVisibility(View.GONE);
                item.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT) );
                parent.addView(item);
                this.views.add(item);
            }
        }
    }

    TextView getTextView() {
        this.ensureTextView();
        return this.textView;
    }

    /**
     * Returns the whole pool, which can hold more views than size asks for.
     */
    List getViews(int size) {
        this.ensureViews(size);
        return this.views;
    }

    public void clearViews() {
        ViewGroup parent = (ViewGroup)keyboardView.getParent();

        for (int i = 0; i < views.size(); i++) {
            View view = (View)views.get(i);
            parent.removeView(view);
        }
        // A new list is used instead of clearing the old one, so a list returned earlier by
        // getViews keeps the removed views.
        views = new ArrayList();

        if (textView != null) {
            parent.removeView(textView);
            textView = null;
        }

    }
}
