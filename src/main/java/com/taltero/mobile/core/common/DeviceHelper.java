/*
 * Provides static helpers for engine preparation and carrier detection. initEngine loads a
 * DictionaryConfig from a raw resource and runs two operator-engine calls on the AtokEngine
 * singleton between open and close. It then resets history and clears MyColle pictographs.
 * detectCarrier classifies the device from android.os.Build values: it tries fixed brand names,
 * then two model rules, then the docomoDevices, kddiDevices and softbankDevices tables in that
 * order, and returns the first hit or GEN. carrierCode maps a Carrier to an integer code, and the
 * three tables are read-only and shared by every call.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.os.Build;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.mycolle.MyColleInitializer;
import com.welralin.atokmobile2.pv.service.R;

import java.io.IOException;
import java.io.InputStream;

public abstract class DeviceHelper {
    /**
     * The config stream is closed even when loading throws, and an IOException propagates before
     * the engine is touched. The engine calls run only when open returns a positive value, and
     * close follows them even if one throws. History reset and MyColle initialization always run
     * afterwards.
     */
    public static void initEngine(Context context, int aDummyInt1, int aDummyInt2) throws IOException {
        final DictionaryConfig engineConfig;
        final InputStream engineConfigInputStream = context.getResources().openRawResource(R.raw.atokengine);
        try {
            engineConfig = DictionaryConfigLoader.load(engineConfigInputStream);
        } finally {
            engineConfigInputStream.close();
        }
        AtokEngine engine = AtokEngine.getInstance();
        // The charset passed to open comes from the static AtokEngine.getCharsetType, not from the
        // loaded configuration. A result of zero or below skips the close as well as both
        // operator-engine calls.
        if (engine.open(context, engineConfig, AtokEngine.getCharsetType()) > 0) {
            try {
                engine.initOperatorEngine(aDummyInt1);
                engine.changeOperatorEngine(aDummyInt2, false);
            } finally {
                engine.close();
            }
        }
        HistoryManager.resetHistory(context);
        MyColleInitializer.clearPictographs(context);
    }

    /**
     * All string comparisons ignore case, so table rows such as LGE and lge match the same brand.
     * Brand alone decides first: docomo gives DCM, kddi gives KDDI, and sbm or softbank_jp gives
     * SBM.
     */
    public static KeyboardSettings.Carrier detectCarrier() {
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        if (brand.equalsIgnoreCase("docomo")) {
            return KeyboardSettings.Carrier.DCM;
        }
        if (brand.equalsIgnoreCase("kddi")) {
            return KeyboardSettings.Carrier.KDDI;
        }
        if (brand.equalsIgnoreCase("sbm") ||
                brand.equalsIgnoreCase("softbank_jp")) {
            return KeyboardSettings.Carrier.SBM;
        }
        // A Galaxy Nexus whose fingerprint contains SC-04D or SC04D is reported as DCM even though
        // its brand did not match above.
        String fingerprint = Build.FINGERPRINT;
        if ((fingerprint.indexOf("SC-04D") != -1 || fingerprint.indexOf("SC04D") != -1) &&
                "Galaxy Nexus".equalsIgnoreCase(Build.MODEL)) {
            return KeyboardSettings.Carrier.DCM;
        }
        // This rule runs before the tables and pre-empts the softbankDevices row dell/streakpro.
        // Brand dell, product streakpro and model GS01 give GEN, while the same brand and product
        // with any other model reach the table and give SBM.
        if ("dell".equalsIgnoreCase(brand)
                && "streakpro".equalsIgnoreCase(product)
                && "GS01".equalsIgnoreCase(Build.MODEL)) {
            return KeyboardSettings.Carrier.GEN;
        }
        // Each row is {brand, product} and both must match. The docomo rows are checked first, so
        // a pair listed in more than one table would resolve to DCM, then KDDI, then SBM.
        for (int i = 0; i < docomoDevices.length; i++) {
            if (brand.equalsIgnoreCase(docomoDevices[i][0])
                    && product.equalsIgnoreCase(docomoDevices[i][1])) {
                return KeyboardSettings.Carrier.DCM;
            }
        }
        for (int i = 0; i < kddiDevices.length; i++) {
            if (brand.equalsIgnoreCase(kddiDevices[i][0])
                    && product.equalsIgnoreCase(kddiDevices[i][1])) {
                return KeyboardSettings.Carrier.KDDI;
            }
        }
        for (int i = 0; i < softbankDevices.length; i++) {
            if (brand.equalsIgnoreCase(softbankDevices[i][0])
                    && product.equalsIgnoreCase(softbankDevices[i][1])) {
                return KeyboardSettings.Carrier.SBM;
            }
        }
        return KeyboardSettings.Carrier.GEN;
    }

    /**
     * For example KDDI gives 2 and UNICODE gives 4, a value detectCarrier never produces since it
     * returns only DCM, KDDI, SBM or GEN. GEN and any other constant give 0, and a null argument
     * throws NullPointerException from the switch.
     */
    public static int carrierCode(KeyboardSettings.Carrier car) {
        int result;
        switch (car) {
            case DCM:
                result = 1;
                break;
            case KDDI:
                result = 2;
                break;
            case SBM:
                result = 3;
                break;
            case UNICODE:
                result = 4;
                break;
            case GEN:
            default:
                result = 0;
        }
        return result;
    }

    private static final String[][] docomoDevices = {
        {"dtab", "MediaPad"},
        {"dtab", "M2-A04L"},
        {"fujitsu", "f11sha"},
        {"Huawei", "MediaPad"},
        {"LGE", "elini"},
        {"lge", "lge_startablet"},
        {"lge", "lge_bproj"},
        {"lge", "lge_iproj"},
        {"LGE", "i_dcm"},
        {"lge", "lge_b2dcm"},
        {"lge", "p2_dcm_jp"},
        {"lge", "l_DCM_JP"},
        {"lge", "batman_dcm_jp"},
        {"lge", "batmanjojo_dcm_jp"},
        {"lge", "geehdc_dcm_jp"},
        {"lge", "l1_DCM_JP"},
        {"lge", "geevl04e_dcm_jp"},
        {"lge", "L05E_dcm_jp"},
        {"lge", "g2_dcm_jp"},
        {"lge", "dzny_dcm_jp"},
        {"samsung", "SC-02B"},
        {"samsung", "SC-01C"},
        {"samsung", "SC-02C"},
        {"samsung", "SC-01D"},
        {"samsung", "SC-02D"},
        {"samsung", "SC-03D"},
        {"samsung", "SC-05D"},
        {"samsung", "d2om"},  //DCM Samsung Devices
        {"samsung", "SC-01E"},
        {"samsung", "SC-02E"},
        {"samsung", "SC-03E"},
        {"samsung", "SC-04E"},
        {"samsung", "SC-01F"},
        {"samsung", "SC-02F"},
        {"samsung", "SC-04F"},
        {"samsung", "SC-01G"},
        {"samsung", "SC-02G"},
        {"samsung", "SC-03G"},
        {"samsung", "SC-04G"},
        {"samsung", "SC-05G"},
        {"samsung", "SC-01H"},
        {"samsung", "SC-02H"},
        {"Sony", "nbx03_006"},
        {"Sony", "nbx02_012"},
        {"Huawei", "HW-01E"},
        {"Huawei", "HW-03E"},
    };
    private static final String[][] kddiDevices = {
        {"MOTO", "HUBKDDI"},
        {"TOSHIBA", "tostab11BA"},

        /* HTC  */
        {"htc", "m7_jp_kdi"},
        {"htc", "HTL23_jp_kdi"},
        {"htc", "HTV31_jp_kdi"},
        /* HUAWEI */
        {"Huawei", "HWT31_jp_kdi"},
    };
    private static final String[][] softbankDevices = {
        {"dell", "streak"},
        {"ZTE", "P729J_SBM"},
        {"Huawei_SoftBank", "007HW"},
        {"ZTE", "P855A10"},
        {"ZTE", "P855D10"},
        {"dell", "streakpro"},
    };
}
