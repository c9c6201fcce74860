/*
 * Receives Huawei push callbacks and feeds them into the app's shared push flow. A new token is
 * logged. It is registered 250 ms later through the main activity, but only while that activity is
 * alive and the token differs from the stored one. Each received message is logged, and its data
 * map goes to PayControlMessagingService.handlePush, which decides what to show.
 */
package ru.zaltevio.mydss.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.altatro.paycontrol.sdk.PushNotificationData;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.LogSystem;

public class HuaweiMessagingService extends HmsMessageService {
    private static final String TAG = "MyFirebaseMessagingService";


    /**
     * Called when a message is sent.
     *
     * @param s message ID.
     */
    @Override
    public void onMessageSent(String s) {
        LogSystem.e(TAG, "==== onMessageSent");
        super.onMessageSent(s);
    }

    /**
     * Called when a new token is generated.
     *
     * @param token token.
     */
    @Override
    public void onNewToken(String token) {
        LogSystem.e(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }


    /**
     * Called when the device receives a message.
     *
     * @param remoteMessage message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogSystem.e(TAG, "==== push");

        String logString = "\nFrom: " + remoteMessage.getFrom() + "\n";
        // A message without a notification part logs an empty title and body rather than failing.
        logString += "Title: " + (remoteMessage.getNotification() == null ? "" : remoteMessage.getNotification().getTitle()) + "\n";
        logString += "Body: " + (remoteMessage.getNotification() == null ? "" : remoteMessage.getNotification().getBody()) + "\n";

        LogSystem.e("Push", "received push: " +logString);

        // Only the data map reaches the shared handler; the title and body are used for logging
        // alone.
        PayControlMessagingService.handlePush(this, remoteMessage.getDataOfMap());
    }

    private void sendRegistrationToServer(final String token) {
        if (MainActivity.getActivity() != null && !MainActivity.getActivity().isFinishing()) {
            // The comparison ignores case, so a token that matches the stored one except for
            // letter case is not registered again.
            if (MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken() != null &&
                    MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken().equalsIgnoreCase(token))
                return;
            // The runnable looks up MainActivity.getActivity() again when it runs, after the 250
            // ms delay, rather than reusing the instance checked above.
            MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.getActivity().registrationPush(new PushNotificationData(PushNotificationData.ServiceType.HMS, token));
                }
            }, 250);
        }
    }
}
