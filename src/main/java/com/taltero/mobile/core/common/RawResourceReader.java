package com.taltero.mobile.core.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a raw resource holding UTF-8 text.
 */
public abstract class RawResourceReader {

    /**
     * Returns the text of the resource, or "" when it cannot be read.
     */
    public static CharSequence readText(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogHelper.logWarningWithCause("RawResourceReader", "readText", e);
            return "";
        }
    }
}
