/*
 * Resolves a fixed table of string-resource ids to the preference keys they name and answers
 * whether a given key is among them. The constructor reads every resource once into prefValues, at
 * the same index as its id. contains then scans those strings. The settings change listener in
 * this package uses contains as its filter, so only keys listed here are tracked and reported to
 * analytics.
 */
package analytics2;

import android.content.Context;

import com.welralin.atokmobile2.pv.service.R;

/**
 * The change listener builds a new instance each time it rebinds to another fragment, so the
 * resolved keys follow that fragment's context.
 */
public class PrefStringIds {
    public PrefStringIds(Context context) {
        // prefValues is allocated by its field initializer before this constructor body runs, even
        // though it is declared further down, so loadValues always finds an array of matching
        // length.
        loadValues(context);
    }

    /**
     * Makes one getString call per id; because the loop bound comes from prefStringIds,
     * prefValues[i] always holds the key for prefStringIds[i].
     */
    private void loadValues(Context context) {
        for (int i = 0; i < prefStringIds.length; ++i) {
            prefValues[i] = context.getString(prefStringIds[i]);
        }
    }

    /**
     * A linear scan with String.equals, so its cost grows with the table length. A null key, which
     * a preference without a key can pass, returns false instead of throwing. Duplicate table
     * entries do no harm, since the first match returns.
     */
    public boolean contains(String key) {
        if(key == null) {
            return false;
        }
        for (String value: prefValues) {
            if (key.equals(value)) {
                return true;
            }
        }
        // Any key not resolved from the table lands here, and the listener then ignores that
        // change.
        return false;
    }

    /**
     * 設定キー取得用 stringId リスト.
     */
    private final static int prefStringIds[] = {
            R.string.pref_kbd_gesture_ya_gesture_1                  // 0
            ,R.string.pref_kbd_gesture_ya_gesture_2                 // 1
            ,R.string.pref_kbd_gesture_ya_gesture_3                 // 2
            ,R.string.pref_kbd_gesture_ya_gesture_4                 // 3
            ,R.string.pref_kbd_gesture_tuv_gesture_1                // 4
            ,R.string.pref_kbd_gesture_tuv_gesture_2                // 5
            ,R.string.pref_kbd_gesture_tuv_gesture_3                // 6
            ,R.string.pref_kbd_gesture_tuv_gesture_4                // 7
            ,R.string.pref_kbd_flick_ya_flick_1                     // 8
            ,R.string.pref_kbd_flick_ya_flick_2                     // 9
            ,R.string.pref_kbd_flick_ya_flick_3                     // 10
            ,R.string.pref_kbd_flick_ya_flick_4                     // 11
            ,R.string.pref_kbd_flick_tuv_flick_1                    // 12
            ,R.string.pref_kbd_flick_tuv_flick_2                    // 13
            ,R.string.pref_kbd_flick_tuv_flick_4                    // 14
            ,R.string.pref_kbd_flick_rightflick_1                   // 15
            ,R.string.pref_kbd_flick_rightflick_2                   // 16
            ,R.string.pref_kbd_flick_rightflick_3                   // 17
            ,R.string.pref_kbd_flick_rightflick_4                   // 18
            ,R.string.pref_kbd_flick_rightflick_5                   // 19
            ,R.string.pref_kbd_flick_rightflick_6                   // 20
            ,R.string.pref_kbd_flick_rightflick_8                   // 21
            ,R.string.pref_kbd_available_tenkey                     // 22
            ,R.string.pref_kbd_tenkey_layout_port                   // 23
            ,R.string.pref_kbd_tenkey_layout_land                   // 24
            ,R.string.pref_kbd_qwerty_auto_alpha                    // 25
            ,R.string.pref_kbd_qwerty_direct_alpha                  // 26
            ,R.string.pref_kbd_enable_kana_input                    // 27
            ,R.string.pref_kbd_enable_kana_flick                    // 28
            ,R.string.pref_kbd_qwerty_show_number                   // 29
            ,R.string.pref_kbd_full_qwerty_show_number              // 30
            ,R.string.pref_kbd_qwerty_tablet_port                   // 31
            ,R.string.pref_kbd_qwerty_tablet_land                   // 32
            ,R.string.pref_kbd_qwerty_tablet_show_separate          // 33
            ,R.string.pref_kbd_qwerty_symdrag_port_z                // 34
            ,R.string.pref_kbd_qwerty_symdrag_port_x                // 35
            ,R.string.pref_kbd_qwerty_symdrag_port_c                // 36
            ,R.string.pref_kbd_qwerty_symdrag_port_v                // 37
            ,R.string.pref_kbd_qwerty_symdrag_port_b                // 38
            ,R.string.pref_kbd_qwerty_symdrag_port_n                // 39
            ,R.string.pref_kbd_qwerty_symdrag_port_m                // 40
            ,R.string.pref_kbd_qwerty_symdrag_land_h                // 41
            ,R.string.pref_kbd_qwerty_symdrag_land_j                // 42
            ,R.string.pref_kbd_qwerty_symdrag_land_k                // 43
            ,R.string.pref_kbd_qwerty_symdrag_land_n                // 44
            ,R.string.pref_kbd_qwerty_symdrag_land_m                // 45
            ,R.string.pref_force_half_space                         // 46
            ,R.string.pref_auto_space                               // 47
            ,R.string.pref_kbd_bs_flick_enable                      // 48
            ,R.string.pref_kbd_bs_flick_delay_dlg                   // 49
            ,R.string.pref_kbd_bs_flick_delay                       // 50
            ,R.string.pref_back_key_delete                          // 51
            ,R.string.pref_kbd_touch_correction_enabled             // 52
            ,R.string.pref_sip_auto_fullscreen_land                 // 53
            ,R.string.pref_kbd_enable_multitouch                    // 54
            ,R.string.pref_prediction                               // 55
            ,R.string.pref_candidates_noinput                       // 56
            ,R.string.pref_candidates_multiple_clause               // 57
            ,R.string.pref_deep_core_mode                           // 58
            ,R.string.pref_learning                                 // 59
            ,R.string.pref_kuto_mode                                // 60
            ,R.string.pref_enable_prediction_correction             // 61
            ,R.string.pref_deep_correct_mode                        // 62
            ,R.string.pref_enable_proofreading_support              // 63
            ,R.string.pref_sip_onkeyboardbar_type                   // 64
            ,R.string.pref_sip_floating_kbd_port                    // 65
            ,R.string.pref_sip_floating_kbd_land                    // 66
            ,R.string.pref_sip_transparent_kbd                      // 67
            ,R.string.pref_sip_transparent_entire                   // 68
            ,R.string.pref_sip_transparency                         // 69
            ,R.string.setting_key_key_top_color                     // 70
            ,R.string.pref_candidates_font_size                     // 71
            ,R.string.pref_candidates_port                          // 72
            ,R.string.pref_candidates_land                          // 73
            ,R.string.pref_candidate_scroll_direction               // 74
            ,R.string.pref_kbd_popup_justification                  // 75
            ,R.string.pref_kbd_menu_type                            // 76
            ,R.string.pref_use_voice_typing                         // 77
    };
    /**
     * Sized from prefStringIds.length, so adding an id to the table is enough: the array grows
     * with it and loadValues fills the new slot. The table lists both the backspace flick delay
     * key and its dialog key, so a change under either name passes the filter.
     */
    private String prefValues[] = new String[prefStringIds.length];
}
