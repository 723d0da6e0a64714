/*
 * Replaces each "%s" in the template, in order, with an argument's string form, without failing on
 * null arguments or on a throwing toString; arguments left over are listed in brackets after the
 * text.
 */
package app.binder;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LenientFormatter {
    public static String lenientFormat(String template, Object... args) {
        // Each element of args is replaced in place by its string form. Null becomes "null". A
        // toString that throws logs a warning and is replaced by a marker naming the object and
        // the exception type.
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            Object arg = args[argIndex];
            if (arg == null) {
                arg = "null";
            } else {
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String objectToString = arg.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(arg));
                    Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for " + objectToString, e);
                    arg = "<" + objectToString + " threw " + e.getClass().getName() + ">";
                }
            }
            args[argIndex] = arg;
        }
        // The capacity guesses 16 characters per argument; a null template throws
        // NullPointerException here.
        StringBuilder builder = new StringBuilder(template.length() + (args.length * 16));
        int templateStart = 0;
        int i = 0;
        // Stops when it runs out of either arguments or placeholders. Example: ("a%sb%s", 1) gives
        // "a1b%s", and ("x%s", 1, 2) gives "x1" followed by " [2]".
        while (true) {
            if (i >= args.length) {
                break;
            }
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i]);
            i++;
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());
        // arguments without a placeholder are appended in brackets
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i]);
            for (int rest = i + 1; rest < args.length; rest++) {
                builder.append(", ");
                builder.append(args[rest]);
            }
            builder.append(']');
        }
        return builder.toString();
    }
}
