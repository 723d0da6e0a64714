/*
 * Extends LinkMovementMethod so that tapping a URLSpan hands the parsed Uri to a registered
 * listener instead of opening the link. On touch down the link under the finger is highlighted by
 * selecting its text range. On touch up it is clicked. Touches that hit no link, and any other
 * action, go to the default LinkMovementMethod handling.
 */
package com.taltero.mobile.core.common;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * テキスト内のリンクにリスナでリンク先URIを渡すMovementMethod拡張クラス。
 */
public class LinkClickMovement extends LinkMovementMethod {
    public interface LinkClickListener {
        /**
         * リンククリック時のリスナ。
         *
         * <p> リンクのURIが取得できる。
         * @param widget リンククリックされたView
         * @param uri リンクのURI
         */
        void onLinkClick(TextView widget, Uri uri);
    }

    /**
     * While null, URLSpans fall back to their own onClick.
     */
    private LinkClickListener listener = null;

    /**
     * リスナをセット。
     *
     * @param linkClickListener リスナ
     */
    public void setListener(LinkClickListener linkClickListener) {
        this.listener = linkClickListener;
    }

    /**
     * タッチイベントを処理する。
     *
     * <ol>
     * <li> ActionDownの場合、タッチ位置のリンクを選択状態にする
     * <li> ActionUpの場合、タッチ位置のリンクをクリックする
     * </ol>
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        boolean flg = false;
        // Only down and up are examined here. Moves and other actions go straight to the
        // superclass.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // タッチイベントの座標を取得
            int x = (int) event.getX();
            int y = (int) event.getY();
            // TextViewの表示上の座標を取得
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            // スクロール位置も考慮
            x += widget.getScrollX();
            y += widget.getScrollY();
            // タッチ位置のリンク情報を取得
            Layout layout = widget.getLayout();
            // The touch point has been converted to layout coordinates: the padding is removed and
            // the scroll is added. These lines map it to a line and then to a character offset,
            // whose spans are the link candidates.
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(off, off,
                    ClickableSpan.class);
            // When a link is hit, flg stays true, so the superclass never also handles the same
            // event.
            if (link.length != 0) {
                flg = true;
                if (action == MotionEvent.ACTION_UP) {
                    // When several spans cover the offset, only the first is used.
                    ClickableSpan span = link[0];
                    if (span instanceof URLSpan && listener != null) {
                        // listenerを設定していて、かつURLSpanの場合に処理
                        String url = ((URLSpan) span).getURL();
                        // リスナーにクリック時のURLを通知する。
                        Uri uri = Uri.parse(url);
                        listener.onLinkClick(widget, uri);
                    } else {
                        // それ以外はspanに任す(デフォルト実装)
                        span.onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // リンクを選択状態にする(背景色が変わる)
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }
            } else {
                // それ以外の個所をタッチしたときは、タッチ状態の選択解除
                Selection.removeSelection(buffer);
            }
        }
        // Reached for non-link touches, after the selection has been cleared, and for all other
        // actions.
        if (!flg) {
            // 無関係な個所の場合は、親クラスで処理
            flg = super.onTouchEvent(widget, buffer, event);
        }
        return flg;
    }
}
