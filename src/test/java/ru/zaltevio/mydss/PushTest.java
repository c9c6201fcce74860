/*
 * Checks the app's push handling under Robolectric. Each test starts the app through TestApp,
 * creates keys and operations on the stub server's admin endpoints, and adds keys through the
 * screens. It then calls the Firebase or HMS messaging service directly and checks the shared push
 * count, badge, snackbar, system notifications and each key's server record. The helpers build the
 * push payload, read the shadow notification manager and fetch a key's server record by its "kid".
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altatro.paycontrol.sdk.PushNotificationData;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.RegistrationPushFragment;
import ru.zaltevio.mydss.fragments.ViewTransactionFragment;
import ru.zaltevio.mydss.push.HuaweiMessagingService;
import ru.zaltevio.mydss.push.MyFirebaseMessagingService;
import ru.zaltevio.mydss.utils.FragmentSystem;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * hmsTokenWhenFirebaseFails switches Firebase off, so this resets the static flag and each
     * test starts with Firebase available.
     */
    @After
    public void firebaseBack() {
        FirebaseMessaging.setAvailable(true);
    }

    /** A push for a user with a key: count, badge, snackbar, its action opens the operation. */
    @Test
    public void pushOpensConfirmation() throws Exception {
        MainActivity main = TestApp.ready();
        // The admin reply carries the key QR under "qr", which addKey scans, and the "kid" that
        // serverKey later uses to read the key back.
        JSONObject key = TestApp.admin("/admin/key", "{\"userId\":\"u1\",\"systemId\":\"s1\"}");
        TestApp.addKey(main, key.getString("qr"), "one", null);
        // Queues an operation for u1; its text is what the transaction screen must show once the
        // snackbar action opens it.
        TestApp.admin("/admin/operation", "{\"userId\":\"u1\",\"text\":\"Pay 100 to Shop\"}");
        View root = main.getWindow().getDecorView();

        // Pushes with no user id, or for a user with no key here, count nothing.
        firebasePush(null, null);
        firebasePush("nobody", null);
        TestApp.idle();
        assertEquals(0, main.getSharedSystem().getAllPushCount());

        // A push for u1 is handled through the main looper, so the test waits for the snackbar
        // text instead of asserting at once.
        firebasePush("u1", null);
        TestApp.waitFor(() -> TestApp.texts(root).contains(str(R.string.txt_new_operation_for_confirm)));
        assertEquals(1, main.getSharedSystem().getAllPushCount());
        List<String> texts = TestApp.texts(root);
        assertTrue(texts.toString(), texts.contains("новая операция"));
        // The badge shows the pending count as text: one counted push gives "1".
        assertEquals("1", ((TextView) root.findViewById(R.id.txt_keys_exist_budge)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.listitem_menu_badge).getVisibility());
        // The app is in the foreground here, so the push produces a snackbar and no system
        // notification.
        assertTrue(notifications().isEmpty());

        TestApp.click(root, R.id.snackbar_action);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewTransactionFragment);
        // Reaching the transaction screen also leaves the confirmation list fragment in place.
        assertNotNull(FragmentSystem.getConfirmTransactionsFragment());
        assertTrue(TestApp.texts(root).contains("Pay 100 to Shop"));
    }

    /** A tablet turned on the main screen still shows the pending count on its new panels. */
    @Test
    @Config(qualifiers = "sw600dp-port")
    public void turnedTabletKeepsTheCount() throws Exception {
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, TestApp.admin("/admin/key", "{\"userId\":\"t1\",\"systemId\":\"s1\"}").getString("qr"), "one", null);
        firebasePush("t1", null);
        TestApp.waitFor(() -> main.getSharedSystem().getAllPushCount() == 1);
        // "+land" adds landscape to the sw600dp-port qualifiers, which changes only the resources.
        RuntimeEnvironment.setQualifiers("+land");
        // Delivers the new configuration to the activity by hand, so its rebuilt panels must take
        // the count of 1 again.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        TestApp.idle();
        assertEquals("1", ((TextView) main.findViewById(R.id.txt_keys_exist_budge)).getText().toString());
    }

    /**
     * A new HMS token: the stored token changes and each key registers it; the key whose handle
     * is gone (as after a restart) asks its password first. A second pass registers nothing.
     */
    @Test
    public void newTokenRegistersEachKeyAndAsksLockedKeyPassword() throws Exception {
        MainActivity main = TestApp.ready();
        JSONObject k1 = TestApp.admin("/admin/key", "{\"userId\":\"r1\",\"systemId\":\"s1\"}");
        JSONObject k2 = TestApp.admin("/admin/key", "{\"userId\":\"r2\",\"systemId\":\"s1\"}");
        TestApp.addKey(main, k1.getString("qr"), "open", null);
        // The second key gets the password "Secret-77". lockKeys frees every key handle, so only
        // this key needs its password before it can register again.
        TestApp.addKey(main, k2.getString("qr"), "locked", "Secret-77");
        TestApp.lockKeys(main);

        // A fresh HMS service instance is handed the token, as the HMS client would hand it over.
        Robolectric.buildService(HuaweiMessagingService.class).create().get().onNewToken("hms-token-2");
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof RegistrationPushFragment);
        assertEquals("hms-token-2", main.getSharedSystem().getCurrentDeviceToken());
        assertEquals(PushNotificationData.ServiceType.HMS, main.getSharedSystem().getCurrentPushServiceType());
        View root = main.getWindow().getDecorView();
        // The key without a password registers at once, and its success message names it.
        TestApp.waitFor(() -> TestApp.texts(root).contains(success("open")));
        View v = FragmentSystem.getCurrentFragment().getView();
        assertTrue(TestApp.texts(v).contains("locked"));
        ((EditText) v.findViewById(R.id.et_enter_pwd)).setText("wrong-1");
        TestApp.click(v, R.id.btn_continue);
        // A wrong password leaves the registration screen in place and asks again.
        assertTrue(FragmentSystem.getCurrentFragment() instanceof RegistrationPushFragment);
        ((EditText) v.findViewById(R.id.et_enter_pwd)).setText("Secret-77");
        TestApp.click(v, R.id.btn_continue);
        // Only the right password lets the second key send the new token to the server.
        TestApp.waitFor(() -> "hms-token-2".equals(serverKey(k2).getString("token")));
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment);
        // Both server records must hold the new token and the service name "HMS".
        for (JSONObject k : new JSONObject[]{k1, k2}) {
            JSONObject s = serverKey(k);
            assertEquals("hms-token-2", s.getString("token"));
            assertEquals("HMS", s.getString("service"));
        }
        TestApp.waitFor(() -> TestApp.texts(root).contains(success("locked")));

        // The next start's pass finds every key registered with this token: no password asked.
        TestApp.lockKeys(main);
        // A second start with the handles freed again must not ask for a password, because both
        // keys already hold this token.
        MainActivity again = TestApp.ready();
        TestApp.idle();
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        // No visible text starts with "Ключ", so no key password prompt is shown.
        assertTrue(TestApp.texts(again.getWindow().getDecorView()).stream().noneMatch(t -> t.startsWith("Ключ")));
    }

    /** Without Firebase the token comes from HMS, and a key registers it with its service. */
    @Test
    public void hmsTokenWhenFirebaseFails() throws Exception {
        // Firebase is made unavailable before the start, so the token fetch falls through to HMS.
        FirebaseMessaging.setAvailable(false);
        MainActivity main = TestApp.ready();
        // The HMS token is kept from the HMS thread: the token first, its service a moment later.
        TestApp.waitFor(() -> main.getSharedSystem().getCurrentPushServiceType() == PushNotificationData.ServiceType.HMS);
        JSONObject key = TestApp.admin("/admin/key", "{\"userId\":\"h1\",\"systemId\":\"s1\"}");
        TestApp.addKey(main, key.getString("qr"), "hms", null);
        // The key is registered while addKey runs, so its server record already holds the stored
        // token and service.
        JSONObject s = serverKey(key);
        assertEquals(main.getSharedSystem().getCurrentDeviceToken(), s.getString("token"));
        assertEquals("HMS", s.getString("service"));
    }

    /**
     * In the background a push shows the count on its version's channel; the tap brings the app
     * to the front (notifications cleared) on the user's confirmation.
     */
    @Test
    public void backgroundPushNotifiesAndTapOpensConfirmation() throws Exception {
        // launch() is used instead of ready() so the test keeps the controller and can take the
        // activity into the background and back.
        ActivityController<MainActivity> c = TestApp.launch();
        MainActivity main = c.get();
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        JSONObject key = TestApp.admin("/admin/key", "{\"userId\":\"b1\",\"systemId\":\"s1\"}");
        TestApp.addKey(main, key.getString("qr"), "one", null);
        // Pausing and stopping the activity marks the app as not visible, which sends pushes to
        // system notifications.
        c.pause().stop();
        assertFalse(MyApplication.isVisible());

        // An HMS push with no "type" is shown on the v1 channel.
        huaweiPush("b1", null);
        TestApp.waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("mydss_notification_channel_v1", n.getChannelId());
        assertEquals("У вас 1 новая операция", shadowOf(n).getContentText().toString());

        // A Firebase push with type "PayControl_v2" replaces the one notification rather than
        // adding one. The count becomes 2, with the plural wording, on the v2 channel at low
        // importance.
        firebasePush("b1", "PayControl_v2");
        TestApp.waitFor(() -> "mydss_notification_channel_v2".equals(notifications().get(0).getChannelId()));
        n = notifications().get(0);
        assertEquals(1, notifications().size());
        assertEquals("У вас 2 новые операции", shadowOf(n).getContentText().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager().getNotificationChannel("mydss_notification_channel_v2").getImportance());

        // The tap is replayed by delivering the pending intent's saved Intent to the restarted
        // activity through newIntent. Resuming then clears all notifications and opens the
        // confirmation list.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        c.restart().start().newIntent(tap).resume().postResume();
        assertTrue(notifications().isEmpty());
        TestApp.waitFor(() -> FragmentSystem.getConfirmTransactionsFragment() != null);
    }

    /**
     * Fills the success message resource with the key name, as the registration screen shows it.
     */
    private static String success(String keyName) {
        return String.format(str(R.string.msg_registration_key_success), keyName);
    }

    /**
     * Builds the payload both services receive. A null user or type leaves that entry out, so
     * firebasePush(null, null) sends an empty map.
     */
    private static Map<String, String> data(String user, String type) {
        Map<String, String> d = new HashMap<>();
        if (user != null) {
            d.put("userid", user);
        }
        if (type != null) {
            d.put("type", type);
        }
        return d;
    }

    /**
     * Creates a new service instance for each push and passes the payload through a RemoteMessage.
     */
    private static void firebasePush(String user, String type) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(
                new com.google.firebase.messaging.RemoteMessage("bank", "Bank", "New operation", data(user, type)));
    }

    private static void huaweiPush(String user, String type) {
        Robolectric.buildService(HuaweiMessagingService.class).create().get().onMessageReceived(
                new com.huawei.hms.push.RemoteMessage("bank", "Bank", "New operation", data(user, type)));
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    /**
     * A GET, because the body is null, for the server's stored record of the key with this "kid".
     */
    private static JSONObject serverKey(JSONObject key) throws Exception {
        return TestApp.admin("/admin/key/" + key.getString("kid"), null);
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
