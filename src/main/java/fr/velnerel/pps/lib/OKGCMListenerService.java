package fr.velnerel.pps.lib;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

/**
 * Receives pushes, skips duplicates, and hands new ones to a one-off background task.
 */
public abstract class OKGCMListenerService extends GcmListenerService {
    private static final String TAG = "OKGCMListenerService";

    public static final String EXTRA_KEY_RECEIVED_TIME = "EXTRA_KEY_RECEIVED_TIME";
    public static final String EXTRA_KEY_ID = "_id";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        // An empty bundle is silently ignored.
        if (!data.isEmpty()) {
            String id = data.getString(EXTRA_KEY_ID);
            if (!PPSUtils.isPushAlreadyReceived(getApplicationContext(), data)) {
                // Stamps arrival time so the task service can give up after one hour.
                data.putLong(EXTRA_KEY_RECEIVED_TIME, System.currentTimeMillis());
                Task task = createTask(id, data);
                GcmNetworkManager.getInstance(getApplicationContext()).schedule(task);
            } else {
                // A repeated push is not rescheduled.
                onPushAlreadyReceived(id, data);
            }
        }
    }

    protected abstract Class<? extends GcmTaskService> getTaskServiceClass();

    /**
     * Called when a PUSH with the same id is received twice.
     * In order to have a smart management of a background task
     * it is recommended to use an unique ID on server side.
     *
     * @param id The PUSH id.
     * @param data The PUSH Bundle.
     *
     */
    protected void onPushAlreadyReceived(String id, Bundle data) {
        /* Empty */
    }

    /**
     * Creates a background task using the data received.
     *
     * @param pushId       The PUSH Id.
     * @param data The PUSH data.
     *
     */
    protected Task createTask(String pushId, Bundle data) {
        // Runs within 0 to 60 seconds, only when connected. The push id becomes the tag, and the
        // whole bundle, including the receive time, travels as extras.
        return new OneoffTask.Builder().setService(getTaskServiceClass())
                .setExecutionWindow(0L, 60L)
                .setTag(pushId)
                .setExtras(data)
                .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                .setRequiresCharging(false)
                .build();
    }
}
