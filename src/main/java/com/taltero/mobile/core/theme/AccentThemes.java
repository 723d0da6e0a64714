package com.taltero.mobile.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;

/**
 * Subclasses set h, i, l, n, m, q, v, w and never d, because applyDefaults forces d to white.
 */
abstract class AccentThemes {

  static final class PinkTheme extends ThemeColors {
    public PinkTheme() {
      super();

      h = Color.rgb(208, 84, 155);
      i = Color.rgb(220, 127, 181);
      l = Color.rgb(215, 109, 171);

      n = Color.rgb(201, 62, 142);
      m = Color.rgb(192, 38, 128);
      q = Color.rgb(255, 227, 245);

      v = Color.rgb(166, 67, 124);
      w = Color.rgb(133, 54, 99);

      applyDefaults(this);
    }
  }

  static final class AmberTheme extends ThemeColors {
    public AmberTheme() {
      super();

      h = Color.rgb(242, 182, 0);
      i = Color.rgb(245, 200, 64);
      l = Color.rgb(244, 193, 38);

      n = Color.rgb(222, 152, 3);
      m = Color.rgb(203, 122, 6);
      q = Color.rgb(242, 241, 218);

      v = Color.rgb(194, 146, 0);
      w = Color.rgb(155, 117, 0);

      applyDefaults(this);
    }
  }

  static final class GreenTheme extends ThemeColors {
    public GreenTheme() {
      super();

      h = Color.rgb(24, 172, 109);
      i = Color.rgb(82, 193, 146);
      l = Color.rgb(58, 184, 131);

      n = Color.rgb(12, 160, 93);
      m = Color.rgb(0, 148, 78);
      q = Color.rgb(222, 249, 232);

      v = Color.rgb(19, 138, 87);
      w = Color.rgb(15, 110, 70);

      applyDefaults(this);
    }
  }

  static final class BlueTheme extends ThemeColors {
    public BlueTheme() {
      super();

      h = Color.rgb(84, 123, 192);
      i = Color.rgb(127, 156, 208);
      l = Color.rgb(109, 143, 201);

      n = Color.rgb(66, 106, 183);
      m = Color.rgb(48, 95, 174);
      q = Color.rgb(227, 238, 255);

      v = Color.rgb(67, 98, 154);
      w = Color.rgb(54, 78, 123);

      applyDefaults(this);
    }
  }

  static final class RedTheme extends ThemeColors {
    public RedTheme() {
      super();


      h = Color.rgb(213, 74, 91);
      i = Color.rgb(224, 120, 133);
      l = Color.rgb(220, 102, 116);

      n = Color.rgb(207, 53, 72);
      m = Color.rgb(202, 33, 54);
      q = Color.rgb(255, 227, 227);

      v = Color.rgb(170, 59, 73);
      w = Color.rgb(136, 47, 58);

      applyDefaults(this);
    }
  }

  /**
   * Unlike the neutral variant, this never assigns q, so every subclass must set it first; x
   * copies it.
   */
  static void applyDefaults(ThemeColors theme) {
    theme.b = theme.z = Color.rgb(255, 255, 255); //header text & key text
    theme.a = theme.z;
    // 1308622847 is 0x4dffffff, white at alpha 77. -1275068417 is 0xb3ffffff, white at alpha 179.
    theme.j = 1308622847;
    theme.k = -1275068417;

    int accent = Color.rgb(255, 255, 255);
    theme.d = accent;
    theme.A = accent;
    theme.c = accent;

    // The disabled colour is j & b. With b white, this stays 0x4dffffff.
    theme.g = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
      new int[]{android.R.attr.state_pressed}, new int[]{-android.R.attr.state_selected}},
        new int[]{theme.j & theme.b, accent, theme.b});

    theme.o = Color.argb(77, Color.red(theme.i), Color.green(theme.i), Color.blue(theme.i));
    theme.p = theme.b; // key text
    theme.s = Color.rgb(0, 0, 0);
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
    // White at alpha 77, where the neutral themes use alpha 38.
    theme.I = Color.argb(77, 255, 255, 255);
    theme.J = theme.i;
    theme.K = theme.L = theme.m;
    // Black at alpha 13, where the neutral themes use 0.
    theme.H = Color.argb(13, 0, 0, 0);
    theme.M = theme.m;
    theme.N = theme.i;
    theme.O = theme.m;

    theme.P = Color.rgb(63, 63, 63);

    theme.Q = new int[]{theme.h, theme.m};
  }
}
