package com.taltero.mobile.core.keyboard;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.EmojiSupport;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Keyboard key extended with a style category, flick labels and codes, toggle groups, sub-labels
 * and layout values. It can be built from code or parsed from an XML key definition.
 */
public final class AtokKey extends Keyboard.Key {
    /**
     * Attribute names for the per-direction flick codes, used only with the space-prefixed
     * flickLabels form. Labels past the seventh get code 0.
     */
    private static final String[] FLICK_CODE_ATTRS = {
            "flickCode0", "flickCode1", "flickCode2", "flickCode3", 
            "flickCode4", "flickCode5", "flickCode6"
    };

    public int movingDirection;

    /** Key style category. */
    KeyCategory style;

    /** Flick labels. */
    CharSequence[] flickLabels;
    /** Flick sub-labels. */
    CharSequence[] flickSubLabels;
    /** Flick codes. */
    int[] flickCodes;
    /** IDs of the groups to which this key belongs. */
    int[] toggleGroups;

    boolean isRepeatable;

    /** Caption label. */
    CharSequence caption;

    /** If this key is enabled. A disabled key does not act when it is touched. */
    boolean enabled;

    /** Group name to which this key belongs. */
    String groupName;

    /** Cached width of the key's shown label. -1 means it's not calculated. */
    float cachedLabelWidth;

    /**
     * Starts at 0. The popup window sets 9 on most keys and the window mode on the key laid over
     * the anchor rectangle.
     */
    int popupType;
    /**
     * True only when the row's edge flags equal EDGE_BOTTOM exactly, so a row that also carries
     * another edge flag does not count.
     */
    final boolean isBottomRow;
    /** Y coordinate of the upper edge of the key. */
    int originalY;
    /** Height of the key. */
    int originalHeight;
    /** Ratio of key width to the display width. */
    float widthRatio;
    /** Key's 1st sub-label. */
    String subLabel1;
    /** Key's 2nd sub-label. */
    String subLabel2;
    /** Key's symbol label. */
    String symbolLabel;
    /** Key's 3rd sub-label. */
    String subLabel3;
    /** Flick code of the key. */
    int flickCode;
    /** If this key is custom right-flick key. */
    boolean customRightFlick;
    /**
     * Keys built from code use 0. XML keys read the attribute only for NORMAL style and use -1 for
     * every other style.
     */
    final int labelCacheGroup;
    /**
     * Indicate whether the label string of this key is Emoji.
     */
    boolean hasStringLabel;
    /**
     *  Indicate whether this key should be drawn in tab style.
     */
    boolean isTab;

    boolean flickAccepted;
    /**
     * Indicate whether this key is treated as it has a right margin.
     */
    boolean rightMargin;
    /**
     * Indicate whether this key is treated as it has a left margin.
     */
    boolean leftMargin;

    boolean flickModeDrawing;

    /** Touches on the key act (a -100 filler key is neither enabled nor pressable). */
    boolean pressable = true;
    /** The key types a character (10-key character keys, enter, dakuten, undo). */
    boolean inputKey;
    boolean highlighted;
    /** Drawn in the accent colour while disabled. */
    boolean emphasized;
    /** The label is drawn from the left edge. */
    boolean alignLeft;
    boolean visible = true;
    /** A half-width mark is drawn with special labels. */
    boolean showHalfWidth;
    /** Other pointers may touch while this key is held. */
    boolean allowsMultiTouch;
    /** A symbol set in place of the layout's symbol label. */
    String customSymbol;

    protected boolean alternateState;

    /**
     * Create a new AtokKey object.
     *
     * @param row the parent row.
     * @param codes the legitimate codes of the key.
     * @param style the style category of the key.
     * @param x the x-coordinate of the upper-left corner of the key.
     * @param y the y-coordinate of the upper-left corner of the key.
     * @param width the width of the key.
     * @param height the height of the key.
     */
    AtokKey(Keyboard.Row row, int[] codes, KeyCategory style, int x, int y, int width, int height) {
        // The codes array is stored by reference, so later writes to codes[0] also change the
        // caller's array.
        super(row);

        enabled = true;
        groupName = null;
        cachedLabelWidth = -1;
        popupType = 0;
        flickModeDrawing = false;
        isTab = false;

        flickAccepted = true;
        leftMargin = false;
        rightMargin = false;
        alternateState = false;
        this.movingDirection = 0;

        this.style = style;
        isBottomRow = false;
        this.codes = codes;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.originalY = y;
        this.originalHeight = height;

        this.widthRatio = (float)width / (float)Resources.getSystem().getDisplayMetrics().widthPixels;

        this.labelCacheGroup = 0;
    }

    /**
     * Create a new AtokKey object.
     *
     * @param resources the current resources.
     * @param row the parent row.
     * @param x the x-coordinate of the upper-left corner of the key.
     * @param y the y-coordinate of the upper-left corner of the key.
     * @param parser the parser of the XML key definition.
     */
    public AtokKey(Resources resources, Keyboard.Row row,
                    int x, int y, XmlResourceParser parser) {

        // The superclass parses the standard key attributes first. The assignments below then
        // reset this class's own fields.
        super(resources, row, x, y, parser);

        enabled = true;
        groupName = null;
        cachedLabelWidth = -1;
        popupType = 0;
        flickModeDrawing = false;
        isTab = false;

        flickAccepted = true;
        leftMargin = false;
        rightMargin = false;
        alternateState = false;
        this.movingDirection = 0;

        // Replacement runs before the style is resolved, so a replaced code can change the
        // fallback style chosen in the default branch below.
        if (parser.getAttributeBooleanValue(null, "shouldReplace", false)) {

            int replaceIndex = parser.getAttributeIntValue(null, "replaceIndex", 0);
            applyReplacement(resources, replaceIndex);
        }

        // Read here but assigned only after replacement, because the final field must be set
        // exactly once.
        isBottomRow = (row.rowEdgeFlags == Keyboard.EDGE_BOTTOM);

        String flickLabelString = parser.getAttributeValue(null, "flickLabels");
        // There are two formats. With a leading space, labels are separated by spaces and codes
        // come from flickCode0..6; " ab cd" gives {"ab","cd"}. Without it, each character is one
        // label and also its code.
        if (flickLabelString != null && flickLabelString.length() > 0) {
            if (flickLabelString.charAt(0) == ' ') {
                flickLabels = flickLabelString.substring(1).split(" ");
                int size = flickLabels.length;
                flickCodes = new int[size];
                for (int flickIndex = 0; flickIndex < size; flickIndex++) {
                    if (FLICK_CODE_ATTRS.length > flickIndex) {

                        // A reference to an integer resource wins. Otherwise the attribute is read
                        // as a literal int, defaulting to 0.
                        int flickCodeRes = parser.getAttributeResourceValue(null, FLICK_CODE_ATTRS[flickIndex], 0);
                        if (flickCodeRes == 0) {
                            flickCodes[flickIndex] = parser.getAttributeIntValue(null, FLICK_CODE_ATTRS[flickIndex], 0);
                        } else {
                            flickCodes[flickIndex] = resources.getInteger(flickCodeRes);
                        }
                    } else {
                        flickCodes[flickIndex] = 0;
                    }
                }
            } else {
                setFlickLabels(flickLabelString);
            }
            // Sub-labels and toggle groups are parsed only when flickLabels is present and
            // non-empty.
            flickLabelString = parser.getAttributeValue(null, "flickSubLabels");
            setFlickSubLabels(flickLabelString);

            // A string resource ID above 0 is resolved first. Each character is one decimal group
            // ID, so "12" gives {1,2}, and a non-digit character makes Integer.parseInt throw.
            int toggleGroupsId = parser.getAttributeResourceValue(null, "toggleGroups", -1);
            String toggleGroupsString = toggleGroupsId > 0 ? resources.getString(toggleGroupsId) :
                    parser.getAttributeValue(null, "toggleGroups");
            if (toggleGroupsString != null && toggleGroupsString.length() > 0) {
                int toggleSize = toggleGroupsString.length();
                toggleGroups = new int[toggleSize];

                for (int i = 0; i < toggleSize; i++) {
                    String singleGroup = toggleGroupsString.substring(i, i + 1);
                    toggleGroups[i] = Integer.parseInt(singleGroup);
                }
            }
        }

        // The style attribute's resource ID picks the category. Both sp_menu and special map to
        // SPECIAL, and only the tab style sets isTab.
        int id = parser.getStyleAttribute();
        switch (id) {
            case R.string.kbd_style_normal:
                this.style = KeyCategory.NORMAL;
                break;
            case R.string.kbd_style_special:
                this.style = KeyCategory.SPECIAL;
                break;
            case R.string.kbd_style_head:
                this.style = KeyCategory.HEAD;
                break;
            case R.string.kbd_style_switch:
                this.style = KeyCategory.SWITCH;
                break;
            case R.string.kbd_style_tab:
                this.style = KeyCategory.TAB;
                this.isTab = true;
                break;
            case R.string.kbd_style_sp_menu:
                this.style = KeyCategory.SPECIAL;
                break;
            default:
                // With no known style, codes below 0x21 (space, control characters and every
                // negative function code) are treated as SPECIAL.
                if (this.codes[0] < 0x21) {
                    this.style = KeyCategory.SPECIAL;
                } else {
                    this.style = KeyCategory.NORMAL;
                }
                break;
        }

        // scaleY is an integer factor, default 1. A height of 50 with scaleY 2 becomes 100.
        int scale = parser.getAttributeIntValue(null, "scaleY", 1);
        this.height *= scale;

        int baseWidth = resources.getDisplayMetrics().widthPixels;
        // widthRatio is relative to the current display width. A 270 px key on a 1080 px display
        // gives 0.25.
        this.widthRatio = (float)this.width / (float)baseWidth;

        this.subLabel1 = parser.getAttributeValue(null, "subLabel1");
        this.subLabel2 = parser.getAttributeValue(null, "subLabel2");
        this.symbolLabel = parser.getAttributeValue(null, "symbolLabel");
        this.subLabel3 =parser.getAttributeValue(null, "subLabel3");

        this.flickCode = parser.getAttributeIntValue(null, "flickCode", 0);
        this.customRightFlick =parser.getAttributeBooleanValue(null, "customRightFlick", false);
        this.leftMargin = parser.getAttributeBooleanValue(null, "leftMargin", false);
        this.rightMargin = parser.getAttributeBooleanValue(null, "rightMargin", false);
        this.movingDirection = parser.getAttributeIntValue(null, "movingDirection", 0);
        this.groupName = parser.getAttributeValue(null, "groupName");

        // These are captured after the scaleY multiplication, so originalHeight holds the scaled
        // height.
        this.originalY = this.y;
        this.originalHeight = this.height;

        // This depends on this.style as resolved by the switch above, so it must stay after it.
        labelCacheGroup = (style == KeyCategory.NORMAL ?
                parser.getAttributeIntValue(null, "labelCacheGroup", 0) : -1);
    }

    /**
     * Replace the key by the code configured for the given replacement index.
     */
    private void applyReplacement(Resources resources, int id) {
        // Nothing is replaced when no service instance exists, or when the setting returns
        // -0x10000000.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service == null) {
            return;
        }
        int replace = service.getInputSettings().getCustom1lSip(id);
        if (replace == -0x10000000) {
            return;
        }
        applyCodeReplacement(resources, replace);
    }

    /**
     * Set the code and, for some codes, the label and preview text of the key.
     */
    private void applyCodeReplacement(Resources resources, int code) {
        // Only these four codes alter the key, and any other value is ignored. -97 changes the
        // code but keeps the existing label and text. Each case writes into the shared codes
        // array.
        switch (code) {
            case -78:
                this.codes[0] = -78;
                this.setLabel(resources.getString(R.string.key_ic_change_sip));
                this.text = resources.getString(R.string.key_prev_change_panel);
                break;
            case -69:
                this.codes[0] = -69;
                this.setLabel(resources.getString(R.string.key_ic_open_sip));
                this.text = resources.getString(R.string.key_prev_change_panel);
                break;
            case -35:
                this.codes[0] = -35;
                this.setLabel(resources.getString(R.string.key_ic_key_bind));
                this.text = resources.getString(R.string.key_prev_change_panel);
                break;
            case -97:
                this.codes[0] = -97;
                break;
        }
    }

    /**
     * Return the character code associated with the key.
     *
     * @return the character code associated with the key.
     */
    int getCode() {
        // The first entry is the primary code. An empty codes array makes this throw.
        return codes[0];
    }

    /**
     * Is this key currently an arrow key?
     *
     * @return {@code true} if the key is an arrow key; {@code false} otherwise.
     */
    final boolean isArrowKey() {
        final int code = this.getCode();
        return (code == -17 || code == -18
                || code == -15 || code == -16);
    }

    boolean isRightEdge() {
        return ((edgeFlags & Keyboard.EDGE_RIGHT) != 0);
    }

    /**
     * Only the space character (code 32) can be blocked. The service must not be null.
     */
    final boolean isSpaceKeyBlocked(BaseAtokInputMethodService service) {
        return (this.getCode() == 32) &&
                (!service.isSpaceKeyEnabled());
    }

    /**
     * Set flick labels from String.
     *
     * @param labelString the input string.
     */
    void setFlickLabels(CharSequence labelString) {
        // Labels and codes always get the same length. null clears both, and a space leaves that
        // label slot null with code 0: "a b" gives labels {"a",null,"b"} and codes {97,0,98}. Each
        // slot is one UTF-16 unit.
        if (labelString == null) {
            this.flickLabels = null;
            this.flickCodes = null;
        } else {
            final int len = labelString.length();
            this.flickLabels = new String[len];
            this.flickCodes = new int[len];
            for (int i = 0; i < len; i++) {
                CharSequence label = labelString.subSequence(i, i + 1);
                int code = label.charAt(0);
                if (code != ' ') {
                    this.flickLabels[i] = label;
                    this.flickCodes[i] = code;
                }
            }
        }
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Set a new label of the key.
     *
     * @param label the new label.
     */
    void setLabel(CharSequence label) {
        // hasStringLabel is true only for a single-emoji label. The width cache is reset so the
        // next measurement uses the new label.
        this.label = label;
        if (EmojiSupport.isSingleEmoji(label)) {
            hasStringLabel = true;
        } else {
            hasStringLabel = false;
        }

        this.cachedLabelWidth = -1;
    }

    /**
     * Set flick sub-labels of the key from String.
     *
     * @param subLabelString the flick sub-labels in String format.
     */
    void setFlickSubLabels(CharSequence subLabelString) {
        // Uses the same per-character layout as setFlickLabels. null clears the sub-labels, and a
        // space leaves that slot null.
        if (subLabelString == null) {
            this.flickSubLabels = null;
        }
        else {
            final int len = subLabelString.length();
            this.flickSubLabels = new String[len];
            for (int i = 0; i < len; i++) {
                CharSequence label = subLabelString.subSequence(i, i + 1);
                int code = label.charAt(0);
                if (code != ' ') {
                    this.flickSubLabels[i] = label;
                }
            }
        }
    }

    /**
     * Set a label appears on symbol mode.
     */
    void setSymbolLabel(String label) {

        // The cached width is reset here, just as in setLabel.
        this.symbolLabel = label;
        this.cachedLabelWidth = -1;
    }

    @Override
    public String toString() {
        final int code = this.getCode();
        // Codes from 0x20 upward print as the character. Lower and negative codes print in hex
        // with a sign, so -82 prints as "-52".
        return (code >= 0x20) ? ("AtokKey ('" + String.valueOf((char)code) + "')") :
            ("AtokKey (0x" + Integer.toString(this.getCode(), 16) + ")");
    }

    boolean isStickyKey() {
        return this.sticky;
    }

    /** A sticky key shows on while the service's shift is on. */
    boolean isToggledOn(BaseAtokInputMethodService service) {
        return this.sticky && (this.on || service.isShifted());
    }
}
