/*
 * Abstract base for the input-method keyboards. It loads a key layout through the platform
 * Keyboard XML parser, which creates AtokKey objects and rows whose height is multiplied by a
 * shared static scale. It then indexes those keys by their first code so the update methods can
 * find special keys quickly. updateKeys takes a KeyboardInputState and rewrites the labels,
 * preview text and enabled flags of the change-mode, arrow, backspace, action, panel, space and
 * convert keys, picking resources by layoutType, charType and the custom-theme flag, and redraws
 * only the affected rectangles. The statics scale, displayWidth and lastLandscapeWidth are shared
 * by every instance, so applyScale and storeLandscapeWidth only affect keyboards built after them.
 * Touch callbacks toggle a highlight flag that drawKeys passes to the painter, and showMenuPopup
 * opens the quick-setting popup and counts how often it is opened.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import app.keybind.KeyHandler;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.view.QuickSettingPanel;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must supply createPopupMenu and may override the hooks that return fixed defaults
 * here: split mode, floating, extra keys, extra height, custom mode and physical key handling.
 */
public abstract class AtokBaseKeyboard extends Keyboard implements KeyboardTouchHandler.Callback, KeyHandler {
    /**
     * Fixed at construction. Its layoutType chooses between the tenkey (3) and other label
     * resources, and its charType chooses the change-mode label; the three-argument constructor
     * sets KeyboardType.UNKNOWN.
     */
    protected final KeyboardType   mode;
    protected       AtokKeyboardView keyboardView;
    /**
     * Every AtokKey of the parsed layout, in layout order; getKeyAt, invalidateKey, scaleKeys and
     * clearPressed iterate this list.
     */
    protected       ArrayList      keyList;
    /**
     * Maps codes[0], as it stood when initKeys ran, to the list of keys sharing that code; it is
     * not rebuilt when updatePanelKey or updateChangeModeKey rewrite codes[0] later.
     */
    protected       SparseArray    keysByCode;
    /**
     * Whole-keyboard highlight, set by onPressed and cleared by onReleased, and handed to the
     * painter by drawKeys.
     */
    protected       boolean        highlighted;
    /**
     * First key with code -78 at load time, or null when the layout has none; updatePanelKey and
     * isPanelSelected work on it.
     */
    protected       AtokKey        panelKey;

    /**
     * Static and shared by all instances; createRowFromXml reads it while the superclass
     * constructor parses XML, so applyScale must have run before a keyboard is constructed for the
     * new scale to apply.
     */
    protected static float scale        = 1.0f;
    protected static int   displayWidth = 0;
    /**
     * Zero means no landscape width has been stored; when nonzero, initKeys rescales landscape key
     * x and width from the current window width to this value.
     */
    public static    int   lastLandscapeWidth;

    /**
     * Masked imeOptions applied by the last action-key refresh; initKeys sets it to -1, which no
     * masked value can equal, so the first updateActionKeys call always relabels.
     */
    private int    lastKeyType   = 0;
    /**
     * Both default to true and stay so with the three-argument constructor; the full constructor
     * overwrites them from the keypad and qwerty selectable settings for the current orientation,
     * and updateChangeModeKey reads them.
     */
    private boolean primaryFlag = true;
    private boolean secondaryFlag = true;
    /**
     * customTheme seen by the previous updateKeys call; it starts false.
     */
    private boolean lastCustomFlag = false;

    /**
     * Uses the layout resource that the mode itself reports.
     */
    protected AtokBaseKeyboard(Context context, KeyboardType mode, AtokKeyboardView keyboardView, KeyboardSettings inputSettings) {
        this(context, mode, keyboardView, inputSettings, mode.getLayoutResourceId());
    }

    protected AtokBaseKeyboard(Context context, KeyboardType mode, AtokKeyboardView keyboardView, KeyboardSettings inputSettings, int layoutResourceId) {
        // The Keyboard constructor parses the layout and calls createRowFromXml and
        // createKeyFromXml before any field here is assigned, and before this class's field
        // initializers run.
        super(context, layoutResourceId);

        this.mode = mode;
        this.keyboardView = keyboardView;

        // Obtain what portrait/landscape/tenkey/qwerty to display
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            primaryFlag = inputSettings.isKeypadSelectablePort();
            secondaryFlag  = inputSettings.isQwertySelectablePort();
        } else {
            primaryFlag = inputSettings.isKeypadSelectableLand();
            secondaryFlag  = inputSettings.isQwertySelectableLand();
        }

        // Runs after the flags are set so that keyList, keysByCode and panelKey exist before any
        // update method is called.
        initKeys(context);
    }

    /**
     * Builds a keyboard without settings: mode becomes UNKNOWN and primaryFlag and secondaryFlag
     * keep their default true.
     */
    protected AtokBaseKeyboard(Context context, AtokKeyboardView keyboardView, int layoutResourceId) {
        super(context, layoutResourceId);

        this.mode = KeyboardType.UNKNOWN;
        this.keyboardView = keyboardView;

        initKeys(context);
    }

    /**
     * Stores the keyboard scale and the display width
     * @param inputSettings {@link KeyboardSettings}
     * @param resources {@link Resources}
     * @param keyboardView {@link View}
     * @param panelType {@link KeyboardType}
     */
    static void applyScale(KeyboardSettings inputSettings, Resources resources, View keyboardView, KeyboardType panelType) {
        // Both values are static, so every keyboard built afterwards sees them; keyboardView is
        // cast to AtokKeyboardView, so any other View type throws ClassCastException.
        scale = inputSettings.getKeyboardScale(resources, panelType);
        displayWidth =   ((AtokKeyboardView) keyboardView).getDisplayWidth();
    }

    /**
     * Relabels the first key with code -97. For layoutType 1 and 2 the label follows charType 1 or
     * 2; for 3 it also depends on the tenkey layout setting, the input class and the selectable
     * flags; any other layoutType gets the logo label and menu preview text. A charType not
     * covered leaves the label as it was.
     */
    private void updateChangeModeKey(Resources r, KeyboardInputState inputState) {
    	AtokKey changeModeKey = getKeyByCode(-97);

    	if (null == changeModeKey) { return; }

        // Style, code, preview text and enabled flag are reset on every call before the
        // layout-specific label is chosen; the default branch then overwrites text again.
        changeModeKey.style = KeyCategory.SPECIAL;
        changeModeKey.codes[0] = -97;
        changeModeKey.text = r.getString(R.string.key_prev_change_mode);
        changeModeKey.enabled = true;

    	switch (mode.layoutType) {
		case 1:
			switch (mode.charType) {
		    	case 1:
		    		changeModeKey.setLabel(r.getString(R.string.key_moji_je_e));
		    		break;
		    	case 2:
		    		changeModeKey.setLabel(r.getString(R.string.key_moji_je_j));
		    		break;
			}
			break;
		case 2:
			// Handwriting Mode
			switch (mode.charType) {
		    	case 1:
		    		changeModeKey.setLabel(r.getString(R.string.key_moji_tegaki_je_e));
		    		break;
		    	case 2:
		    		changeModeKey.setLabel(r.getString(R.string.key_moji_tegaki_je_j));
		    		break;
			}
			break;
		case 3:
			// Tenkey Mode
			boolean isTypeJ = false;

		    // True when the tenkey layout setting for the current orientation equals 2; the
		    // settings come from the running service instance, which must exist at this point.
		    boolean designatedPos;

		    if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    	designatedPos = (BaseAtokInputMethodService.getInstance().getInputSettings().getTenkeyLayoutPort() == 2);
		    } else {
		    	designatedPos = (BaseAtokInputMethodService.getInstance().getInputSettings().getTenkeyLayoutLand() == 2);
		    }
		    int inputClass = inputState.getInputClass();
		    // isTypeJ is set only when designatedPos is false and the input class is 2, 3 or 4.
		    // Example: layout setting 1 with inputClass 3 gives true, layout setting 2 with the
		    // same class gives false.
		    if ((false == designatedPos) && ((2 == inputClass) ||
		    		(4 == inputClass) ||
		    		(3 == inputClass))) {
		    	isTypeJ = true;
		    }
    		// Example for charType 2: secondaryFlag false and isTypeJ false gives
    		// key_moji_je_j_tenkey; secondaryFlag true with primaryFlag true gives
    		// key_moji_jen_j_tenkey; with primaryFlag false it gives key_moji_jn_j_tenkey.
    		// charType 4 looks only at primaryFlag.
    		switch (mode.charType) {
        	case 1:
        		if ((false == secondaryFlag) && (false == isTypeJ)) {
                	changeModeKey.setLabel(r.getString(R.string.key_moji_je_e_tenkey));
        		} else {
        			changeModeKey.setLabel(r.getString(R.string.key_moji_jen_e_tenkey));
        		}
        		break;
        	case 2:
        		if ((false == secondaryFlag) && (false == isTypeJ)) {
                	changeModeKey.setLabel(r.getString(R.string.key_moji_je_j_tenkey));
        		} else if (true == primaryFlag) {
        			changeModeKey.setLabel(r.getString(R.string.key_moji_jen_j_tenkey));
        		} else {
        			changeModeKey.setLabel(r.getString(R.string.key_moji_jn_j_tenkey));
        		}
        		break;
        	case 4:
        		if (true == primaryFlag) {
        			changeModeKey.setLabel(r.getString(R.string.key_moji_jen_n_tenkey));
        		} else {
        			changeModeKey.setLabel(r.getString(R.string.key_moji_jn_n_tenkey));
        		}
        		break;
    		}
    		break;
		default:
			changeModeKey.setLabel(r.getString(R.string.atok_logo));
			changeModeKey.text = r.getString(R.string.atok_menu);
			break;
    	}

		invalidateKey(changeModeKey);
    }

    /**
     * Picks one of four labels from tenkey-or-not and customTheme. updateKeys calls it only when
     * customTheme differs from the previous call, and lastCustomFlag starts false, so with a
     * non-custom theme from the start the layout's own label stays.
     */
    private void updateBackspaceKey(Resources r, KeyboardInputState inputState) {
        AtokKey backspaceKey = (AtokKey) getKeyByCode(Keyboard.KEYCODE_DELETE);

        // The key must still report KEYCODE_DELETE through getCode; otherwise nothing is changed
        // or redrawn.
        if (null != backspaceKey && Keyboard.KEYCODE_DELETE == backspaceKey.getCode()) {
            switch (mode.layoutType) {

                case 3:
                	if (inputState.customTheme) {
                		backspaceKey.setLabel(r.getString(R.string.key_ic_bs_tenkey_custom));
    				} else {
    					backspaceKey.setLabel(r.getString(R.string.key_ic_bs_tenkey));
    				}                    
                    break;

                default:
                    if (inputState.customTheme) {
                    	backspaceKey.setLabel(r.getString(R.string.key_ic_bs_custom));
    				} else {
    					backspaceKey.setLabel(r.getString(R.string.key_ic_bs));
    				}
                    break;
            }

            invalidateKey(backspaceKey);
        }
    }

    /**
     * Applies the same four-way choice as the backspace key to the first keys with codes -17, -18,
     * -15 and -16; a missing key is skipped on its own, and each relabeled key is redrawn right
     * away.
     */
    private void updateArrowKeys(Resources r, KeyboardInputState inputState) {
        // Cursor Left
        AtokKey leftArrowKey = (AtokKey) getKeyByCode(-17);
        if (null != leftArrowKey) {
            switch (mode.layoutType) {
                case 3:
                	if (inputState.customTheme) {
                		leftArrowKey.setLabel(r.getString(R.string.key_ic_left_arrow_tenkey_custom));
    				} else {
    					leftArrowKey.setLabel(r.getString(R.string.key_ic_left_arrow_tenkey));
    				}
                    break;

                default:
                    if (inputState.customTheme) {
                    	leftArrowKey.setLabel(r.getString(R.string.key_ic_left_arrow_custom));
    				} else {
    					leftArrowKey.setLabel(r.getString(R.string.key_ic_left_arrow));
    				}
                    break;
            }

            invalidateKey(leftArrowKey);
        }

        // Cursor Right
        AtokKey rightArrowKey = (AtokKey) getKeyByCode(-18);
        if (null != rightArrowKey) {
            switch (mode.layoutType) {
                case 3:
                	if (inputState.customTheme) {
                		rightArrowKey.setLabel(r.getString(R.string.key_ic_right_arrow_tenkey_custom));
    				} else {
    					rightArrowKey.setLabel(r.getString(R.string.key_ic_right_arrow_tenkey));
    				}
                    break;

                default:
                    if (inputState.customTheme) {
                    	rightArrowKey.setLabel(r.getString(R.string.key_ic_right_arrow_custom));
    				} else {
    					rightArrowKey.setLabel(r.getString(R.string.key_ic_right_arrow));
    				}
                    break;
            }

            invalidateKey(rightArrowKey);
        }

        // Cursor Up 
        AtokKey upArrowKey = (AtokKey) getKeyByCode(-15);
        if (null != upArrowKey) {
            switch (mode.layoutType) {
                case 3:
                	if (inputState.customTheme) {
                        upArrowKey.setLabel(r.getString(R.string.key_ic_up_arrow_tenkey_custom));
    				} else {
                        upArrowKey.setLabel(r.getString(R.string.key_ic_up_arrow_tenkey));
    				}
                    break;

                default:
                    if (inputState.customTheme) {
                    	upArrowKey.setLabel(r.getString(R.string.key_ic_up_arrow_custom));
    				} else {
    					upArrowKey.setLabel(r.getString(R.string.key_ic_up_arrow));
    				}
                    break;
            }

            invalidateKey(upArrowKey);
        }

        // Cursor Down 
        AtokKey downArrowKey = (AtokKey) getKeyByCode(-16);
        if (null != downArrowKey) {
            switch (mode.layoutType) {
                case 3:
                	if (inputState.customTheme) {
                		downArrowKey.setLabel(r.getString(R.string.key_ic_down_arrow_tenkey_custom));
    				} else {
    					downArrowKey.setLabel(r.getString(R.string.key_ic_down_arrow_tenkey));
    				}
                    break;

                default:
                    if (inputState.customTheme) {
                    	downArrowKey.setLabel(r.getString(R.string.key_ic_down_arrow_custom));
    				} else {
    					downArrowKey.setLabel(r.getString(R.string.key_ic_down_arrow));
    				}
                    break;
            }

            invalidateKey(downArrowKey);
        }
    }

	private void updateActionKeys(Resources resources, KeyboardInputState inputState) {
		// Keeps the action bits plus IME_FLAG_NO_ENTER_ACTION. Because the flag bit survives the
		// mask, a field with that flag never matches an action constant and falls to the enter
		// label: IME_ACTION_SEARCH (3) with the flag gives 0x40000003, so the default branch runs.
		int keyType = (inputState.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION));

		// Does nothing when neither the masked options nor the theme changed; lastCustomFlag is
		// updated by updateKeys after this method, so the comparison sees the previous call's
		// theme.
		if ((keyType != lastKeyType) || (inputState.customTheme != lastCustomFlag)) {
	        // Recorded before the key lookup, so a layout without code-10 keys also returns early
	        // on later calls with the same options.
	        lastKeyType = keyType;

			// Every key with code 10 is relabeled, not only the first one.
			ArrayList keys = getKeysByCode(10);

			if (null == keys) { return; }

			for (int i = 0, size = keys.size(); i < size; ++i) {
				AtokKey key = (AtokKey) keys.get(i);

				if (null != key) {
					// Action labels have only tenkey and non-tenkey variants; custom-theme
					// variants exist only for the enter label in the default branch. iconPreview
					// is cleared in every branch.
					switch (keyType) {
						case EditorInfo.IME_ACTION_GO:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3 ? resources.getString(R.string.key_ic_go_tenkey)
									: resources.getString(R.string.key_ic_go));

							key.text = resources.getString(R.string.key_label_go);

							break;

						case EditorInfo.IME_ACTION_NEXT:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3 ? resources.getString(R.string.key_ic_next_tenkey)
									: resources.getString(R.string.key_ic_next));

							key.text = resources.getString(R.string.key_label_next);

							break;

						case EditorInfo.IME_ACTION_SEARCH:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3 ? resources.getString(R.string.key_ic_search_tenkey)
									: resources.getString(R.string.key_ic_search));

							key.text = resources.getString(R.string.key_label_search);

							break;

						case EditorInfo.IME_ACTION_SEND:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3 ? resources.getString(R.string.key_ic_send_tenkey)
									: resources.getString(R.string.key_ic_send));

							key.text = resources.getString(R.string.key_label_send);

							break;

						case EditorInfo.IME_ACTION_DONE:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3 ? resources.getString(R.string.key_ic_done_tenkey)
									: resources.getString(R.string.key_ic_done));

							key.text = resources.getString(R.string.key_label_done);

							break;

						default:
							key.iconPreview = null;
							key.setLabel(mode.layoutType == 3
									? inputState.customTheme ? resources.getString(R.string.key_ic_enter_tenkey_custom)
									: resources.getString(R.string.key_ic_enter_tenkey)
									: inputState.customTheme ? resources.getString(R.string.key_ic_enter_custom)
									: resources.getString(R.string.key_ic_enter));

							key.text = resources.getString(R.string.key_label_return);

							break;
					}

					invalidateKey(key);
				}
			}
		}
    }
    
    /**
     * Called only when inputState.hasConvertKeys is true. A convertMode equal to -26 gives the
     * convert label; any other value gives the open-panel label. Both branches leave the key
     * enabled.
     */
    private void updateConvertKey(Resources r, KeyboardInputState inputState) {
        AtokKey key = (AtokKey) getKeyByCode(-83);

        if (null == key) { return; }

        if (-26 != inputState.convertMode) {
            // Open panel
            key.setLabel(r.getString(R.string.key_ic_open_sip));
            key.text = r.getString(R.string.key_prev_open_panel);
            key.enabled = true;
        } else {
            // Convert
            key.setLabel(r.getString(R.string.key_ic_convert));
            key.text = r.getString(R.string.key_label_convert);
            key.enabled = true;

        }
        invalidateKey(key);
    }

    /**
     * Modes -95 and -98 get their own tenkey or non-tenkey labels. Any other mode makes the key
     * show a change-mode label chosen by inputState.japanese, with change-mode preview text.
     */
    private void updatePostConvertKey(Resources r, KeyboardInputState inputState) {
        AtokKey key = (AtokKey) getKeyByCode(-84);

        if (null == key) { return; }

        switch (inputState.postConvertMode) {
            case -95:
            	key.setLabel(mode.layoutType == 3 ? r.getString(R.string.key_ic_postconvert_tenkey)
            			: r.getString(R.string.key_ic_postconvert));
                key.text = r.getString(R.string.key_label_after_convert);
                key.enabled = true;

                break;

            case -98:
                key.setLabel(mode.layoutType == 3 ? r.getString(R.string.key_ic_kanaeisu_tenkey)
                		: r.getString(R.string.key_ic_kanaeisu));
                key.text = r.getString(R.string.key_prev_kanaeisu);
                key.enabled = true;

                break;

            default:
                // Next keyboard 
                if (inputState.japanese) key.setLabel(r.getString(R.string.key_moji_je_j));
                else key.setLabel(r.getString(R.string.key_moji_je_e));

                
                key.text = r.getString(R.string.key_prev_change_mode);
                key.enabled = true;

                break;
        }
        invalidateKey(key);
    }

    

    private void initKeys(Context context) {
    	int maxWidth = 0;

		// On the API 35 path the width is the current window bounds from the given context;
		// otherwise it is the display width from the BaseAtok instance's resources.
		if (SystemUtils.isApi35Supported()) {
	    	WindowMetrics windowMetrics = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();

	        maxWidth = windowMetrics.getBounds().width();
		} else {
			DisplayMetrics displayMetrics = BaseAtok.getInstance().getResources().getDisplayMetrics();
	        maxWidth = displayMetrics.widthPixels;
		}

        // Only AtokKey instances are kept; createKeyFromXml makes every key parsed from XML an
        // AtokKey.
        keyList = new ArrayList();

        for (Object key : getKeys()) {
            if (key instanceof AtokKey) keyList.add((AtokKey) key);
        }

        Context resourceContext = context;
        
        // Below the API 35 path, orientation is read from the BaseAtok instance instead of the
        // passed context.
        if (!SystemUtils.isApi35Supported()) {
        	resourceContext =  BaseAtok.getInstance();
    	} 

        // Rescaling happens only when high contrast is allowed, in landscape, with a stored
        // nonzero lastLandscapeWidth that differs from the current width. For an
        // EdgeAlignedKeyboard it also needs the service to be in direct mode.
        if (SystemUtils.isHighContrastAllowed() &&
        		resourceContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	// Rescale key positions to the width stored for landscape
        	if (0 != lastLandscapeWidth && (maxWidth != lastLandscapeWidth)
        			&& (!(this instanceof EdgeAlignedKeyboard) || BaseAtokInputMethodService.getInstance().isDirectMode())) {
    			for (Keyboard.Key key : getKeys()) {
    				if(maxWidth != lastLandscapeWidth) {
    					// Integer math multiplies before dividing. Example: x 540, stored width
    					// 2000, current width 2400 gives 540 * 2000 / 2400 = 450, and a width of
    					// 180 becomes 150; y and height are untouched.
    					key.x = key.x * lastLandscapeWidth / maxWidth;
    					key.width = key.width * lastLandscapeWidth / maxWidth;
    					if (key instanceof ScrollableKey2) {
    						((ScrollableKey2)key).resize(true, 0);
    					}
                    }
    			}
    		}
        }
        // Built after rescaling, so keys are grouped under their current codes[0] in layout order,
        // and getKeyByCode returns the earliest key for a code.
        keysByCode = new SparseArray();

        for (Iterator iter = keyList.iterator(); iter.hasNext();) {
            AtokKey key = (AtokKey) iter.next();
            ArrayList keysForCode = (ArrayList) keysByCode.get(key.codes[0]);

            if (null == keysForCode) {
                keysForCode = new ArrayList();
                keysByCode.put(key.codes[0], keysForCode);
            }

            keysForCode.add(key);
        }

        // Looked up once here; if the layout has no -78 key, every panel method does nothing.
        panelKey = (AtokKey) getKeyByCode(-78);
        // Forces the first updateActionKeys after loading to relabel the action keys.
        lastKeyType = -1;
    }

    /**
     * Returns null when no key had the code at load time; when several keys share a code only the
     * earliest is returned, so use getKeysByCode to reach all of them.
     */
    final AtokKey getKeyByCode(int code) {
        ArrayList keysForCode = (ArrayList) keysByCode.get(code);

        if (null == keysForCode) { return null; }

        // First key registered for the code
        return (AtokKey) keysForCode.get(0);
    }

    /**
     * Returns the stored list itself, or null; anything added to or removed from it changes the
     * index.
     */
    final ArrayList getKeysByCode(int code) {
        return (ArrayList) keysByCode.get(code);
    }

    /**
     * パッド上のキーオブジェクトを取得する
     * @param x パッド上のX座標
     * @param y パッド上のY座標
     * @return  x, yに該当するAtokKeyオブジェクト
     */
    protected AtokKey getKeyAt(int x, int y) {
		// Linear scan in layout order; the first key whose isInside accepts the point wins, and
		// null means no key contains it.
		int size = keyList.size();

        for (int i = 0; i < size; ++i) {
            if (((AtokKey) keyList.get(i)).isInside(x, y)) { 
                return (AtokKey) keyList.get(i);
            }
        }

        return null;
    }

    /**
     * 指定したViewの範囲を再描画する
     * @param left   再描画する矩形の左端位置
     * @param top    再描画する矩形の上端位置
     * @param right  再描画する矩形の右端位置
     * @param bottom 再描画する矩形の下端位置
     */
    final void invalidateRect(int left, int top, int right, int bottom) {
        // Key coordinates are relative to the keyboard content, so the view's left and top padding
        // are added before invalidating.
        int xoffset = keyboardView.getPaddingLeft();
        int yoffset = keyboardView.getPaddingTop();
        keyboardView.invalidate(left + xoffset, top + yoffset, right + xoffset, bottom + yoffset);
    }

    /**
     * 指定したキーの再描画を行う
     * @param key 再描画するキー
     */
    void invalidateKey(Keyboard.Key key) {
        if (null == key) { return; }

        String groupName = null;

    	if (key instanceof AtokKey) {
    		groupName = ((AtokKey) key).groupName;
    	}

        // Without a group only this key's rectangle is redrawn; with a group, every key in keyList
        // with an equal groupName is redrawn, the given key included.
        if (null == groupName) {
	        int xoffset = keyboardView.getPaddingLeft();
	        int yoffset = keyboardView.getPaddingTop();

	        keyboardView.invalidate(key.x + xoffset, key.y + yoffset,
	                                   key.x + key.width  + xoffset,
	                                   key.y + key.height + yoffset);
        } else {
            int size = keyList.size();

            for (int i = 0; i < size; ++i) {
                AtokKey groupedKey = (AtokKey) keyList.get(i);

            	// 同じグループのキーをすべて再描画する
            	if ((null != groupedKey.groupName) && groupName.equals(groupedKey.groupName)) {
                	int xoffset = keyboardView.getPaddingLeft();
                    int yoffset = keyboardView.getPaddingTop();

                    keyboardView.invalidate(groupedKey.x + xoffset, groupedKey.y + yoffset,
	                                           groupedKey.x + groupedKey.width  + xoffset,
	                                           groupedKey.y + groupedKey.height + yoffset);
            	}
            }
        }
    }

    /**
     * Recomputes y and height from originalY and originalHeight, so repeated calls do not
     * compound; x and width stay as they are. Casting truncates: originalY 120 at scale 0.9 gives
     * 108, and originalHeight 55 gives 49.
     */
    void scaleKeys(float scale) {
        for (Iterator iter = keyList.iterator(); iter.hasNext();) {
            AtokKey key = (AtokKey) iter.next();
            key.height = (int) (key.originalHeight * scale);
            key.y = (int) (key.originalY * scale);
        }
    }

    /**
     * Replaces the view used for every invalidate and draw call; it must not be null when those
     * run.
     */
    public final void setKeyboardView(AtokKeyboardView view) {
        keyboardView = view;
    }

    /**
     * Records the width only when high contrast is allowed and in landscape, both as displayWidth
     * and as lastLandscapeWidth, which initKeys of later keyboards rescales to. The parameter
     * shadows the static field, so the assignment names the class.
     */
    void storeLandscapeWidth(int displayWidth, Context context) {
    	if (SystemUtils.isHighContrastAllowed()) {
	    	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	AtokBaseKeyboard.displayWidth = displayWidth;
	        	AtokBaseKeyboard.lastLandscapeWidth = displayWidth;
	        }
    	}
    }

    public final void showMenuPopup() {
    	QuickSettingPanel menuWindow;

    	// Resources, inflater and settings all come from the running service instance, so this
    	// must not be called before that instance exists.
    	BaseAtokInputMethodService imeService = BaseAtokInputMethodService.getInstance();
        Resources resources = imeService.getResources();
        LayoutInflater menuInflater = imeService.getLayoutInflater();

        // Load menu view
        ViewGroup menuView =
          (LinearLayout) menuInflater.inflate(R.layout.popup_menu_atok, null);
    	// The subclass supplies the touch handler that the popup uses.
    	KeyboardTouchHandler keyboardTouchHandler = createPopupMenu(imeService);


        // When the setting panel is enabled, its view is inserted at index 1 of the menu layout;
        // the QuickSettingPanel is built the same way in both branches.
        if (imeService.getInputSettings().isShowSettingPanel()) {
            // add Menu Setting Panel view  
            menuView.addView(menuInflater.inflate(R.layout.popup_menu_setting_panel, null),1); 
            menuWindow = new QuickSettingPanel(menuView, keyboardTouchHandler, R.style.AnimationDefaultPopup);

        }else{
            menuWindow = new QuickSettingPanel(menuView, keyboardTouchHandler, R.style.AnimationDefaultPopup);
        }		

        // The popup is shown before the open count is updated.
        imeService.showPopup(menuWindow, true);

		Context applicationContext = imeService.getApplicationContext();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String key = resources.getString(R.string.pref_atokmenu_open_count);
		// The count starts from 0 when the preference is missing and is written with commit, which
		// writes synchronously on the calling thread.
		int openCount = sharedPref.getInt(key, 0) + 1;
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, openCount);
		editor.commit();

    }

    /**
     * ボタンの見た目のアップデートを行う（拡張用インタフェース）
     * @param r        リソース
     * @param editInfo テキストエディット関する情報
     */
    void updateKeys(Resources r, KeyboardInputState editInfo) {
    	// カスタムテーマ状態チェック
    	if (editInfo.customTheme != lastCustomFlag) {
    		// Arrow and backspace labels depend only on layout and theme, so they are refreshed
    		// only when customTheme changes.
    		updateArrowKeys(r, editInfo);
        	updateBackspaceKey(r, editInfo);
    	}

        // Refreshed on every call because its tenkey label depends on input class and settings.
        updateChangeModeKey(r, editInfo);
		// Must run before lastCustomFlag is updated below, because it compares against the
		// previous theme.
		updateActionKeys(r, editInfo);

    	updatePanelKey(r, editInfo);

    	updateSpaceKey(r, editInfo);

    	// Convert and post-convert keys are touched only when the state reports them;
    	// updateUndoKey is not called from updateKeys.
    	if (editInfo.hasConvertKeys) {
        	updateConvertKey(r, editInfo);
        	updatePostConvertKey(r, editInfo);
    	}
    	// Stored last so the checks above compare against the previous call.
    	lastCustomFlag = editInfo.customTheme;
    }

    protected boolean isCustomMode() {
        return false;
    }

    /**
     * @return true : Display panel
     */
    public boolean isInputPanelVisible() {
    	// Visible when there is no service instance or the service is not in direct mode.
    	BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        return (null == service || false == service.isDirectMode());
    }

    /**
     * パネルキーが有効かどうか
     * @return
     */
    boolean isPanelSelected() {
    	// False without a panel key. updatePanelKey sets enabled to true only in its change-panel
    	// branch, so in the post-convert branch the key keeps its earlier enabled state.
    	return (null != panelKey && panelKey.enabled);
    }

    /**
     * スペースキー表示アップデート用メソッド
     * @param r リソース
     * @param inputState 入力状態
     */
    protected void updateSpaceKey(Resources r, KeyboardInputState inputState) {
        // Every key with code 32 gets the convert label while converting; otherwise it gets the
        // space label with tenkey and custom-theme variants.
        ArrayList spaceKeys = getKeysByCode(32);

        if (null == spaceKeys) { return; }

        for (Iterator iter = spaceKeys.iterator(); iter.hasNext();) {
            AtokKey key = (AtokKey) iter.next();
            
	        if (inputState.converting) {
	            key.iconPreview = null;
	            key.setLabel(mode.layoutType == 3 ? r.getString(R.string.key_ic_convert_tenkey)
	            		: r.getString(R.string.key_ic_convert));
	            key.text = r.getString(R.string.key_label_convert);
	        } else {
	            key.iconPreview = null;
	            key.setLabel(mode.layoutType == 3
	            		? inputState.customTheme ? r.getString(R.string.key_ic_space_tenkey_custom)
	            		: r.getString(R.string.key_ic_space_tenkey)
	            		: inputState.customTheme ? r.getString(R.string.key_ic_space_custom)
	            		: r.getString(R.string.key_ic_space));
	            key.text = r.getString(R.string.key_label_space);
	        }
	        
            invalidateKey(key);
        }

    }

    /**
     * Rewrites codes[0] of the cached panel key, so the code it sends switches between -95 and
     * -78, while keysByCode still lists it under -78.
     */
    protected void updatePanelKey(Resources r, KeyboardInputState inputState) {
        AtokKey key = panelKey;

        if (null == key) {
            return;
        }

        key.style = KeyCategory.SPECIAL;

        BaseAtokInputMethodService inputService = BaseAtokInputMethodService.getInstance();
        // A null service counts as no keyboard type set.
        boolean isPresetKeyboardSendEditorAction = (inputService != null &&
        		inputService.isKeyboardTypeSet());

        // Post-convert is offered only when the state allows it and the service does not report a
        // set keyboard type.
        boolean usesEnterText =
            (inputState.canPostConvert && !isPresetKeyboardSendEditorAction);
        if (usesEnterText) {
            key.codes[0] = -95;

            key.iconPreview = null;
            key.setLabel(mode.layoutType == 3 ? r.getString(R.string.key_ic_postconvert_tenkey)
            		: r.getString(R.string.key_ic_postconvert));
            key.text = r.getString(R.string.key_label_after_convert);
        } else {
            key.codes[0] = -78;

            key.iconPreview = null;
            key.setLabel(mode.layoutType == 3 ? r.getString(R.string.key_ic_change_sip_tenkey)
            		: r.getString(R.string.key_ic_change_sip));
            key.text = r.getString(R.string.key_prev_change_panel);
            key.enabled = true;
        }

		invalidateKey(key);
    }

    /**
     * Three states: canUndo gives the undo label and preview; otherwise canRevert gives the revert
     * label; otherwise the key keeps the undo label, gets null preview text and is disabled.
     * canUndo wins when both flags are true.
     */
    protected void updateUndoKey(Resources r, KeyboardInputState inputState) {
        AtokKey key = (AtokKey) getKeyByCode(-19);

        if (null == key) {
            return;
        }
    	key.iconPreview = null;
        if (inputState.canUndo) {
        	key.setLabel(mode.layoutType == 3
        			? inputState.customTheme ? r.getString(R.string.key_ic_undo_tenkey_custom)
        			: r.getString(R.string.key_ic_undo_tenkey)
        			: inputState.customTheme ? r.getString(R.string.key_ic_undo_custom)
        			: r.getString(R.string.key_ic_undo));
            key.text = r.getString(R.string.key_prev_undo);
            key.enabled = true;
        } else if (inputState.canRevert) {
        	key.setLabel(mode.layoutType == 3
        			? inputState.customTheme ? r.getString(R.string.key_ic_revert_tenkey_custom)
        			: r.getString(R.string.key_ic_revert_tenkey)
        			: inputState.customTheme ? r.getString(R.string.key_ic_revert_custom)
        			: r.getString(R.string.key_ic_revert));
            key.text = r.getString(R.string.key_prev_revert);
            key.enabled = true;
        } else {
        	key.setLabel(mode.layoutType == 3
        			? inputState.customTheme ? r.getString(R.string.key_ic_undo_tenkey_custom)
        			: r.getString(R.string.key_ic_undo_tenkey)
        			: inputState.customTheme ? r.getString(R.string.key_ic_undo_custom)
        			: r.getString(R.string.key_ic_undo));
            key.text = null;
            key.enabled = false;
        }

        invalidateKey(key);
    }

    /**
     * 再描画処理
     * @param canvas Canvas
     * @param drawKeyIcons true の場合は背景も描画する
     */
    void drawKeys(Canvas canvas, boolean drawKeyIcons) {
    	// The background is drawn only when drawKeyIcons is true; then the keys are painted with
    	// the shared highlighted flag.
    	KeyboardDrawer painter = keyboardView.getPainter();

    	if (drawKeyIcons) {
    		painter.drawBackground(canvas);
    	}

        // Passes every key from super.getKeys(), not only the keyList entries.
        painter.drawKeys(canvas, (List) super.getKeys(), highlighted, null);
    }

    /**
     * Default adds no height; subclasses may return more for a given display width.
     */
    public int getExtraHeight(int displayWidth) { return 0; }

    /******************************************
     **             KeyHandler               **
     ******************************************/

    /**
     * 物理キーボード押下時の処理
     */
    @Override
    public boolean handleKey(int keyCode, KeyEvent event, boolean capsLock) { return false; }

    /**
     * Called by the Keyboard parser for each key in the XML, so every parsed key is an AtokKey.
     */
    @Override
    protected Key createKeyFromXml(Resources r, Row parent, int x, int y,
            XmlResourceParser parser) {
        return new AtokKey(r, parent, x, y, parser);
    }

    @Override
    protected Row createRowFromXml(Resources res, XmlResourceParser parser) {
        // Runs during the superclass constructor. The row height is scaled by the static scale and
        // rounded to nearest: 54 at 1.1 gives 59.4 + 0.5, which truncates to 59, and 55 gives 61.
        Row row = super.createRowFromXml(res, parser);
        LogHelper.logDebugTagged(this, "createRowFromXml : " + row.defaultWidth);
        row.defaultHeight = (int) (row.defaultHeight * scale + 0.5f);
        return row;
    }

    /**
     * Builds the touch handler for the popup opened by showMenuPopup.
     */
    abstract KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService imeService);

    /**
     * @return true : 分割レイアウトが有効
     */
    public boolean isSplitMode() { return false; }

    public boolean isFloating() { return false; }

    public boolean hasExtraKeys() {
    	return false;
    }

    @Override
    public final void onPressed() {
    	// Highlights the whole keyboard and redraws the full view, not a single key.
    	highlighted = true;
    	keyboardView.invalidate();
    }

    @Override
    public final void onReleased() {
    	// Clears the whole-keyboard highlight and redraws the full view.
    	highlighted = false;
    	keyboardView.invalidate();
    }

    /**
     * 押下表示をきりかえる
     */
	void setSpecialKeysPressed(boolean flag) {
		// Marks the first keys with codes -30 and -31 as pressed or released and redraws each; a
		// missing key is skipped.
		final Keyboard.Key specialKey1  = getKeyByCode(-30);
		final Keyboard.Key specialKey2  = getKeyByCode(-31);
		if (specialKey1 != null) { specialKey1.pressed = flag; invalidateKey(specialKey1); }
		if (specialKey2 != null) { specialKey2.pressed = flag; invalidateKey(specialKey2); }
    }

    /**
     * Empty hook; subclasses may override it along with onDetached.
     */
    public void onAttached() {
    }

    public void onDetached() {
    }

    /**
     * Resets pressed on every key in keyList without invalidating, so the change shows at the next
     * redraw.
     */
    public void clearPressed() {
    	Iterator<AtokKey> iter = keyList.iterator();
    	while (iter.hasNext()) {
    		AtokKey key = iter.next();
    		key.pressed = false;
    	}
    }
}
