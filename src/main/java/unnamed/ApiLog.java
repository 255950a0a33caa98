/*
 * Writes a debug-level Android log line, only while ApiConfig's debug flag is on.
 */
package unnamed;

import android.util.Log;

public class ApiLog {
	private static final int prefixLength = "Brix_".length();

	public static void log(String tag, String msg) {
		if (ApiConfig.isDebugEnabled()) {
			Log.d(tag, msg);
		}
	}
}
