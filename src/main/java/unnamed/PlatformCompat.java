/*
 * Sends lookup and checkResult to one implementation chosen once, in the static initializer, by
 * SDK level. Levels 23 and up delegate to PlatformCompatImpl; older levels return fixed defaults.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public final class PlatformCompat {

    /**
     * Assigned once per process and never replaced.
     */
    private static final LegacyCompat impl;

    // Marshmallow and newer delegate to the platform implementation
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new Api23Compat();
        } else {
            impl = new LegacyCompat();
        }
    }

    public static String lookup(final String name) {
        return impl.lookup(name);
    }

    public static int checkResult(Context context, String permission, String packageName) {
        return impl.checkResult(context, permission, packageName);
    }

    /**
     * Overrides both methods, so none of the legacy defaults reach API 23 and newer.
     */
    static class Api23Compat extends LegacyCompat {
        private Api23Compat() {
            super();
        }

        @Override
        public String lookup(final String name) {
            return PlatformCompatImpl.lookup(name);
        }

        @Override
        public int checkResult(Context context, String permission, String packageName) {
            return PlatformCompatImpl.checkResult(context, permission, packageName);
        }
    }

    static class LegacyCompat {
        private LegacyCompat() {}

        /**
         * Returns null for any name before API 23.
         */
        public String lookup(final String name) {
            return null;
        }

        /**
         * Returns 1 for any arguments before API 23.
         */
        public int checkResult(Context context, String permission, String packageName) {
            return 1;
        }
    }
}
