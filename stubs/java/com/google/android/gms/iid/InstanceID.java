// Stand-in for com.google.android.gms.iid.InstanceID of Google Play services (play-services-iid / gcm), which
// is not served here. getToken hands a fixed token made from the sender id and the app's package; nothing
// is registered anywhere.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

/**
 * getToken never throws here; the library's network fetch can throw IOException.
 */
public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return new StringBuilder(scope).append(':').append(authorizedEntity).append(':')
                .append(context.getPackageName()).toString();
    }
}
