package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public final class TenKeyKeyboard extends SplittableKeyboard {
	private final int adjusterHeight;
	private KeyboardTouchHandler inputMode;

	private final int keyboardMode;
	private final boolean repeatEnabled;
	private CharSequence cancelLabel;

	public TenKeyKeyboard(Context context, KeyboardType mode, AtokKeyboardView view,
			KeyboardSettings settings) {
		super(context, mode, view, settings);
		this.cancelLabel = null;

		switch (mode.getLayoutResId()) {
		case R.xml.kbd_10key_alphabet_flick:
		case R.xml.kbd_10key_alphabet_satellite:
		case R.xml.kbd_10key_alphabet:
		case R.xml.kbd_10key_alphabet_bell:
		case R.xml.kbd_10key_hiragana_flick:
		case R.xml.kbd_10key_hiragana_satellite:
		case R.xml.kbd_10key_hiragana:
		case R.xml.kbd_10key_hiragana_bell:
		case R.xml.kbd_10key_number:
			this.splitEnabled = false;
			this.oneHandedEnabled = true;
			break;
		default:
			this.splitEnabled = true;
			this.oneHandedEnabled = false;
			break;
		}

		for (final Key key : getKeys()) {
			final AtokKey atokKey = (AtokKey) key;
			atokKey.popupType = 1;

			final int keyCode = atokKey.getCode();
			if (keyCode == -100) {
				atokKey.enabled = false;
				atokKey.pressable = false;
				continue;
			}

			if (keyCode < 32 && keyCode != 10 && keyCode != -52 && keyCode != -19) {
				continue;
			}
			atokKey.inputKey = true;
		}

		this.keyboardMode = settings.getTenkeyInput();
		this.repeatEnabled = (this.keyboardMode == 0 && settings.isMultitapRepeat());
		if (this.repeatEnabled) {
			for (final Key key : getKeys()) {
				final int keyCode = key.codes[0];
				if (keyCode <= 32 && keyCode != -52) {
					if (keyCode != -19) {
						continue;
					}
					key.repeatable = true;
				} else {
					if (key.popupCharacters == null) {
						continue;
					}
					key.repeatable = true;
				}
			}
		}
		if (settings.isCharDelete()) {
			final AtokKey key = getKeyByCode(-5);
			if (key != null) {
				final Resources res = BaseAtokInputMethodService.getInstance().getResources();
				key.iconPreview = null;
				key.setLabel(res.getString(R.string.key_ic_clear_tenkey));
				key.text = res.getString(R.string.key_prev_clr);
				key.codes[0] = -13;
			}
		}
		final Key cancelKey = getKeyByCode(-52);
		if (cancelKey != null) {
			this.cancelLabel = cancelKey.label;
		}

		this.adjusterHeight = context.getResources().getDimensionPixelSize(R.dimen.sip_adjuster_height);
	}

	private static void setSpecialKey(final AtokKey atokKey, final int n, final String label) {
		if (atokKey == null) {
			return;
		}
		atokKey.setLabel(label);
		atokKey.icon = null;
		atokKey.text = null;
		atokKey.flickCodes = null;
		atokKey.flickLabels = null;
		atokKey.popupCharacters = null;
		atokKey.codes[0] = n;
		atokKey.repeatable = false;
		atokKey.enabled = (label!=null);
		atokKey.style = KeyCategory.NORMAL;
	}

	private void setLeftArrowKey(final Resources resources, final AtokKey atokKey, final boolean b) {
		if (atokKey == null) {
			return;
		}
		atokKey.setLabel(b ? resources.getString(R.string.key_ic_left_arrow_tenkey_custom)
				: resources.getString(R.string.key_ic_left_arrow_tenkey));
		atokKey.text = resources.getString(R.string.key_prev_left);
		atokKey.flickCodes = null;
		atokKey.flickLabels = null;
		atokKey.popupCharacters = null;
		atokKey.codes[0] = -17;
		atokKey.repeatable = true;
		atokKey.enabled = true;
		atokKey.style = KeyCategory.SPECIAL;
	}

	private void markSpecialKey(final AtokKey atokKey) {
		if (atokKey == null) {
			return;
		}
		atokKey.style = KeyCategory.SPECIAL;
	}

	private char getSymbolForCode(final int n) {
		final KeyboardSettings inputSettings;
		final int m;
		final String symbolTable;
		inputSettings = BaseAtokInputMethodService.getInstance().getInputSettings();
		m = inputSettings.getRightFlickCode(n);
		if (m != -1) {
			symbolTable = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
			return symbolTable.charAt(m);
		}
		switch (n) {
		case 46:
			return ':';
		case 97:
			return '#';
		case 100:
			return '_';
		case 103:
			return '%';
		case 106:
			return '&';
		case 109:
			return '=';
		case 116:
			return '~';
		default:
			return '\u0000';
		}
	}

	static final int getMarginStringId(final int n, final int n2) {
		if (n == 1) {
			if (n2 == 0) {
				final int x = BaseAtokInputMethodService.getInstance().getInputSettings()
						.getTenkeyLayoutPort();
				if (x == 1) {
					return R.string.pref_tenkey_kbd_separation_indicator_port;
				}
				if (x == 2) {
					return R.string.pref_tenkey_dual_kbd_separation_indicator_port;
				}
			} else {
				if (n2 == 1) {
					return R.string.pref_tenkey_kbd_left_margin;
				}
				if (n2 == 2) {
					return R.string.pref_tenkey_kbd_right_margin;
				}
			}
		}
		if (n2 == 0) {
			final int x = BaseAtokInputMethodService.getInstance().getInputSettings()
					.getTenkeyLayoutLand();
			if (x == 1) {
				return R.string.pref_tenkey_kbd_separation_indicator_land;
			}
			if (x == 2) {
				return R.string.pref_tenkey_dual_kbd_separation_indicator_land;
			}
		} else {
			if (n2 == 1) {
				return R.string.pref_tenkey_kbd_left_margin_land;
			}
			if (n2 == 2) {
				return R.string.pref_tenkey_kbd_right_margin_land;
			}
		}
		return 0;
	}

	static boolean isSymbolInputMode(final int n) {
		final int now = n & 0xF;
		return (now == 1 || now == 3) && !BaseAtokInputMethodService.getInstance().isInputTypeRestricted();
	}

	private void setKanaLabels(final AtokKey atokKey) {
		final KeyboardSettings inputSettings = BaseAtokInputMethodService.getInstance().getInputSettings();
		final int tenkeyInput = inputSettings.getTenkeyInput();
		if (tenkeyInput == 2) {
			final StringBuilder sb = new StringBuilder();
			sb.append(atokKey.flickLabels[0]);
			final String[] tuvLabels = inputSettings.getTuvLabels();
			for (int i = 1; i < 5; ++i) {
				sb.append(tuvLabels[i]);
			}
			atokKey.setFlickLabels(sb);
			return;
		}
		if (tenkeyInput == 1) {
			final StringBuilder sb2 = new StringBuilder();
			for (final CharSequence charSequence : atokKey.flickLabels) {
				if (charSequence == null) {
					sb2.append(" ");
				} else {
					sb2.append(charSequence);
				}
			}
			final String[] tuvLabels2 = inputSettings.getTuvLabels();
			for (int j = 1; j < 5; ++j) {
				final String s = tuvLabels2[j];
				sb2.replace(j, j + 1, s);
				if ("u".equals(s)) {
					sb2.replace(j + 5, j + 6, "U");
				} else if ("v".equals(s)) {
					sb2.replace(j + 5, j + 6, "V");
				} else if ("8".equals(s)) {
					sb2.replace(j + 5, j + 6, "8");
				} else {
					sb2.replace(j + 5, j + 6, " ");
				}
			}
			atokKey.setFlickLabels(sb2);
		}
	}

	private void setFlickLabels(final AtokKey atokKey) {
		final KeyboardSettings inputSettings = BaseAtokInputMethodService.getInstance().getInputSettings();
		final int tenkeyInput = inputSettings.getTenkeyInput();
		if (tenkeyInput == 2) {
			final StringBuilder sb = new StringBuilder();
			sb.append(atokKey.popupCharacters);
			sb.replace(1, 3, "");
			int[] array = new int[8];
			final String[] yaLabels = inputSettings.getYaLabels();
            int j=0;
			for (int i = 1; i < 5; ++i) {
				final String s = yaLabels[i];
				if (!" ".equals(s)) {
					sb.insert(++j, s);
					array[j] = "\u3086".equals(s) || "\u3088".equals(s) ? 0 : 1;
				}
			}
			if (j != 4) {
				final int[] array2 = new int[8 - (4 - j)];
				System.arraycopy(array, 0, array2, 0, array2.length);
				array = array2;
			}
			atokKey.popupCharacters = sb.toString();
			atokKey.toggleGroups = array;
			final StringBuilder sb2 = new StringBuilder();
			sb2.append(atokKey.flickLabels[0]);
			for (int i = 1; i < 5; ++i) {
				sb2.append(yaLabels[i]);
			}
			atokKey.setFlickLabels(sb2);
			return;
		}
		if (tenkeyInput == 1) {
			final StringBuilder sb3 = new StringBuilder();
			final CharSequence[] array4 = atokKey.flickLabels;
			final int[] toggleGroups = atokKey.toggleGroups;
			for (final CharSequence charSequence : array4) {
				if (charSequence == null) {
					sb3.append(" ");
				} else {
					sb3.append(charSequence);
				}
			}
			final StringBuilder sb4 = new StringBuilder();
			for (final CharSequence charSequence2 : atokKey.flickSubLabels) {
				if (charSequence2 == null) {
					sb4.append(" ");
				} else {
					sb4.append(charSequence2);
				}
			}
			final String[] yaLabels2 = inputSettings.getYaLabels();
			for (int k = 1; k < 5; ++k) {
				final String s2 = yaLabels2[k];
				sb3.replace(k, k + 1, s2);
				if ("\u3086".equals(s2)) {
					toggleGroups[k] = 1;
					toggleGroups[k + 15] = 2;
					sb3.replace(k + 15, k + 16, "\u3085");
					sb4.replace(k, k + 1, "U");
				} else if ("\u3088".equals(s2)) {
					toggleGroups[k] = 1;
					toggleGroups[k + 15] = 2;
					sb3.replace(k + 15, k + 16, "\u3087");
					sb4.replace(k, k + 1, "V");
				} else {
					toggleGroups[k] = 0;
					toggleGroups[k + 15] = 0;
					if ("\u300c".equals(s2)) {
						sb3.replace(k + 15, k + 15 + 1, "\uff08");
					} else if ("\u300d".equals(s2)) {
						sb3.replace(k + 15, k + 15 + 1, "\uff09");
					} else if ("\u2026".equals(s2)) {
						sb3.replace(k + 15, k + 15 + 1, "\u30fb");
					} else {
						sb3.replace(k + 15, k + 15 + 1, " ");
					}
					sb4.replace(k, k + 1, " ");
				}
			}
			atokKey.setFlickLabels(sb3);
			atokKey.setFlickSubLabels(sb4);
		}
	}

	private static void setSymbolLabels(final boolean b, final AtokKey... array) {
		final int length = array.length;
		int i = 0;
		if (b) {
			while (i < length) {
				final AtokKey atokKey = array[i];
				switch (atokKey == null ? 0 : atokKey.getCode()) {
				case 42:
					atokKey.setSymbolLabel("+ - /");
					break;
				case 48:
					atokKey.setSymbolLabel("( = ,");
					break;
				case 35:
					atokKey.setSymbolLabel(") : .");
					break;
				}
				++i;
			}
		} else {
			while (i < length) {
				final AtokKey atokKey2 = array[i];
				if (atokKey2 != null) {
					atokKey2.setSymbolLabel(" ");
				}
				++i;
			}
		}
	}

	private void setFunctionKeys(final Resources resources, final KeyboardInputState keyboardInputState) {
		final AtokKey keyByCode = this.getKeyByCode(42);
		final AtokKey keyByCode2 = this.getKeyByCode(48);
		final AtokKey keyByCode3 = this.getKeyByCode(35);
		final AtokKey keyByCode4 = this.getKeyByCode(-19);
		final AtokKey keyByCode5 = this.getKeyByCode(-17);
		final AtokKey keyByCode6 = this.getKeyByCode(-97);
		final AtokKey keyByCode7 = this.getKeyByCode(-78);
		final int k = keyboardInputState.inputType;
		setSpecialKey(keyByCode, 42, "*");
		setSpecialKey(keyByCode3, 35, "#");
		this.markSpecialKey(keyByCode4);
		this.setLeftArrowKey(resources, keyByCode5, keyboardInputState.customArrow);
		switch (k & 0xF) {
		case 3:
			setSpecialKey(keyByCode4, 44, " Pause ");
			setSpecialKey(keyByCode5, 59, "   Wait   ");
			setSpecialKey(keyByCode6, 43, "+");
			setSpecialKey(keyByCode7, 45, "-");
			break;
		case 2:
			if ((k & 0x1000) != 0x0) {
				setSpecialKey(keyByCode, 45, "-");
			} else {
				setSpecialKey(keyByCode, 0, null);
			}
			if ((k & 0x2000) != 0x0) {
				setSpecialKey(keyByCode3, 46, ".");
			} else {
				setSpecialKey(keyByCode3, 0, null);
			}
			break;
		case 4:
			switch (k & 0xFF0) {
			case 32:
				setSpecialKey(keyByCode, 58, ":");
				setSpecialKey(keyByCode3, 0, null);
				break;
			case 16:
				setSpecialKey(keyByCode, 47, "/");
				setSpecialKey(keyByCode3, 46, ".");
				setSpecialKey(keyByCode7, 45, "-");
				break;
			default:
				setSpecialKey(keyByCode, 47, "/");
				setSpecialKey(keyByCode3, 45, "-");
				setSpecialKey(keyByCode7, 58, ":");
				break;
			}
			break;
		}
		setSymbolLabels(isSymbolInputMode(k), keyByCode, keyByCode2, keyByCode3);
		this.invalidateKey(keyByCode);
		this.invalidateKey(keyByCode2);
		this.invalidateKey(keyByCode3);
		this.invalidateKey(keyByCode4);
		this.invalidateKey(keyByCode5);
		this.invalidateKey(keyByCode6);
		this.invalidateKey(keyByCode7);
	}

	@Override
    void updateKeys(final Resources resources, final KeyboardInputState keyboardInputState) {
		boolean b = true;
		this.applyKeyEnabled(b);
		super.updateUndoKey(resources, keyboardInputState);
		super.updateKeys(resources, keyboardInputState);
		final AtokKey keyByCode = this.getKeyByCode(-52);
		if (keyByCode != null) {
			if (keyboardInputState.mode == AtokEngine.ConversionState.BEFORE_INPUT || keyboardInputState.forceBracketLabel) {
				keyByCode.setLabel("( )");
			} else {
				keyByCode.setLabel(this.cancelLabel);
			}
		}
		final BaseAtokInputMethodService instance = BaseAtokInputMethodService.getInstance();
		if (instance == null || !instance.isInputTypeRestricted()) {
			b = false;
		}
		if ((this.mode.layoutKind == 4 || b) && (instance == null || !instance.isFunctionKeyLocked())) {
			this.setFunctionKeys(resources, keyboardInputState);
		}
		if (b) {
			final int now = keyboardInputState.inputType & 0xF;
			if (now != 4 && now != 2 && now != 3) {
				return;
			}
			this.applyKeyEnabled(false);
		}
	}

	@Override
    protected void updatePanelKey(final Resources resources, final KeyboardInputState keyboardInputState) {
		if (this.panelKey == null) {
			return;
		}
		final BaseAtokInputMethodService svc = BaseAtokInputMethodService.getInstance();
		final boolean b;
		if (svc != null) {
			b = svc.isKanaEisuDisabled();
		} else {
			b = false;
		}
		if (keyboardInputState.kanaEisuSwitch && !(this.inputMode instanceof DigitPopupKeyboard) && !b) {
            if (this.panelKey.getCode() != -98) {
                this.panelKey.codes[0] = -98;
                this.panelKey.iconPreview = null;
                this.panelKey.setLabel(resources.getString(R.string.key_ic_kanaeisu_tenkey));
                this.panelKey.text = resources.getString(R.string.menu_eisukana);
                this.invalidateKey(this.panelKey);
            }
			return;
		}
		super.updatePanelKey(resources, keyboardInputState);
	}

	@Override
	protected String getPrefKey(final Resources resources, final int n, final int n2) {
		final int marginStringId = getMarginStringId(n, n2);
		if (marginStringId == 0) {
			return null;
		}
		return resources.getString(marginStringId);
	}

	@Override
    protected boolean canShrinkKey(final AtokKey atokKey, final int n) {
		if (atokKey.getCode() == -30 || atokKey.getCode() == -31 || atokKey.getCode() == 10) {
			final AtokKey keyByCode = this.getKeyByCode(-30);
			final AtokKey keyByCode2 = this.getKeyByCode(-31);
			if (keyByCode != null && keyByCode2 != null && n > 0 && keyByCode.x + 2 * this.adjusterHeight + n * 4 > keyByCode2.x - n * 4) {
				return false;
			}
			final Context instance = BaseAtokInputMethodService.getInstance();
			AtokKey atokKey2;
			if ((atokKey2 = (AtokKey) this.getKeyByCode(-93)) == null) {
				atokKey2 = (AtokKey) this.getKeyByCode(-30);
			}
			final int width = instance.getResources().getDisplayMetrics().widthPixels;
			final int height = instance.getResources().getDisplayMetrics().heightPixels;
			float n2;
			if (width > height) {
				n2 = (float) height / width;
			} else {
				n2 = 1.0f;
			}
			if (n < 0 && atokKey.width + n < n2 * atokKey2.width) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected Key createKeyFromXml(final Resources resources, final Row row, final int n, final int n2, final XmlResourceParser xmlResourceParser) {
		final AtokKey atokKey = new AtokKey(resources, row, n, n2, xmlResourceParser);
		if (atokKey.getCode() == 12420) {
			this.setFlickLabels(atokKey);
		} else if (atokKey.getCode() == 116) {
			this.setKanaLabels(atokKey);
		}
		if (atokKey.customRightFlick) {
			final int code = atokKey.getCode();
			final char symbolForCode;
			if ((symbolForCode = this.getSymbolForCode(code)) != '\0') {
				final StringBuilder sb = new StringBuilder();
				sb.append(atokKey.popupCharacters);
				int symLabelIndex = 6;
                if (code == 46) {
                    symLabelIndex = 3;
                }
                sb.insert(symLabelIndex, Character.valueOf(symbolForCode));
				atokKey.popupCharacters = sb;
				atokKey.customSymbol = new String(new char[] { symbolForCode });
				final StringBuilder sb2 = new StringBuilder();
                CharSequence label = null;
				for (int i = 0; i < 3; ++i) {
					label = atokKey.flickLabels[i];
					if (label == null) {
						label = " ";
					}
					sb2.append(label);
				}
                sb2.append(atokKey.customSymbol);
                CharSequence flickLabel = atokKey.flickLabels[4];
                if (flickLabel == null) {
                    flickLabel = " ";
                }
                sb2.append(flickLabel);
				atokKey.setFlickLabels(sb2);
			}
		}
		return atokKey;
	}

	void applyKeyEnabled(final boolean b) {
		final int n = BaseAtokInputMethodService.getInstance().isCloudSuggestion() ? -1 : 1;
        List<Key> keys = this.getKeys();
        int keyCount = keys.size();
        for (short i=0; i<keyCount; i++) {
            final AtokKey atokKey = (AtokKey) this.getKeys().get(i);
            if (atokKey != null && atokKey.movingDirection == n && (atokKey.edgeFlags & 1) == 0 && (atokKey.edgeFlags & 2) == 0) {
                final int code = atokKey.getCode();
                if (code != 32 && code != 10) {
                    if (code >= 65290 && code <= 65305) {
                        atokKey.enabled = b;
                    } else if (code > 0 || code == -52) {
                        atokKey.enabled = b;
                    }
                }
            }
        }
	}

	@Override
	KeyboardTouchHandler createPopupMenu(final BaseAtokInputMethodService atokInputMethodService) {
		if (this.inputMode == null) {
			switch (this.keyboardMode) {
			case 0:
				this.inputMode = new ShiftAwareKeyboard(atokInputMethodService, this);
				break;
			case 1:
				this.inputMode = new KeyPopupController(atokInputMethodService, this);
				break;
			case 2:
				this.inputMode = new KeyPopupPanel(atokInputMethodService, this, this.keyboardMode == 2);
				break;
			case 3:
				this.inputMode = new DigitPopupKeyboard(atokInputMethodService, this);
				break;
			default:
				this.inputMode = new ShiftAwareKeyboard(atokInputMethodService, this);
				break;
			}
		}
		return this.inputMode;
	}

	@Override
    protected AtokKey getKeyAt(int x, int y) {
        int keyCount = this.keyList.size();

        AtokKey key;
        int dh = 0;
        int dw;

        int n;
        for (short i = 0; i < keyCount; i++) {
            if (!(key = (AtokKey) this.keyList.get(i)).pressed) {
                continue;
            }

            if (!key.repeatable || key.getCode() == 32) {
                // widen the pressed key's hit area by 20% of its size on each side
                dw = (int) (key.width * 0.2f);
                if (key.getCode() != 32) {
                    dh = (int) (key.height * 0.2f);
                }

                n = key.x - dw;
                final int n2 = key.y - dh;
                final int n3 = n + key.width + dw * 2;
                final int n4 = n2 + key.height + dh * 2;
                if (n <= x && x < n3 && n2 <= y && y < n4) {
                    return key;
                }
            }
            break;
        }
        return super.getKeyAt(x, y);
	}

	@Override
    protected boolean isCustomMode() {
		if (this.keyboardView.isPreviewSuppressed()) {
			return false;
		}
		final KeyboardTouchHandler inputMode = this.inputMode;
		return inputMode instanceof TenKeyPopupController
				&& ((TenKeyPopupController) inputMode).isIdle();
	}

	@Override
	public boolean isInputPanelVisible() {
		return false;
	}

	@Override
	public void onDetached() {
		if (this.inputMode != null && this.inputMode instanceof DigitPopupKeyboard) {
			((DigitPopupKeyboard) this.inputMode).restoreKeys();
		}
		super.onDetached();
	}
}
