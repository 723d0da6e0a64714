/*
 * Defines six dark keyboard colour themes with white key text. Each constructor sets its base key,
 * panel, pressed, border, surface and accent colours, then calls the shared applyDefaults, which
 * derives the remaining fields from them. MonochromeTheme goes through applyMonochromeColors and
 * then overwrites two popup colours. applyDefaults reads surfaceColor as the pressed-text and
 * key-fill colour and replaces highlightColor with white. So surfaceColor must be set before the
 * call, and any highlightColor set earlier is lost.
 */
package com.taltero.mobile.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;

abstract class NeutralThemes {

  static final class MonochromeTheme extends ThemeColors {
    public MonochromeTheme() {
      super();

      applyMonochromeColors(this);

      // These run after the shared defaults, which had given popupTextColor the light accent (229,
      // 229, 229) and popupFill the black surface. They flip the popup to dark text on white.
      popupTextColor = Color.rgb(49, 49, 49); // key pressed normal neutral

      popupFill = Color.rgb(255, 255, 255); // key pressed normal neutral text
    }

    /**
     * Only this theme in the file overrides isDark; the others keep the inherited result.
     */
    @Override
    public boolean isDark() {
      return true;
    }

    /**
     * Static, so it can colour any ThemeColors instance. It sets only base colours, with a black
     * surfaceColor, so pressed text and key fill come out black; applyDefaults fills the rest.
     */
    static void applyMonochromeColors(ThemeColors theme) {
      theme.keyBackground = Color.rgb(67, 67, 67);// header &state active
      theme.keyHighlight = Color.rgb(33, 33, 33);// main background & key pressed normal
      theme.panelBackground = Color.rgb(47, 47, 47);// palette & key pressed accent

      theme.keyPressedBackground = Color.rgb(107, 107, 107); //accent
      theme.surfaceColor = Color.rgb(0, 0, 0); // accent text
      theme.accentColor = Color.rgb(229, 229, 229); // key pressed accent text
      theme.borderLight = Color.rgb(54, 54, 54); //key normal
      theme.borderDark = Color.rgb(43, 43, 43); //key normal accent

      NeutralThemes.applyDefaults(theme);
    }
  }

  static final class ForestTheme extends ThemeColors {
    public ForestTheme() {
      super();

      keyBackground = Color.rgb(61, 68, 60);
      keyHighlight = Color.rgb(30, 34, 30);
      panelBackground = Color.rgb(43, 47, 42);

      keyPressedBackground = Color.rgb(33, 134, 91);

      surfaceColor = Color.rgb(255, 255, 255);
      accentColor = Color.rgb(23, 164, 106);

      borderLight = Color.rgb(49, 54, 48);
      borderDark = Color.rgb(39, 43, 38);

      applyDefaults(this);
    }
  }

  static final class NavyTheme extends ThemeColors {
    public NavyTheme() {
      super();

      keyBackground = Color.rgb(62, 63, 73);
      keyHighlight = Color.rgb(31, 31, 36);
      panelBackground = Color.rgb(43, 44, 51);

      keyPressedBackground = Color.rgb(27, 105, 163);

      surfaceColor = Color.rgb(255, 255, 255);
      accentColor = Color.rgb(13, 124, 202);

      borderLight = Color.rgb(50, 50, 58);
      borderDark = Color.rgb(40, 40, 46);

      applyDefaults(this);
    }
  }

  static final class RoseTheme extends ThemeColors {
    public RoseTheme() {
      super();

      keyBackground = Color.rgb(88, 61, 73);
      keyHighlight = Color.rgb(44, 30, 36);
      panelBackground = Color.rgb(61, 43, 51);

      keyPressedBackground = Color.rgb(186, 94, 122);

      surfaceColor = Color.rgb(255, 255, 255);
      accentColor = Color.rgb(231, 111, 146);

      borderLight = Color.rgb(70, 49, 58);
      borderDark = Color.rgb(56, 39, 46);

      applyDefaults(this);
    }
  }

  static final class CrimsonTheme extends ThemeColors {
    public CrimsonTheme() {
      super();

      keyBackground = Color.rgb(73, 56, 57);
      keyHighlight = Color.rgb(36, 28, 28);
      panelBackground = Color.rgb(51, 39, 40);

      keyPressedBackground = Color.rgb(187, 33, 52);

      surfaceColor = Color.rgb(255, 255, 255);
      accentColor = Color.rgb(237, 24, 51);

      borderLight = Color.rgb(58, 45, 46);
      borderDark = Color.rgb(46, 36, 37);

      applyDefaults(this);
    }
  }

  static final class OliveTheme extends ThemeColors {
    public OliveTheme() {
      super();

      keyBackground = Color.rgb(64, 64, 61);
      keyHighlight = Color.rgb(32, 32, 30);
      panelBackground = Color.rgb(45, 45, 43);

      keyPressedBackground = Color.rgb(188, 183, 79);

      // Unlike the other themes here, Olive sets a black surface, so pressed text and key fill are
      // black against its light yellow accent.
      surfaceColor = Color.rgb(0, 0, 0);

      accentColor = Color.rgb(243, 236, 89);

      borderLight = Color.rgb(51, 51, 49);
      borderDark = Color.rgb(41, 41, 39);

      applyDefaults(this);
    }
  }

  static void applyDefaults(ThemeColors theme) {
    theme.textColor = theme.iconColor = Color.rgb(255, 255, 255); //header text & key text
    theme.strokeColor = theme.iconColor;
    // Hex ARGB literals; disable below holds the same value as rippleColor and serves as the
    // disabled-text mask.
    theme.rippleColor = 0x33ffffff;
    theme.rippleActiveColor = 0x66ffffff;

    int disable = 0x33ffffff;
    // Every surface-derived field and the pressed text colour come from the constructor's
    // surfaceColor, so it must already be assigned.
    int accent = theme.surfaceColor;
    theme.surfaceAltColor = accent;
    theme.keyFillColor = accent;

    // The first matching spec wins. Disabled text is disable & opaque white, which equals disable;
    // pressed text takes surfaceColor, and unselected text is white.
    theme.textColors = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
      new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_selected}},
        new int[]{disable & theme.textColor, accent, theme.textColor});

    // Forest's keyHighlight (30, 34, 30) gives argb(77, 30, 34, 30).
    theme.shadowColor = Color.argb(77, Color.red(theme.keyHighlight), Color.green(theme.keyHighlight), Color.blue(theme.keyHighlight));
    theme.iconTint = theme.textColor; // key text

    // This replaces whatever highlightColor a constructor set, so every theme here gets a white
    // popupHighlight.
    theme.highlightColor = Color.rgb(255, 255, 255); //palette bg

    theme.outlineColor = Color.rgb(0, 0, 0);//palette text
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
    // Fully transparent here, whereas the accent themes use black at alpha 13.
    theme.dimColor = 0;

    theme.dimColorAlt = Color.argb(38, 255, 255, 255);

    // emojiBackground and, through the local, secondaryBackground both end up equal to
    // keyHighlight.
    final int borderColor = theme.emojiBackground = theme.keyHighlight;
    theme.selectedText = theme.pressedText = theme.linkColor = theme.accentColor;
    theme.secondaryBackground = borderColor;
    theme.accentText = theme.accentColor;

    theme.separatorColor = Color.rgb(63, 63, 63);

    theme.gradientColors = new int[]{theme.keyBackground, theme.accentColor};
  }

}
