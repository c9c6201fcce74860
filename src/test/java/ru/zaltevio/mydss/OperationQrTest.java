/*
 * Covers operation QRs scanned from the drawer. Each test issues a key and an operation of a given
 * type on the test server, scans the operation's QR to reach TransactionFragment, and presses
 * confirm or decline. It then follows CodeFragment to an InfoFragment, an ErrorFragment or an
 * inline error. Server state read back through /admin/operation checks both the outcome and the
 * channel the code arrived by. The type chosen at creation decides the path: OnlinePush and
 * OnlineUrl send the code, while Offline only displays it.
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CodeFragment;
import ru.zaltevio.mydss.fragments.EnterPwdFragment;
import ru.zaltevio.mydss.fragments.ErrorFragment;
import ru.zaltevio.mydss.fragments.InfoFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.TransactionFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;

/** Job 5: the drawer's scan item on an operation QR, the code, and what the server makes of it. */
@RunWith(RobolectricTestRunner.class)
public class OperationQrTest {

    /** A password key: the default password fails, EnterPwdFragment unlocks, the code goes to the server. */
    @Test
    public void scannedOperationIsConfirmedOnServer() throws Exception {
        MainActivity main = TestApp.ready();
        // The nanoTime suffix gives this test its own user, so its operation is not mixed with
        // other tests' operations.
        String user = "op-" + System.nanoTime();
        TestApp.addKey(main, TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\"}").getString("qr"),
                "Card", "Secret#2024");
        // After locking, the next operation has to unlock the key, and a key with a real password
        // asks for it.
        TestApp.lockKeys(main);
        JSONObject op = operation(user, "Payment 100 RUB", "OnlinePush");
        // Frame capture is set up before the code screen exists, so its first frames are caught.
        List<String> firstFrames = TestApp.firstCodeFrames(main, CodeFragment.class);

        scan(main, op.getString("qr"));
        // The operation text from the server is shown on TransactionFragment.
        assertTrue(texts().contains("Payment 100 RUB"));
        TestApp.click(view(), R.id.btn_confirm_operation);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof EnterPwdFragment);
        // The password screen names the key it unlocks.
        assertTrue(texts().contains("Card"));

        ((EditText) view().findViewById(R.id.et_enter_pwd)).setText("Secret#2024");
        TestApp.click(view(), R.id.btn_continue);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof CodeFragment);
        // The countdown's first frame is in seconds, as its ticks are.
        assertEquals(main.getString(R.string.txt_time_for_confirm, 60), firstFrames.get(0));
        // An online operation shows the checking message while the code is sent.
        assertTrue(texts().contains(main.getString(R.string.msg_online_checking_confirm)));

        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof InfoFragment);
        assertTrue(texts().contains(main.getString(R.string.msg_transaction_confirm_success)));
        JSONObject state = TestApp.admin("/admin/operation/" + op.getString("id"), null);
        // The confirmed state arrived over the push channel, matching the OnlinePush type.
        assertEquals("confirmed", state.getString("state"));
        assertEquals("push", state.getString("channel"));
    }

    /** Offline: the key opens with the default password, the code only shows, the server's offline check takes it, and it runs out. */
    @Test
    public void offlineCodeIsAcceptedAndExpires() throws Exception {
        MainActivity main = TestApp.ready();
        String user = "off-" + System.nanoTime();
        // interval 30 is what the 31-second wait below is meant to outlast.
        TestApp.addKey(main, TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\",\"interval\":30}")
                .getString("qr"), "Offline", null);
        TestApp.lockKeys(main); // the default password unlocks it: no password screen
        JSONObject op = operation(user, "Transfer 5", "Offline");

        scan(main, op.getString("qr"));
        TestApp.click(view(), R.id.btn_confirm_operation);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof CodeFragment);
        // Spaces only group the digits on screen, and stripping them gives the 6-character code
        // the server checks.
        String code = ((TextView) view().findViewById(R.id.txt_code_value)).getText().toString().replace(" ", "");
        assertEquals(6, code.length());
        // The checking label stays invisible because nothing is sent for an offline code.
        assertEquals(View.INVISIBLE, view().findViewById(R.id.txt_code_checking).getVisibility());
        assertTrue(TestApp.admin("/admin/offline-check", "{\"id\":\"" + op.getString("id") + "\",\"code\":\""
                + code + "\"}").getBoolean("ok"));
        // The offline check accepts the code without changing the operation, which stays pending.
        assertEquals("pending", TestApp.admin("/admin/operation/" + op.getString("id"), null).getString("state"));

        // The key's 30 s pass: the dialog leads to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The dialog may be missing if none appeared, hence the assertNotNull with a message.
        AlertDialog d = TestApp.dialog();
        assertNotNull("expiry dialog", d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment);
    }

    /**
     * Decline through the online-confirm URL; the same operation again is refused by the server
     * and its message shows inline.
     */
    @Test
    public void declineByUrlThenServerRefusal() throws Exception {
        MainActivity main = TestApp.ready();
        String user = "dec-" + System.nanoTime();
        TestApp.addKey(main, TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\"}").getString("qr"), "Dec", null);
        JSONObject op = operation(user, "Subscription", "OnlineUrl");

        scan(main, op.getString("qr"));
        // Decline passes through the same CodeFragment, which shows the decline label.
        TestApp.click(view(), R.id.btn_decline_operation);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof CodeFragment);
        assertTrue(texts().contains(main.getString(R.string.txt_decline_code)));
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof InfoFragment);
        assertTrue(texts().contains(main.getString(R.string.msg_transaction_decline_success)));
        JSONObject state = TestApp.admin("/admin/operation/" + op.getString("id"), null);
        assertEquals("declined", state.getString("state"));
        // The url channel matches the OnlineUrl type.
        assertEquals("url", state.getString("channel"));

        // btn_complete leaves InfoFragment, so the drawer can be used for the second scan.
        TestApp.click(view(), R.id.btn_complete);
        scan(main, op.getString("qr"));
        TestApp.click(view(), R.id.btn_confirm_operation);
        // The server's refusal stays on CodeFragment and is signalled by img_code_error becoming
        // visible, rather than by an ErrorFragment.
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof CodeFragment
                && view().findViewById(R.id.img_code_error).getVisibility() == View.VISIBLE);
        // The screen texts are the failure message, and the server's refusal is expected wrapped
        // in msg_confirm_error.
        assertTrue(texts().toString(), texts().contains(main.getString(R.string.msg_confirm_error, "Операция уже обработана")));
        // The refused confirm leaves the declined state unchanged.
        assertEquals("declined", TestApp.admin("/admin/operation/" + op.getString("id"), null).getString("state"));
    }

    /** A server that does not know the key (401) gives the confirm or decline code error. */
    @Test
    public void unknownKeyOnServerGivesCodeError() throws Exception {
        // A second server process, whose base URL is given to the key, is destroyed in finally so
        // it does not outlive the test.
        TestApp.Server other = new TestApp.Server("0", TestApp.dataDir());
        try {
            MainActivity main = TestApp.ready();
            String user = "auth-" + System.nanoTime();
            // The key's online-confirm URL leads to a server that does not know it.
            JSONObject k = TestApp.keyJson(TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\"}").getString("qr"));
            // keyJson unpacks the QR, confirmUrl is replaced, and keyQr packs it again, so only
            // the online URL differs from the issued key.
            TestApp.addKey(main, TestApp.keyQr(k.put("confirmUrl", other.base + "/online")), "Auth", null);
            String opQr = operation(user, "Refund", "OnlineUrl").getString("qr");

            // Each pair holds the button to press and the error message expected for it.
            int[][] cases = {{R.id.btn_confirm_operation, R.string.msg_error_confirmation},
                    {R.id.btn_decline_operation, R.string.msg_error_decline}};
            for (int[] c : cases) {
                scan(main, opQr);
                TestApp.click(view(), c[0]);
                TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ErrorFragment);
                assertTrue(texts().contains(main.getString(c[1])));
                TestApp.click(view(), R.id.btn_error_done);
                // btn_error_done returns to MainFragment, so the next case starts from the drawer
                // again.
                TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment);
            }
        } finally {
            other.process.destroy();
        }
    }

    /** An operation for a user with no key on the device. */
    @Test
    public void operationForUserWithoutKey() throws Exception {
        MainActivity main = TestApp.ready();
        String user = "own-" + System.nanoTime();
        TestApp.addKey(main, TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\"}").getString("qr"), "Own", null);
        // The operation is issued to a different user id, so no key on the device matches it.
        JSONObject op = operation("other-" + user, "Not mine", "OnlinePush");

        scan(main, op.getString("qr"));
        TestApp.click(view(), R.id.btn_confirm_operation);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ErrorFragment);
        assertTrue(texts().contains(main.getString(R.string.error_no_keys_registered_on_device)));
        TestApp.click(view(), R.id.btn_error_done);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment);
        // Nothing reached the server, and the operation stays pending.
        assertEquals("pending", TestApp.admin("/admin/operation/" + op.getString("id"), null).getString("state"));
    }

    private static JSONObject operation(String user, String text, String type) throws Exception {
        // The body is built with JSONObject, so the text is escaped as JSON.
        return TestApp.admin("/admin/operation", new JSONObject().put("userId", user).put("text", text)
                .put("type", type).toString());
    }

    /** The drawer's scan item (position 1), then the operation QR, up to TransactionFragment. */
    private static void scan(MainActivity main, String qr) throws Exception {
        TestApp.drawerItem(main, 1);
        assertNull("the scanner took the code", TestApp.scan(main, qr));
        // The app then reads the QR and shows the operation on TransactionFragment.
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof TransactionFragment);
    }

    private static View view() {
        return FragmentSystem.getCurrentFragment().getView();
    }

    private static List<String> texts() {
        return TestApp.texts(view());
    }
}
