package fr.velnerel.pps.lib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Class to build Intent when the notification is received
 */
public class OKPPSPendingIntentBuilder {

    private PendingIntent mPendingIntentToSend = null;
    private int mNotificationId = 0;
    private Intent mActivityToStartIntent = null;
    private Context mContext = null;
    private String mAppUniqueId = null;
    private String mRegistrationId = null;
    /**
     * Default server, used unless setServerUrl is called.
     */
    private String mServer = "https://pushserver.example";
    private Bundle mNotificationIntentExtras = null;
    /**
     * Boxed so createIntent can leave out "is_dev" when unset, but the constructor always sets it.
     */
    private Boolean mIsDev = null;

    public OKPPSPendingIntentBuilder(Context context, boolean isDev, Bundle extras, String pushAppUniqueId, String pushDevAppUniqueId) {
        mContext = context;
        mNotificationIntentExtras = extras;
        mIsDev = isDev;
        // The dev flag picks which app id is sent; setIsDev later does not change this choice.
        mAppUniqueId = mIsDev ? pushDevAppUniqueId : pushAppUniqueId;
        // Read once at build time; if no registration id is stored yet, the service will get none
        // and throw when the notification is opened.
        mRegistrationId = OKPPSRegistrationHelper.getRegistrationId(context);
    }

    /**
     * Set the server url in order to send tracking information to the right server
     *
     * @param url server url
     */
    public OKPPSPendingIntentBuilder setServerUrl(String url) {
        if (TextUtils.isEmpty(url))
            throw new IllegalArgumentException("ServerUrl cannot be null or empty");
        mServer = url;
        return this;
    }

    /**
     * Set the intent to send when the notification is pressed
     *
     * @param activityToStart activity to send
     * @return instance of the builder
     */
    public OKPPSPendingIntentBuilder setActivityToStartIntent(Intent activityToStart) {
        if (activityToStart == null)
            throw new IllegalArgumentException("ActivityToStartIntent cannot be null");
        mActivityToStartIntent = activityToStart;
        return this;
    }

    /**
     * Tell the service whether this is the development version
     *
     * @param isDevVersion boolean
     * @return instance of the builder
     */
    public OKPPSPendingIntentBuilder setIsDev(boolean isDevVersion) {
        mIsDev = isDevVersion;
        return this;
    }

    /**
     * Set the pending intent to send when the notification is pressed
     *
     * @param pendingIntent the pending intent
     * @return the instance of the builder
     */
    public OKPPSPendingIntentBuilder setPendingIntentToSend(PendingIntent pendingIntent, int notificationId) {
        if (pendingIntent == null)
            throw new IllegalArgumentException("PendingIntentToSend cannot be null");
        // Also used as the PendingIntent request code.
        mNotificationId = notificationId;
        mPendingIntentToSend = pendingIntent;
        return this;
    }

    private Intent createIntent(Class classToStart) {
        Intent intent = new Intent(mContext, classToStart);
        // Each notification's intent is its own PendingIntent, with its own extras, whatever the
        // request code.
        intent.setData(Uri.parse("okpps://notification/" + UUID.randomUUID()));
        // send given extras bundle to intent service
        if (mNotificationIntentExtras != null)
            intent.putExtras(mNotificationIntentExtras);
        if (mIsDev != null)
            intent.putExtra("is_dev", mIsDev);
        intent.putExtra("app_unique_id", mAppUniqueId);
        intent.putExtra("registration_id", mRegistrationId);
        intent.putExtra("push_server", mServer);
        if (mActivityToStartIntent != null)
            intent.putExtra("activity_to_start_intent", mActivityToStartIntent);
        else if (mPendingIntentToSend != null)
            intent.putExtra("pending_intent_to_send", mPendingIntentToSend);
        return intent;
    }

    /**
     * Build the main PendingIntent to send when opening notification
     *
     * @return the Pending Intent
     */
    public PendingIntent buildPendingIntent() {
        //check if at least one arguments is missing
        if (mActivityToStartIntent == null && mPendingIntentToSend == null)
            throw new IllegalStateException("You should provide an activity to start or a pending intent to send");
        // Rejecting both keeps the service's choice unambiguous.
        if (mActivityToStartIntent != null && mPendingIntentToSend != null)
            throw new IllegalStateException("You should provide an activity to start OR a pending intent to send, not both");

        Intent intent = createIntent(OKPPSOpenIntentService.class);
        return PendingIntent.getService(mContext, mNotificationId, intent, 0);
    }

    /**
     * Build the PendingIntent to send when deleting notification (from swiping notification for example)
     *
     * @return the Pending Intent
     */
    public PendingIntent buildDeleteIntent() {
        // Unlike buildPendingIntent, no target is required here.
        Intent intent = createIntent(OKPPSDismissIntentService.class);
        return PendingIntent.getService(mContext, mNotificationId, intent, 0);
    }
}
