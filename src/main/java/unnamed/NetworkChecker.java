/*
 * Classifies the current connection as fast or slow from the active network's type and, for mobile
 * networks, from its subtype.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkChecker {

    /**
     * Wi-Fi, ethernet and mobile networks from 3G up count as fast; 2G mobile networks
     * (GPRS, EDGE, CDMA, 1xRTT, iDEN) and no connection count as slow.
     */
    public static boolean isFastNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every non-mobile type, Wi-Fi and ethernet included, counts as fast without any check of
        // its speed.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            // Any other subtype, such as UMTS, HSPA, LTE or one added later, falls through to
            // fast, so only the five listed kinds count as slow.
            default:
                return true;
        }
    }
}
