/*
 * Builds a one-line description of the device and Android release from the android.os.Build
 * constants.
 */
package unnamed;

import android.os.Build;

/**
 * Describes the device and Android release the app runs on, for the start-up log.
 */
public class BuildInfo {

    public static String describe() {
        // The result has the form "Device: <manufacturer> <model>, Android <release> (SDK
        // <level>)".
        return new StringBuffer("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT)
                .append(')').toString();
    }
}
