/*
 * Base service for intents about a received push, holding the server, app, registration, dev and
 * notification values that subclasses fill from intent extras. buildParamsForMarkPushOpened turns
 * these values into the form fields of the server's mark-read call; the base onHandleIntent does
 * nothing, so subclasses such as the dismiss service supply the handling.
 */
package fr.velnerel.pps.lib;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class OKPPSIntentService extends IntentService {
    private static final String TAG = OKPPSIntentService.class.getSimpleName();

    /**
     * Extra field to specify the registration id.
     */
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_PUSH_SERVER = "push_server";
    public static final String EXTRA_APP_UNIQUE_ID = "app_unique_id";
    public static final String EXTRA_IS_DEV = "is_dev";
    public static final String EXTRA_ACTIVITY_TO_START_INTENT = "activity_to_start_intent";
    public static final String EXTRA_PENDING_INTENT_TO_SEND = "pending_intent_to_send";
    protected static final String KEY_ID = "_id";
    protected String mServer = ConfigApp.SERVER_PROD_URL;
    protected String mAppUniqueId = "";
    protected String mRegistrationId = "";
    /**
     * The literal string "null" marks a missing notification id, which subclasses test by
     * equality.
     */
    protected String mNotificationId = "null";
    /**
     * Null means no dev flag was given; it then stays out of the request.
     */
    protected Boolean mIsDev = null;

    public OKPPSIntentService(String name) {
        super(name);
    }

    protected static Map<String, String> buildParamsForMarkPushOpened(
            String registrationId,
            String appUniqueId,
            String notificationId,
            Boolean isDev) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("api_mark_read[app]", appUniqueId);
        params.put("api_mark_read[tkey]", registrationId);
        params.put("api_mark_read[notificationId]", notificationId);
        // Example: true sends is_dev=1 and false sends is_dev=0, while null leaves the key out and
        // only logs a warning.
        if (isDev != null) {
            params.put("api_mark_read[is_dev]", isDev ? "1" : "0");
        } else {
            Log.w(TAG, "isDev parameter not specified tp PendingIntentBuilder,"
                    + " could result in unexpected behavior.");
        }
        return params;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /* Nothing here */
    }
}
