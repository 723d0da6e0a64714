/*
 * Edge effect whose draw always returns false, so its edge shows no overscroll glow.
 */
package com.welralin.candidateview2;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

public final class BlankEdgeEffect extends EdgeEffect {
    BlankEdgeEffect(Context context) {
        super(context);
    }

    @Override
    public boolean draw(Canvas canvas) {
        return false;
    }
}
