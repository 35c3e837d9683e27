/*
 * Tells the push server that the user dismissed a notification. onHandleIntent fills the inherited
 * server, app id, registration id, dev flag and notification id from the intent extras and rejects
 * the intent if any required value is null; postDataDismissed then sends the mark-opened
 * parameters plus a dismiss action to /api/markPushOpened.xml.
 */
package fr.velnerel.pps.lib;

import android.content.Intent;

import java.io.IOException;
import java.util.Map;

public class OKPPSDismissIntentService extends OKPPSIntentService {
    private static final String TAG = "OKPPSDismissIntentService";

    public OKPPSDismissIntentService() {
        super("OKPPSDismissIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These three overwrite the defaults even when the extra is absent, leaving null, which
        // the check below rejects.
        mServer = intent.getStringExtra(EXTRA_PUSH_SERVER);
        mAppUniqueId = intent.getStringExtra(EXTRA_APP_UNIQUE_ID);
        mRegistrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        if (intent.hasExtra(EXTRA_IS_DEV)) {
            mIsDev = intent.getBooleanExtra(EXTRA_IS_DEV, false);
        }
        // Without this extra the id keeps its default string "null", and that value skips the post
        // below.
        if (intent.hasExtra(KEY_ID)) {
            mNotificationId = intent.getStringExtra(KEY_ID);
        }
        if (mServer == null || mAppUniqueId == null || mRegistrationId == null
                || mNotificationId == null) {
            throw new IllegalArgumentException("Missing Intent extra, check"
                    + " bundleInPendingIntent parameters"
                    + " mServer=" + mServer + " mAppUniqueId="
                    + mAppUniqueId + " mRegistrationId=" + mRegistrationId
                    + " mNotificationId=" + mNotificationId);
        }

        if (!mNotificationId.equals("null")) {
            postDataDismissed(intent);
        }
    }

    private void postDataDismissed(Intent intent) {
        Map<String, String> params;
        params = buildParamsForMarkPushOpened(mRegistrationId,
                mAppUniqueId,
                mNotificationId,
                mIsDev);
        // Same fields as a mark-opened call, told apart only by this action value.
        params.put("api_mark_read[action]", "dismiss");

        try {
            PPSServerUtils.post(this, mServer, "/api/markPushOpened.xml",
                    params, true);
        } catch (IOException e) {
            // A network failure is only printed; the dismissal is not sent again.
            e.printStackTrace();
        }
    }
}
