package app.torvilix;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen size and HTML text helpers for the web dictionary views.
 */
public final class ScreenUtils {
    private static final Pattern IMG = Pattern.compile("<img[^>]*?alt=\"([^\"]*)\"[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile("<(?!/?br\\b)[^>]*>", Pattern.CASE_INSENSITIVE);

    private ScreenUtils() {
    }

    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /** Puts each image's alt text in place of the image. */
    public static String inlineImageAltText(CharSequence html) {
        Matcher m = IMG.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Drops every tag but line breaks. */
    public static String stripTags(CharSequence html) {
        return TAG.matcher(html).replaceAll("");
    }
}
