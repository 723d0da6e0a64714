/*
 * Defines six fixed palettes. Each sets eight base colors (key background, key highlight, panel,
 * pressed key, surface, accent and two borders) and then calls applyColors, which fills every
 * derived color from them. applyColors must run after the base fields are set, because it reads
 * surfaceColor, keyBackground, keyHighlight, accentColor and panelBackground. GrayTheme exposes
 * its palette as a static method, so other ThemeColors subclasses can take on the same gray
 * colors.
 */
package com.taltero.mobile.core.theme;

import android.content.res.ColorStateList;
import android.graphics.Color;

// Predefined color themes; applyColors derives the remaining colors from the base ones.
abstract class ThemeColors2 {

    static final class GrayTheme extends ThemeColors {

		public GrayTheme() {
	        applyGrayColors( this);
		}
		
		/**
		 * Works on any ThemeColors instance, so the target ends up with the same base and derived
		 * colors as a GrayTheme.
		 */
		static void applyGrayColors( ThemeColors colors ) {
	        colors.keyBackground = Color.rgb(220,220,220);
	        colors.keyHighlight = Color.rgb(252,252,252);
	        colors.panelBackground = Color.rgb(241, 241, 241);
	        colors.keyPressedBackground = Color.rgb(143, 143, 143);
	        
	        colors.surfaceColor = Color.rgb(255, 255, 255);
	        colors.accentColor = Color.rgb(49, 49, 49);
	        colors.borderLight = Color.rgb(176, 176, 176);
	        colors.borderDark = Color.rgb(141, 141, 141);
	        
			applyColors( colors );  
		}
    }
    
    static final class RedTheme extends ThemeColors {

		public RedTheme() {
	        keyBackground = Color.rgb(255,227,227);
	        keyHighlight = Color.rgb(255,252,252);
	        panelBackground = Color.rgb(255,244,244);
	        keyPressedBackground = Color.rgb(255, 156, 154);
	        surfaceColor = Color.rgb(255, 255, 255);
	        accentColor = Color.rgb(255, 83, 80);
	        borderLight = Color.rgb(204, 182, 182);
	        borderDark = Color.rgb(163, 146, 146);
	        
	        applyColors(this);
		}
    }

    static final class BlueTheme extends ThemeColors {

		public BlueTheme() {
	        keyBackground = Color.rgb(227,238,255);
	        keyHighlight = Color.rgb(252,253,255);
	        panelBackground = Color.rgb(244,248,255);
	        keyPressedBackground = Color.rgb(155, 195, 255);
	        surfaceColor = Color.rgb(255, 255, 255);
	        accentColor = Color.rgb(82, 151, 255);
	        borderLight = Color.rgb(182, 190, 204);
	        borderDark = Color.rgb(146, 152, 163);
	        
	        applyColors(this);
		}
    }

    static final class GreenTheme extends ThemeColors {

		public GreenTheme() {
	        keyBackground = Color.rgb(222, 249, 232);
	        keyHighlight = Color.rgb(252,254,253);
	        panelBackground = Color.rgb(242, 253, 246);
	        keyPressedBackground = Color.rgb(125, 216, 175);
	        surfaceColor = Color.rgb(255, 255, 255);
	        accentColor = Color.rgb(26, 182, 116);
	        borderLight = Color.rgb(178, 199, 186);
	        borderDark = Color.rgb(142, 159, 159);
	        
	        applyColors(this);
		}
    }

    static final class YellowTheme extends ThemeColors {

		public YellowTheme() {
	        keyBackground = Color.rgb(242, 241, 218);
	        keyHighlight = Color.rgb(254,254,251);
	        panelBackground = Color.rgb(250, 249, 240);
	        keyPressedBackground = Color.rgb(244, 240, 148);
	        // Unlike the other palettes, the surface here is dark gray (83,83,83), the same value
	        // applyColors uses for text. As a result, surfaceAltColor, keyFillColor and popupFill
	        // become that gray too.
	        surfaceColor = Color.rgb(83, 83, 83);
	        accentColor = Color.rgb(244, 238, 76);
	        borderLight = Color.rgb(194, 193, 174);
	        borderDark = Color.rgb(155, 154, 139);
	        
	        applyColors(this);
		}
    }

    static final class PinkTheme extends ThemeColors {

		public PinkTheme() {
	        keyBackground = Color.rgb(255,226,244);
	        keyHighlight = Color.rgb(255,252,254);
	        panelBackground = Color.rgb(255,244,251);
	        keyPressedBackground = Color.rgb(247, 160, 214);
	        surfaceColor = Color.rgb(255, 255, 255);
	        accentColor = Color.rgb(238, 93, 183);
	        borderLight = Color.rgb(204, 181, 195);
	        borderDark = Color.rgb(163, 145, 156);
	        
	        applyColors(this);
		}
    }

    /**
     * Assigns every derived field on each call, so calling it again after changing base colors
     * recomputes them. Text, icon, stroke, ripple, dim, highlight, outline and separator colors
     * are fixed values whatever the palette.
     */
    static void applyColors( ThemeColors colors ) {

        int l = Color.rgb(83,83,83);
        colors.textColor = l;
        colors.iconColor = l;
        colors.strokeColor = l;
        // In these ARGB literals, alpha 0x66 is 102 of 255 (about 40%) and 0xB3 is 179 (about
        // 70%), both over white.
        colors.rippleColor = 0x66FFFFFF;
        colors.rippleActiveColor = 0xB3FFFFFF;

        int c = colors.surfaceColor;
        colors.surfaceAltColor = c;
        colors.keyFillColor = c;

        // ColorStateList takes the first state set that matches. Disabled wins over pressed, and
        // any view that is not selected matches the third entry; an enabled, unpressed, selected
        // view matches none of them.
        int[][] states = new int[][] {
            new int[] {-android.R.attr.state_enabled}, //disabled
            new int[] {android.R.attr.state_pressed}, // pressed
            new int[] {-android.R.attr.state_selected} // unselected
        };
        // The mask keeps the RGB of l and lowers its alpha from 0xFF to 0x66, which gives disabled
        // text rgb(83,83,83) at about 40% opacity.
        int tc = l & 0x66FFFFFF;

        int[] colorz = new int[] {tc,c,l};

        colors.textColors = new ColorStateList(states, colorz);
        // The shadow is the key highlight at alpha 77 (about 30%); for the gray palette that is
        // argb(77,252,252,252).
        colors.shadowColor = Color.argb(77, Color.red(colors.keyHighlight), Color.green(colors.keyHighlight), Color.blue(colors.keyHighlight));

        colors.iconTint = colors.iconColor;

        colors.highlightColor = Color.rgb(255, 255, 255);
        colors.outlineColor = Color.rgb(0, 0, 0);

        // From here on, c is the key background, shared by the popup background and border, the
        // candidate background and border, and the hint background.
        c = colors.keyBackground;
        colors.popupBackground = c;
        colors.popupTextColor = colors.accentColor;
        colors.popupFill = colors.surfaceColor;
        colors.popupHighlight = colors.highlightColor;
        colors.popupBorder = c;

        colors.dividerColor = colors.panelBackground;
        colors.candidateBackground = c;
        colors.candidateText = colors.accentColor;
        colors.candidateBorder = c;
        
        colors.hintColor = colors.keyHighlight;
        colors.hintBackground = c;

        // l is reused as a translucent black at alpha 20 for both dim colors.
        l = Color.argb(20, 0, 0, 0);
        colors.dimColor = l;
        colors.dimColorAlt = l;

        c = colors.keyHighlight;
        colors.emojiBackground = c;

        c = colors.accentColor;
        colors.selectedText = c;
        colors.pressedText = c;
        colors.linkColor = c;

        // Copies emojiBackground, so this also ends up as the key highlight.
        colors.secondaryBackground = colors.emojiBackground;
        colors.accentText = c;

        colors.separatorColor = Color.rgb(229,229,229);
        // The gradient runs from the key background to the accent, because c still holds
        // accentColor at this point.
        colors.gradientColors = new int[] {colors.keyBackground, c};
    }

}
