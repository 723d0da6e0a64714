package com.taltero.mobile.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Each subclass sets h, i, l, n, d, m, v, w before calling applyDefaults, because that method
 * reads them to derive the rest.
 */
abstract class NeutralThemes {

  static final class MonochromeTheme extends ThemeColors {
    public MonochromeTheme() {
      super();

      // t and u are set after this call because applyDefaults overwrites them, t from m and u from
      // d.
      applyMonochromeColors(this);

      t = Color.rgb(49, 49, 49); // key pressed normal neutral

      u = Color.rgb(255, 255, 255); // key pressed normal neutral text
    }

    @Override
    public boolean isDark() {
      return true;
    }

    /**
     * d must be set before applyDefaults, which copies it into A, c, u and the pressed colour of
     * g.
     */
    static void applyMonochromeColors(ThemeColors theme) {
      theme.h = Color.rgb(67, 67, 67);// header &state active
      theme.i = Color.rgb(33, 33, 33);// main background & key pressed normal
      theme.l = Color.rgb(47, 47, 47);// palette & key pressed accent

      theme.n = Color.rgb(107, 107, 107); //accent
      theme.d = Color.rgb(0, 0, 0); // accent text
      theme.m = Color.rgb(229, 229, 229); // key pressed accent text
      theme.v = Color.rgb(54, 54, 54); //key normal
      theme.w = Color.rgb(43, 43, 43); //key normal accent

      NeutralThemes.applyDefaults(theme);
    }
  }

  static final class ForestTheme extends ThemeColors {
    public ForestTheme() {
      super();

      h = Color.rgb(61, 68, 60);
      i = Color.rgb(30, 34, 30);
      l = Color.rgb(43, 47, 42);

      n = Color.rgb(33, 134, 91);

      d = Color.rgb(255, 255, 255);
      m = Color.rgb(23, 164, 106);

      v = Color.rgb(49, 54, 48);
      w = Color.rgb(39, 43, 38);

      applyDefaults(this);
    }
  }

  static final class NavyTheme extends ThemeColors {
    public NavyTheme() {
      super();

      h = Color.rgb(62, 63, 73);
      i = Color.rgb(31, 31, 36);
      l = Color.rgb(43, 44, 51);

      n = Color.rgb(27, 105, 163);

      d = Color.rgb(255, 255, 255);
      m = Color.rgb(13, 124, 202);

      v = Color.rgb(50, 50, 58);
      w = Color.rgb(40, 40, 46);

      applyDefaults(this);
    }
  }

  static final class RoseTheme extends ThemeColors {
    public RoseTheme() {
      super();

      h = Color.rgb(88, 61, 73);
      i = Color.rgb(44, 30, 36);
      l = Color.rgb(61, 43, 51);

      n = Color.rgb(186, 94, 122);

      d = Color.rgb(255, 255, 255);
      m = Color.rgb(231, 111, 146);

      v = Color.rgb(70, 49, 58);
      w = Color.rgb(56, 39, 46);

      applyDefaults(this);
    }
  }

  static final class CrimsonTheme extends ThemeColors {
    public CrimsonTheme() {
      super();

      h = Color.rgb(73, 56, 57);
      i = Color.rgb(36, 28, 28);
      l = Color.rgb(51, 39, 40);

      n = Color.rgb(187, 33, 52);

      d = Color.rgb(255, 255, 255);
      m = Color.rgb(237, 24, 51);

      v = Color.rgb(58, 45, 46);
      w = Color.rgb(46, 36, 37);

      applyDefaults(this);
    }
  }

  static final class OliveTheme extends ThemeColors {
    public OliveTheme() {
      super();

      h = Color.rgb(64, 64, 61);
      i = Color.rgb(32, 32, 30);
      l = Color.rgb(45, 45, 43);

      n = Color.rgb(188, 183, 79);

      d = Color.rgb(0, 0, 0);

      m = Color.rgb(243, 236, 89);

      v = Color.rgb(51, 51, 49);
      w = Color.rgb(41, 41, 39);

      applyDefaults(this);
    }
  }

  /**
   * Reads h, i, l, m and d, and overwrites b, z and q. Unlike the accent variant, it keeps d as
   * the caller set it.
   */
  static void applyDefaults(ThemeColors theme) {
    theme.b = theme.z = Color.rgb(255, 255, 255); //header text & key text
    theme.a = theme.z;
    theme.j = 0x33ffffff;
    theme.k = 0x66ffffff;

    int disable = 0x33ffffff;
    int accent = theme.d;
    theme.A = accent;
    theme.c = accent;

    // The first matching spec wins: disabled, then pressed, then unselected. The disabled colour
    // is b masked by 0x33ffffff, so a white b gives 0x33ffffff.
    theme.g = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
      new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_selected}},
        new int[]{disable & theme.b, accent, theme.b});

    // This is i at alpha 77 of 255, about 30%. For example, i = rgb(30, 34, 30) gives 0x4d1e221e.
    theme.o = Color.argb(77, Color.red(theme.i), Color.green(theme.i), Color.blue(theme.i));
    theme.p = theme.b; // key text

    theme.q = Color.rgb(255, 255, 255); //palette bg

    theme.s = Color.rgb(0, 0, 0);//palette text
    theme.r = theme.h;
    theme.t = theme.m;
    theme.u = theme.d;
    theme.x = theme.q;
    theme.y = theme.h;

    theme.B = theme.l;
    theme.C = theme.h;
    theme.D = theme.m;
    theme.E = theme.h;
    theme.F = theme.i;
    theme.G = theme.h;
    // Fully transparent.
    theme.H = 0;

    theme.I = Color.argb(38, 255, 255, 255);

    // J and N share the same value, i.
    final int borderColor = theme.J = theme.i;
    theme.K = theme.L = theme.M = theme.m;
    theme.N = borderColor;
    theme.O = theme.m;

    theme.P = Color.rgb(63, 63, 63);

    // Each theme gets a new two-element array, ordered h then m.
    theme.Q = new int[]{theme.h, theme.m};
  }

}
