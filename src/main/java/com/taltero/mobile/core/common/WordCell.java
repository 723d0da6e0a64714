package com.taltero.mobile.core.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Represents a word cell view.
 */
public class WordCell extends LinearLayout {

    private TextView readingView;

    private TextView textView;

    private TextView partOfSpeechView;

    /**
     * Instantiates a word cell view.
     *
     * @param context associated context
     */
    public WordCell(final Context context) {
        this(context, null);
    }

    /**
     * Instantiates a word cell view.
     *
     * @param context associated context
     * @param attrs   attributes
     */
    public WordCell(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The child views exist only after inflation; setItem must not be called before this runs.
        super.onFinishInflate();
        readingView = (TextView) findViewById(R.id.Reading);
        textView = (TextView) findViewById(R.id.Text);
        partOfSpeechView = (TextView) findViewById(R.id.PartOfSpeech);
    }

    /**
     * Sets a word.
     *
     * @param item a word
     */
    public void setItem(final Word item) {
        readingView.setText(item.getReading());
        textView.setText(item.getText());
        // The stored part-of-speech value is turned into a display name through the context's
        // resources.
        partOfSpeechView.setText(PartOfSpeechMap.getPartOfSpeechName(getContext(), item.getPartOfSpeech()));
    }
}
