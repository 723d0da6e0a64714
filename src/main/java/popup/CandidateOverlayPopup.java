package popup;

import android.content.Context;

import com.taltero.mobile.core.view.DimmedPopupWindow;

/**
 * A popup shown over the candidate information popup (a dictionary entry). The popup manager
 * hands the popup it covers to the candidate strip, and the keyboard takes no touches under it.
 */
public abstract class CandidateOverlayPopup extends DimmedPopupWindow {
    protected CandidateOverlayPopup(Context context) {
        super(context);
    }
}
