/*
 * Runs on the IntentService worker thread. Each start asks InstanceID for a token scoped to the
 * server's sender id. The token is then kept in ServerSession.gcmRegId and saved through
 * saveGcmRegId.
 */
package mobi.telvelia.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import unnamed.ServerSession;
import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;

/**
 * Gets the push token for the server's sender id and keeps it: ServerSession.gcmRegId goes to
 * the server with the next startup info.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // "GCM" is GoogleCloudMessaging.INSTANCE_ID_SCOPE
            String token = InstanceID.getInstance(this).getToken(TelveLiaController.gcmSenderId, "GCM");
            TelveLiaLog.info(TAG, "Push token: " + token);
            // Set in memory as well as saved, so code in this process that reads gcmRegId sees the
            // new token at once.
            ServerSession.gcmRegId = token;
            ServerSession.saveGcmRegId(this, token);
        } catch (Exception e) {
            // Any failure is only logged; saveGcmRegId is not reached, and nothing here retries.
            TelveLiaLog.errorWithStack(TAG, "Failed to get push token.", e);
        }
    }
}
