/*
 * Sends one SMS at a time to ORDER_NUMBER and turns the radio's sent-status broadcast into a
 * single success or error call on an SmsResultListener. sendSms registers a BroadcastReceiver for
 * the SMS_SENT action, gives SmsManager a PendingIntent for that action, and posts an 8-second
 * timeout on a Handler bound to the thread that built this object. sentTime and resultTime let the
 * timeout tell whether a result has already arrived. The owning activity must call onStart and
 * onStop so the receiver and the timeout follow its lifecycle.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;

public class SmsSender {

    public static final String TAG = LogUtils.tagFor(SmsSender.class);

    /**
     * Where every order message goes, and where the order texts come back from.
     */
    public static final String ORDER_NUMBER = "09000000000";

    private Activity activity;
    private BroadcastReceiver sentReceiver;

    private SmsResultListener resultListener;

    /**
     * Timeouts are posted here and run on the looper of the thread that called the constructor.
     */
    private Handler mHandler;

    /**
     * A send counts as pending while sentTime is greater than resultTime. Both start at 0, so
     * nothing is pending before the first send.
     */
    private long sentTime;
    private long resultTime;

    public SmsSender(Activity activity) {
        this.activity = activity;
        mHandler = new Handler();
    }

    public void sendSms(String message, SmsResultListener resultListener) {
        // Removes any receiver left over from an earlier send. registerSmsReceiver also does this,
        // but it returns early when the new listener is null.
        unregisterSmsReceiver();

        // The listener must be set before registerSmsReceiver runs, because that method refuses to
        // register without one.
        this.resultListener = resultListener;

        PendingIntent sentPendingIntent
                = PendingIntent.getBroadcast(activity, 1000, new Intent("com.zendeza.lite.SMS_SENT"), 0);
        LogUtils.logDebug(TAG, "Register reciever..............");
        registerSmsReceiver();
        // The time is stamped before sending, so any result recorded afterwards makes resultTime
        // at least as late and ends the pending state.
        sentTime = System.currentTimeMillis();
        // No delivery intent is passed, so only the sent status is reported, not whether the
        // message arrived.
        SmsManager.getDefault().sendTextMessage(ORDER_NUMBER, null, message, sentPendingIntent, null);
        // report a failure if no result has arrived when the timeout runs
        mHandler.removeCallbacks(timeoutRunnable);
        // For example, if a send at time t gets no broadcast by t+8000 ms, the timeout calls
        // onError. If the broadcast came first, the timeout does nothing.
        mHandler.postDelayed(timeoutRunnable, 8000);    //8 secs
    }

    public void onStart() {
        LogUtils.logDebug("SMS Manager", " Starting the manager");
        registerSmsReceiver();
        // A send still waiting for its result gets a new timeout.
        if (sentTime > resultTime) {
            mHandler.postDelayed(timeoutRunnable, 8000);
        }
    }

    /**
     * Cancels the timeout. A send still pending at this point gets a fresh 8 seconds on the next
     * onStart.
     */
    public void onStop() {
        LogUtils.logDebug("SMS Manager", " Stopping the manager");
        unregisterSmsReceiver();
        mHandler.removeCallbacks(timeoutRunnable);
    }

    public interface SmsResultListener {
        void onSuccess();

        void onError(String errorMsg);
    }


    private void registerSmsReceiver() {
        if (activity == null || resultListener == null) {
            return;     //cant register
        }

        unregisterSmsReceiver();
        sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.logDebug(TAG, "SMS ResultCode : " + getResultCode());
                // Stamped before the result code is checked, so the timeout treats the send as
                // finished whatever the outcome.
                resultTime = System.currentTimeMillis();
                // RESULT_OK maps to onSuccess, the four named error codes map to short texts, and
                // any other code gives "Something went wrong".
                switch (getResultCode()) {
                    case Activity.RESULT_OK: {
                        if (resultListener != null) {
                            resultListener.onSuccess();
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                        if (resultListener != null) {
                            LogUtils.logDebug(TAG, "SMS Error Details :" + intent.getStringExtra("errorCode"));
                        }
                        resultListener.onError("Generic failure");
                        break;
                    }
                    case SmsManager.RESULT_ERROR_RADIO_OFF: {
                        if (resultListener != null) {
                            resultListener.onError("Radio off");
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_NO_SERVICE: {
                        if (resultListener != null) {
                            resultListener.onError("No service");
                        }
                        break;
                    }
                    case SmsManager.RESULT_ERROR_NULL_PDU: {
                        if (resultListener != null) {
                            resultListener.onError("Null PDU");
                        }
                        break;
                    }
                    default: {
                        if (resultListener != null) {
                            resultListener.onError("Something went wrong");
                        }
                        break;
                    }
                }
            }
        };
        activity.registerReceiver(sentReceiver, new IntentFilter("com.zendeza.lite.SMS_SENT"));
        LogUtils.logDebug(TAG, "Registered broadcast for " + activity.getClass().getSimpleName());
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * That exception is caught and printed instead of being passed to the caller.
     */
    private void unregisterSmsReceiver() {
        if (activity == null) {
            LogUtils.logDebug(TAG, "unable to unregister.. no context");
        } else {
            if (sentReceiver == null) {
                LogUtils.logDebug(TAG, "unable to unregister. Broadcast is null");
            }

            if (sentReceiver != null) {
                try {
                    activity.unregisterReceiver(sentReceiver);
                    LogUtils.logDebug(TAG, "Unregistering broad cast for " + activity.getClass().getSimpleName());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on mHandler and reports a failure only while the send is still pending and a listener
     * is set.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.logDebug(TAG, "AutoComplete Runnable executing...");
            if (sentTime > resultTime && resultListener != null) {
                resultListener.onError("Unable to send SMS. Please try again");
            }
        }
    };
}
