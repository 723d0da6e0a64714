/*
 * Shows a TorviLixItem as HTML: the title in corner brackets, a line break, then the content, in a
 * TextView.
 */
package torvilix;

import android.widget.ScrollView;
import android.widget.TextView;

import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import popup.CandidateOverlayPopup;

/**
 * Shows one web dictionary entry in full over the candidate information popup.
 */
public final class TorviLixPopup extends CandidateOverlayPopup {
    public TorviLixPopup(BaseAtokInputMethodService service, TorviLixItem item) {
        super(service);
        TextView text = new TextView(service);
        text.setText(SystemUtils.fromHtml("【" + item.getTitle() + "】<BR>" + item.getContent()));
        ScrollView scroll = new ScrollView(service);
        scroll.addView(text);
        // The ScrollView lets content taller than the popup scroll.
        setContentView(scroll);
    }
}
