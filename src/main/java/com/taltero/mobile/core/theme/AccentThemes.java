/*
 * Defines five bright keyboard colour themes that share white key text and white surfaces. Each
 * theme constructor first assigns its own eight base colours and then calls applyDefaults.
 * applyDefaults fills every remaining colour field from those bases, so popup, candidate and hint
 * colours always follow the theme's key and accent colours. The call must come last: a base colour
 * assigned after it would leave the derived fields holding the earlier value.
 */
package com.taltero.mobile.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;

abstract class AccentThemes {

  static final class PinkTheme extends ThemeColors {
    public PinkTheme() {
      super();

      // keyHighlight and panelBackground are lighter than keyBackground, while
      // keyPressedBackground and accentColor step darker; for Pink the red channel runs 220, 215,
      // 208, 201, 192.
      keyBackground = Color.rgb(208, 84, 155);
      keyHighlight = Color.rgb(220, 127, 181);
      panelBackground = Color.rgb(215, 109, 171);

      keyPressedBackground = Color.rgb(201, 62, 142);
      accentColor = Color.rgb(192, 38, 128);
      // applyDefaults keeps this pale tint and copies it into popupHighlight.
      highlightColor = Color.rgb(255, 227, 245);

      // Both borders are darker than keyBackground, here 166 and 133 against 208 in red.
      borderLight = Color.rgb(166, 67, 124);
      borderDark = Color.rgb(133, 54, 99);

      applyDefaults(this);
    }
  }

  static final class AmberTheme extends ThemeColors {
    public AmberTheme() {
      super();

      keyBackground = Color.rgb(242, 182, 0);
      keyHighlight = Color.rgb(245, 200, 64);
      panelBackground = Color.rgb(244, 193, 38);

      keyPressedBackground = Color.rgb(222, 152, 3);
      accentColor = Color.rgb(203, 122, 6);
      highlightColor = Color.rgb(242, 241, 218);

      borderLight = Color.rgb(194, 146, 0);
      borderDark = Color.rgb(155, 117, 0);

      applyDefaults(this);
    }
  }

  static final class GreenTheme extends ThemeColors {
    public GreenTheme() {
      super();

      keyBackground = Color.rgb(24, 172, 109);
      keyHighlight = Color.rgb(82, 193, 146);
      panelBackground = Color.rgb(58, 184, 131);

      keyPressedBackground = Color.rgb(12, 160, 93);
      accentColor = Color.rgb(0, 148, 78);
      highlightColor = Color.rgb(222, 249, 232);

      borderLight = Color.rgb(19, 138, 87);
      borderDark = Color.rgb(15, 110, 70);

      applyDefaults(this);
    }
  }

  static final class BlueTheme extends ThemeColors {
    public BlueTheme() {
      super();

      keyBackground = Color.rgb(84, 123, 192);
      keyHighlight = Color.rgb(127, 156, 208);
      panelBackground = Color.rgb(109, 143, 201);

      keyPressedBackground = Color.rgb(66, 106, 183);
      accentColor = Color.rgb(48, 95, 174);
      highlightColor = Color.rgb(227, 238, 255);

      borderLight = Color.rgb(67, 98, 154);
      borderDark = Color.rgb(54, 78, 123);

      applyDefaults(this);
    }
  }

  static final class RedTheme extends ThemeColors {
    public RedTheme() {
      super();


      keyBackground = Color.rgb(213, 74, 91);
      keyHighlight = Color.rgb(224, 120, 133);
      panelBackground = Color.rgb(220, 102, 116);

      keyPressedBackground = Color.rgb(207, 53, 72);
      accentColor = Color.rgb(202, 33, 54);
      highlightColor = Color.rgb(255, 227, 227);

      borderLight = Color.rgb(170, 59, 73);
      borderDark = Color.rgb(136, 47, 58);

      applyDefaults(this);
    }
  }

  static void applyDefaults(ThemeColors theme) {
    theme.textColor = theme.iconColor = Color.rgb(255, 255, 255); //header text & key text
    theme.strokeColor = theme.iconColor;
    // Packed ARGB ints written in decimal; rippleColor is also reused below as the mask for the
    // disabled text colour.
    theme.rippleColor = 1308622847;
    theme.rippleActiveColor = -1275068417;

    int accent = Color.rgb(255, 255, 255);
    theme.surfaceColor = accent;
    theme.surfaceAltColor = accent;
    theme.keyFillColor = accent;

    // The first matching spec wins. Disabled text is rippleColor & textColor, which with opaque
    // white textColor equals rippleColor itself. Pressed text is white, and any unselected state
    // gets textColor.
    theme.textColors = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
      new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_selected}},
        new int[]{theme.rippleColor & theme.textColor, accent, theme.textColor});

    // Uses keyHighlight's RGB at alpha 77; Pink gives argb(77, 220, 127, 181).
    theme.shadowColor = Color.argb(77, Color.red(theme.keyHighlight), Color.green(theme.keyHighlight), Color.blue(theme.keyHighlight));
    theme.iconTint = theme.textColor; // key text
    theme.outlineColor = Color.rgb(0, 0, 0);
    theme.popupBackground = theme.keyBackground;
    theme.popupTextColor = theme.accentColor;
    theme.popupFill = theme.surfaceColor;
    theme.popupHighlight = theme.highlightColor;
    theme.popupBorder = theme.keyBackground;

    theme.dividerColor = theme.panelBackground;
    theme.candidateBackground = theme.keyBackground;
    theme.candidateText = theme.accentColor;
    theme.candidateBorder = theme.keyBackground;
    theme.hintColor = theme.keyHighlight;
    theme.hintBackground = theme.keyBackground;
    theme.dimColorAlt = Color.argb(77, 255, 255, 255);
    theme.emojiBackground = theme.keyHighlight;
    theme.selectedText = theme.pressedText = theme.accentColor;
    theme.dimColor = Color.argb(13, 0, 0, 0);
    theme.linkColor = theme.accentColor;
    theme.secondaryBackground = theme.keyHighlight;
    theme.accentText = theme.accentColor;

    // A fixed dark grey that is the same for every theme in this family.
    theme.separatorColor = Color.rgb(63, 63, 63);

    // A two-stop gradient from the key colour to the darker accent.
    theme.gradientColors = new int[]{theme.keyBackground, theme.accentColor};
  }
}
