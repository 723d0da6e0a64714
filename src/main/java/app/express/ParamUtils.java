/*
 * Turns request parameter strings into a dictionary type, a timestamp, an on/off flag and an
 * action code, with a default for unknown values.
 */
package app.express;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class ParamUtils {

	/**
	 * SimpleDateFormat is not thread-safe, so parseTimestamp locks the class around it. The
	 * pattern runs from year to hour in the default time zone.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHH");

	public static int parseDictionaryType(String kindParam) {
		// Every input, null included, yields 1.
		int type = 1;
		if ("forward_dictionary".equalsIgnoreCase(kindParam)) {
			type = 1;
		}
		return type;
	}

	public static long parseTimestamp(String timestampParam) {
		long l;
		synchronized (ParamUtils.class) {
			try {
				// Text that doesn't match the pattern gives 0.
				l = timestampFormat.parse(timestampParam).getTime();
			} catch (ParseException e) {
				return 0;
			}
		}
		return l;
	}

	public static boolean isOn(String param) {
		return "ON".equalsIgnoreCase(param);
	}

	// 1: append, 2: delete, 3: update
	public static int parseAction(String param) {
		// Unknown or null input falls back to 1 (append).
		int action = 1;
		if ("append".equalsIgnoreCase(param)) {
			action = 1;
		} else if ("delete".equalsIgnoreCase(param)) {
			action = 2;
		} else if ("update".equalsIgnoreCase(param)) {
			action = 3;
		}
		return action;
	}
}
