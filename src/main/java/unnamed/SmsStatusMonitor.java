/*
 * Watches the SMS_SENT broadcast for an activity and passes each sent result to an
 * SmsStatusListener; it sends nothing itself. setStatusListener must be called before onStart,
 * because registration is skipped while no listener is set. onStop removes the receiver. The
 * receiver also removes itself after handling one broadcast, so each registration reports at most
 * one result. Result codes are turned into the same messages that SmsSender uses.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;

public class SmsStatusMonitor {

    public static final String TAG = LogUtils.tagFor(SmsStatusMonitor.class);

    private Activity activity;
    private SmsStatusListener statusListener;
    private BroadcastReceiver receiver;

    private Handler mHandler;

    /**
     * timeoutRunnable compares these two: a result counts as outstanding only while sentTime is
     * greater than resultTime.
     */
    private long sentTime;
    private long resultTime;

    public interface ConnectionListener {
        void onReady();
    }

    public SmsStatusMonitor(Activity activity) {
        this.activity = activity;
        mHandler = new Handler();
    }

    /**
     * Does nothing unless both the activity and a status listener are present.
     */
    public void onStart() {
        LogUtils.logDebug("SMS Manager", " Starting the manager");
        registerSmsReceiver();
    }

    public void onStop() {
        LogUtils.logDebug("SMS Manager", " Stopping the manager");
        unregisterSmsReceiver();
    }

    public interface SmsStatusListener {
        void onSuccess();

        void onError(String errorMsg);
    }

    public void setStatusListener(SmsStatusListener statusListener) {
        this.statusListener = statusListener;
    }


    /**
     * Needs both the activity and a listener. Any receiver registered earlier is removed before
     * the new one is added.
     */
    private void registerSmsReceiver() {
        if (activity == null || statusListener == null) {
            return;     //cant register
        }

        unregisterSmsReceiver();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.logDebug(TAG, "SMS ResultCode : " + getResultCode());
                // Stamped first, so the comparison in timeoutRunnable treats the send as finished
                // whatever the result code.
                resultTime = System.currentTimeMillis();
                // RESULT_OK maps to onSuccess, the four named error codes map to short texts, and
                // any other code gives "Something went wrong".
                switch (getResultCode()) {
                    case Activity.RESULT_OK: {
                        if (statusListener != null){
                            statusListener.onSuccess();
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                        if (statusListener != null){
                            LogUtils.logDebug(TAG, "SMS Error Details :" + intent.getStringExtra("errorCode"));
                        }
                        statusListener.onError("Generic failure");
                        break;
                    }
                    case SmsManager.RESULT_ERROR_RADIO_OFF: {
                        if (statusListener != null) {
                            statusListener.onError("Radio off");
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_NO_SERVICE: {
                        if (statusListener != null) {
                            statusListener.onError("No service");
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_NULL_PDU: {
                        if (statusListener != null) {
                            statusListener.onError("Null PDU");
                        }
                        break;
                    }
                    default: {
                        if (statusListener != null) {
                            statusListener.onError("Something went wrong");
                        }
                        break;
                    }
                }
                // The receiver removes itself after one result, so later broadcasts go unseen
                // until onStart registers it again.
                unregisterSmsReceiver();
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("com.zendeza.lite.SMS_SENT"));
        LogUtils.logDebug(TAG, "Registered broadcast for " + activity.getClass().getSimpleName());
    }

    /**
     * The receiver field stays set after the receiver removes itself, so a later onStop tries to
     * unregister it again. The IllegalArgumentException this raises is caught and printed.
     */
    private void unregisterSmsReceiver() {
        if (activity == null) {
            LogUtils.logDebug(TAG, "unable to unregister.. no context");
        } else {
            if (receiver == null) {
                LogUtils.logDebug(TAG, "unable to unregister. Broadcast is null");
            }

            if (receiver != null) {
                try {
                    activity.unregisterReceiver(receiver);
                    LogUtils.logDebug(TAG, "Unregistering broad cast for " + activity.getClass().getSimpleName());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.logDebug(TAG, "AutoComplete Runnable executing...");
            // Reports a failure only while the send is still outstanding and a listener is set.
            if (sentTime > resultTime && statusListener != null) {
                statusListener.onError("Unable to send SMS. Please try again");
            }
        }
    };
}
