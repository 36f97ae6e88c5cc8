/*
 * Forwards messages to android.util.Log at debug, info, warn and error level. Each level accepts a
 * String or a StringBuffer, and a StringBuffer is converted with toString before logging.
 */
package unnamed;

import android.util.Log;

public class TelveLiaLog {

	public static void debug(String tag, String str) {
		Log.d(tag, str);
	}
			
	public static void debug(String tag, StringBuffer str) {
		Log.d(tag, str.toString());
	}

	public static void info(String tag, String str) {
		Log.i(tag, str);	
	}
	
	public static void info(String tag, StringBuffer str) {
		Log.i(tag, str.toString());	
	}

	public static void warn(String tag, String str) {
		Log.w(tag, str);
	}
	
	public static void warn(String tag, StringBuffer str) {
		Log.w(tag, str.toString());	
	}

	public static void error(String tag, String str) {
		Log.e(tag, str);
	}
	
	public static void error(String tag, StringBuffer str) {
		Log.e(tag, str.toString());	
	}

	/**
	 * The message is logged under the tag, but the stack trace goes through printStackTrace to
	 * standard error rather than to Log.e.
	 */
	public static void errorWithStack(String tag, String str, Exception exception) {
	   	Log.e(tag, str);
	   	exception.printStackTrace();			
	}
	
	public static void errorWithStack(String tag, StringBuffer str, Exception exception) {
	   	Log.e(tag, str.toString());
	   	exception.printStackTrace();			
	}
	
	/**
	 * Overloads without a tag always log under "TelveLia".
	 */
	public static void debug(StringBuffer str) {
		// Delegates to the tagged StringBuffer overload, so the conversion happens in one place.
		debug("TelveLia", str);
	}
			
	public static void debug(String str) {
		debug("TelveLia", str);
	}

	public static void info(StringBuffer str) {
		info("TelveLia", str);
	}
	
	public static void info(String str) {
		info("TelveLia", str);
	}

	public static void warn(StringBuffer str) {
		warn("TelveLia", str);
	}
	
	public static void warn(String str) {
		warn("TelveLia", str);
	}
	
}
