/*
 * Runs the background task scheduled for a received push and settles its result, leaving the real
 * work to subclasses. onRunTask reads the receipt time that OKGCMListenerService stored in the
 * extras, calls onTaskParamsReceived, and turns a reschedule request into failure once an hour has
 * passed since receipt.
 */
package fr.velnerel.pps.lib;

import android.text.format.DateUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public abstract class OKGCMTaskService extends GcmTaskService {
    private static final String TAG = "OKGCMTaskService";

    @Override
    public int onRunTask(TaskParams taskParams) {
        taskParams.getTag();
        if (taskParams.getExtras() != null) {
            long receivedTime = taskParams.getExtras().getLong(OKGCMListenerService.EXTRA_KEY_RECEIVED_TIME);
            int result = onTaskParamsReceived(taskParams);
            if (result == GcmNetworkManager.RESULT_RESCHEDULE) {
                // If the extras lack the receipt time, getLong gives 0, so any reschedule fails at
                // once.
                if (System.currentTimeMillis() - receivedTime >= DateUtils.HOUR_IN_MILLIS) {
                    onTaskParamsFailureAfter1h(taskParams);
                    result = GcmNetworkManager.RESULT_FAILURE;
                }
            }
            return result;
        } else {
            // Without extras the task is failed outright after the hook runs.
            onTaskParamsNoParams(taskParams);
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    protected abstract int onTaskParamsReceived(TaskParams taskParams);

    protected abstract void onTaskParamsNoParams(TaskParams taskParams);

    protected abstract void onTaskParamsFailureAfter1h(TaskParams taskParams);

}
