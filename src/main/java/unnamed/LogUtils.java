/*
 * Builds log tags that start with LL_ and are at most 23 characters long, and forwards debug
 * messages to Log.d.
 */
package unnamed;

import android.util.Log;

public class LogUtils {
    private static final String LOG_PREFIX = "LL_";

    private static final int PREFIX_LENGTH = LOG_PREFIX.length();

    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String truncateTag(final String tag) {
        // A 25-character tag is over 20, so its first 19 characters are kept, giving 22 with the
        // prefix; a 20-character tag stays whole, giving 23.
        if (tag.length() > MAX_LOG_TAG_LENGTH - PREFIX_LENGTH) {
            return LOG_PREFIX + tag.substring(0, MAX_LOG_TAG_LENGTH - PREFIX_LENGTH - 1);
        }

        return LOG_PREFIX + tag;
    }

    public static String tagFor(final Class<?> cls) {
        return truncateTag(cls.getSimpleName());
    }

    public static void logDebug(final String tag, final String message) {
        Log.d(tag, message);
    }

}
