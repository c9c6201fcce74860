/*
 * Turns a received push data map into either an in-app prompt or a single system notification.
 * handlePush records the push's user id in a SharedSystem and reads the PayControl version from
 * the "type" field. It then calls sendNotification with the total stored push count. A visible,
 * unblocked main activity processes the push itself; otherwise a notification on a per-version
 * channel replaces any earlier one under id 0. hideAllNotifications removes that notification.
 */
package ru.zaltevio.mydss.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class PayControlMessagingService {

    /**
     * The version, 1 or 2, is appended to this prefix to form the channel id, so each version has
     * its own channel settings.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "mydss_notification_channel_v";

    public static void handlePush(Context mContext, Map<String, String> data) {
        String logString = "Data: " + parseData(data) + "\n";
        LogSystem.e("Push", "received push: " + logString);

        //get push id from data (if push is a paycontrol push), if count of push ids > 0 we must show notify
        SharedSystem sharedSystem;
        // When no application or shared system is available, a new SharedSystem on the application
        // context is used, so the push id is still recorded.
        if (MyApplication.getApplication() == null ||
                MyApplication.getApplication().getSharedSystem() == null)
            sharedSystem = new SharedSystem(mContext.getApplicationContext());
        else
            //get shared system from MyApplication (we don't make an instance of SharedSystem)
            sharedSystem = MyApplication.getApplication().getSharedSystem();

        // A push counts as PayControl only when its data holds a non-null "userid" value;
        // otherwise version stays 0 and no notification is shown.
        boolean isPaycontrol = getPushUserId(data) != null;
        int version = 0;
        //add push id for paycontrol push and get paycontrol version (to create channel)
        if (isPaycontrol) {
            sharedSystem.addPush_ids(getPushUserId(data));
            version = getPayControlVersion(data);
        }
        LogSystem.e("Push", "version: " + version);
        // Non-PayControl pushes still reach sendNotification with isPaycontrol false, where only
        // the intent is built.
        sendNotification(mContext, sharedSystem.getAllPushCount(), isPaycontrol, version);
    }

    private static String parseData(Map<String, String> data) {
        String dataString = "";
        if (data != null && !data.isEmpty()) {
            // Each entry adds a "key = value" line; a null or empty map gives an empty string.
            for (String key : data.keySet()) {
                dataString += key + " = " + data.get(key) + "\n";
            }
        }
        return dataString;
    }


    private static String getPushUserId(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            String userid = null;
            if (data.containsKey("userid")) {
                userid = data.get("userid");
                if (userid != null)
                    return userid;
            }
        }
        return null;
    }

    private static int getPayControlVersion(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            String type = null;
            if (data.containsKey("type")) {
                type = data.get("type");
            }
            // Any type other than "PayControl_v2" (case ignored), including a missing key, gives
            // 1; for example, "paycontrol_V2" gives 2.
            return "PayControl_v2".equalsIgnoreCase(type) ? 2 : 1;
        }
        return 1;
    }

    private static void sendNotification(final Context mContext, final int countPush, boolean isPaycontrol, final int version) {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        LogSystem.e("Service", "sendNotification::isPaycontrol = " + isPaycontrol + ", countPush = " + countPush);

        if (isPaycontrol && countPush > 0) {
            // When the app is visible and unblocked, the activity handles the push on its own
            // handler and isPaycontrol is cleared, so no system notification follows.
            if (MyApplication.isVisible() && MainActivity.getActivity() != null &&
                    !MainActivity.getActivity().isFinishing() && !SharedUtils.getInstance().isBlockApp()) {
                MainActivity.getActivity().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getActivity().processNotification(true);
                    }
                });
                isPaycontrol = false;
            }
            // The "data" extra is set even when the in-app path was taken.
            intent.putExtra("data", true);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one pending intent and
        // refresh its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        //create notification only if push is a paycontrol push and push count > 0
        if (isPaycontrol && countPush > 0 && manager != null) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            //create new channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Version 2 gets a low-importance channel without sound or vibration; version 1
                // gets a default-importance channel with the default sound and vibration. Android
                // keeps the settings of a channel id that already exists.
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                if (version == 2)
                    importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + version, "PayControl Notifications", importance);

                if (version == 2) {
                    notificationChannel.setSound(null, null);
                    notificationChannel.enableVibration(false);
                } else {
                    notificationChannel.setSound(defaultSoundUri, null);
                    notificationChannel.enableVibration(true);
                }
                manager.createNotificationChannel(notificationChannel);
            }

            //notification text: push count with its plural form
            String notificationText = Utils.plurarToString(countPush, mContext.getResources().getStringArray(R.array.array_send_push), true);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID + version)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(mContext.getString(R.string.app_name))
                    .setContentText(notificationText)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            // These builder settings mirror the channel settings for devices before Android O,
            // which have no channels; version 2 only shows lights and alerts once.
            if (version != 2)
                notificationBuilder.setSound(defaultSoundUri);
            else {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                notificationBuilder.setOnlyAlertOnce(true);
            }

            //show notification if MainActivity is not running or the app is not blocked
            if (MainActivity.getActivity() == null || !SharedUtils.getInstance().isBlockApp()) {
                LogSystem.e("Service", "notify = " + true);
                try {
                    //for paycontrol version 2 push the notification is shown with a delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cancelling all of the app's notifications before posting under id 0
                            // leaves at most one on screen, and it carries the latest count.
                            manager.cancelAll();
                            manager.notify(0 /* ID of notification */, notificationBuilder.build());
                        }
                    }, version == 2 ? 2000 : 0);
                } catch (Exception e) {
                    LogSystem.e("MessagingService", "Failed to post notification", e);
                }
            }
        }
    }

    public static void hideAllNotifications(Context mContext) {
        if (mContext != null) {
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancel(0);
        }
    }

    private static int getNotificationIcon() {
        // From Lollipop on, the paycontrol_push icon is used; on earlier versions the app icon is
        // used.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.paycontrol_push : R.mipmap.icon;
    }


}
