/*
 * Handles the tap on a notification whose PendingIntent was built by OKPPSPendingIntentBuilder. It
 * reads the server, app id, registration id and notification id from the intent extras, then opens
 * the target: either an activity or a stored PendingIntent. Finally it posts an open-tracking call
 * to the push server. Fields inherited from OKPPSIntentService carry the extras from
 * onHandleIntent to postDataOpened.
 */
package fr.velnerel.pps.lib;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;

public class OKPPSOpenIntentService extends OKPPSIntentService {
    private static final String TAG = OKPPSOpenIntentService.class.getSimpleName();

    protected Intent activityToStartIntent = null;
    protected PendingIntent pendingIntentToSend = null;

    public OKPPSOpenIntentService() {
        super("OKPPSOpenIntentService");
    }

    /**
     * Start the activity or send the pending intent of the opened notification,
     * then mark the push as opened on the server.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        mServer = intent.getStringExtra("push_server");
        mAppUniqueId = intent.getStringExtra("app_unique_id");
        mRegistrationId = intent.getStringExtra("registration_id");
        // is_dev is read only when present, so an absent extra leaves mIsDev with the value it
        // already holds.
        if (intent.hasExtra("is_dev"))
            mIsDev = intent.getBooleanExtra("is_dev", false);
        if (intent.hasExtra("activity_to_start_intent")) {
            activityToStartIntent = intent.getParcelableExtra("activity_to_start_intent");
        }
        if (intent.hasExtra("pending_intent_to_send")) {
            pendingIntentToSend = intent.getParcelableExtra("pending_intent_to_send");
        }
        // _id comes from the notification extras bundle that the builder copies in, not from a key
        // the builder sets itself.
        if (intent.hasExtra("_id"))
            mNotificationId = intent.getStringExtra("_id");

        boolean error = false;
        // The builder stores exactly one of the two targets, so having neither marks a malformed
        // intent.
        if ((activityToStartIntent == null) && (pendingIntentToSend == null)) {
            error = true;
        }
        if ((mServer == null) || (mAppUniqueId == null) || (mRegistrationId == null) || (mNotificationId == null)
                || error) {
            // Every required extra is checked before any action, so a malformed intent opens
            // nothing and sends no tracking call.
            throw new IllegalArgumentException("Missing Intent extra, check bundleInPendingIntent parameters " +
                    "mServer=" + mServer + " " +
                    "mAppUniqueId=" + mAppUniqueId + " " +
                    "mRegistrationId=" + mRegistrationId + " " +
                    "mNotificationId=" + mNotificationId);
        }

        // A notification id of the literal text "null" turns off tracking only; the target is
        // still opened.
        boolean openTracking = !mNotificationId.equals("null");

        if (activityToStartIntent != null) {
            // A service has no task of its own to start an activity in.
            activityToStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityToStartIntent);
        } else if (pendingIntentToSend != null) {
            try {
                pendingIntentToSend.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent is only logged, and the open is still tracked below.
                e.printStackTrace();
            }
        }

        if (openTracking) {
            postDataOpened(intent);
        }
    }

    private void postDataOpened(Intent intent) {
        Map<String, String> params = buildParamsForMarkPushOpened(mRegistrationId, mAppUniqueId, mNotificationId, mIsDev);
        try {
            PPSServerUtils.post(this, mServer, "/api/markPushOpened.xml", params, true);
        } catch (IOException e) {
            // Network failures are printed and dropped, so a failed tracking call is not retried.
            e.printStackTrace();
        }
    }
}
