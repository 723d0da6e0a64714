package com.taltero.mobile.core.emoji;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view for key and candidate labels that may hold emoji. It keeps the text as it was set,
 * so callers can compare it with a label before setting it again.
 */
public class AtokTextView extends AppCompatTextView {
    private CharSequence rawText;

    public AtokTextView(Context context) {
        super(context);
    }

    public AtokTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        this.rawText = text;
        super.setText(text, type);
    }

    public CharSequence getRawText() {
        return this.rawText;
    }
}
