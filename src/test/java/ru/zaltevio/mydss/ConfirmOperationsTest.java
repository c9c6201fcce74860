/*
 * Robolectric tests that confirm and decline operations created on the stub server, walking the
 * app's queue one key at a time. Each test adds keys from admin-made QR codes, creates operations
 * for a user id through the admin endpoint, then opens the queue from the confirm button or drawer
 * row 0 and follows the view fragments that FragmentSystem exposes. The server's operation state,
 * read back through the admin endpoint, shows what the app sent. One test starts a second server
 * process and stops it to check how the queue handles an unreachable server and a key that server
 * no longer knows.
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.dialogs.PdfViewFragment;
import ru.zaltevio.mydss.fragments.ViewCodeFragment;
import ru.zaltevio.mydss.push.MyFirebaseMessagingService;
import ru.zaltevio.mydss.utils.FragmentSystem;

/** Job 4: confirming and declining the server's operations, key by key. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmOperationsTest {

    /**
     * A one-page PDF in plain ASCII, enough for the document viewer to show the operation.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 595 842] >> endobj\n%%EOF";

    /**
     * The confirm button: the key opens with the default password, a push operation is confirmed
     * and a URL one declined; then a second session in the same run, from the drawer.
     */
    @Test
    public void confirmsAndDeclinesInTwoSessions() throws Exception {
        String user = id();
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, key(TestApp.server(), user), "Work", null);
        // Locking the keys makes the confirm button open each key again, here with the default
        // password.
        TestApp.lockKeys(main);
        // Each row holds the operation text, its type, the state the server must then report and
        // the channel it must record.
        String[][] ops = {{"Pay 100", "OnlinePush", "confirmed", "push"}, {"Pay 200", "OnlineUrl", "declined", "url"}};
        // Both operations exist before the queue opens, so the session shows them as 1 and 2 of 2.
        String[] ids = {op(user, ops[0][0], ops[0][1], null), op(user, ops[1][0], ops[1][1], null)};

        TestApp.click(main.getWindow().getDecorView(), R.id.btn_confirm);
        for (int i = 0; i < ops.length; i++) {
            TestApp.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null);
            // The title counts operations from 1, so loop index i shows as i + 1.
            assertEquals("Операция " + (i + 1) + " из 2", title(main));
            View v = FragmentSystem.getViewTransactionFragment().getView();
            assertEquals(ops[i][0], ((TextView) v.findViewById(R.id.txt_transaction_info)).getText().toString());
            boolean confirm = ops[i][2].equals("confirmed");
            TestApp.click(v, confirm ? R.id.btn_confirm_operation : R.id.btn_decline_operation);
            TestApp.waitFor(() -> FragmentSystem.getViewErrorFragment() != null);
            assertEquals(main.getString(confirm ? R.string.msg_transaction_confirm_success : R.string.msg_transaction_decline_success),
                    screenText(R.id.txt_view_error_title));
            // The app must have reported the decision over the channel matching the operation's
            // type.
            JSONObject state = TestApp.admin("/admin/operation/" + ids[i], null);
            assertEquals(ops[i][2], state.getString("state"));
            assertEquals(ops[i][3], state.getString("channel"));
            // Closing the result screen moves on to the next operation or the end screen.
            TestApp.click(FragmentSystem.getViewErrorFragment().getView(), R.id.btn_view_error);
        }
        end(main);

        // Nothing of the first session is left behind.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.layout_confirm_transactions));
        // Created after the first session, so only the drawer's new session can pick it up.
        String next = op(user, "Pay 500", "OnlineUrl", null);
        TestApp.drawerItem(main, 0);
        TestApp.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null);
        TestApp.click(FragmentSystem.getViewTransactionFragment().getView(), R.id.btn_confirm_operation);
        TestApp.waitFor(() -> "confirmed".equals(TestApp.admin("/admin/operation/" + next, null).getString("state")));
    }

    /**
     * A pushed operation with a document: counted on the badges, shown full screen (back closes
     * the document, not the queue); once it is declined nothing is pending.
     */
    @Test
    public void pushedDocumentOperation() throws Exception {
        String user = id();
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, key(TestApp.server(), user), "Work", null);
        // ISO_8859_1 maps each character to one byte, so the Base64 holds the PDF text unchanged.
        String id = op(user, "Contract", "OnlineUrl", Base64.encodeToString(PDF.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP));
        // The push makes the app count a pending operation on the main badge and the drawer badge.
        push(user);
        View root = main.getWindow().getDecorView();
        TestApp.waitFor(() -> ((TextView) root.findViewById(R.id.txt_keys_exist_budge)).getText().toString().equals("1"));
        assertEquals("1", badge(main).getText().toString());

        TestApp.click(root, R.id.btn_confirm);
        TestApp.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null);
        TestApp.idle();
        // An operation with a document opens full screen.
        assertTrue(FragmentSystem.getViewTransactionFragment().isFullScreen());
        PdfViewFragment viewer = (PdfViewFragment) main.getSupportFragmentManager().findFragmentByTag("PdfViewFragment");
        FrameLayout pages = viewer.getDialog().findViewById(R.id.layout_transaction_pdf);
        assertTrue(TestApp.texts(pages).contains("Contract"));
        // Back closes the document view but leaves the operation on screen.
        FragmentSystem.keyDown();
        TestApp.idle();
        assertFalse(FragmentSystem.getViewTransactionFragment().isFullScreen());

        TestApp.click(FragmentSystem.getViewTransactionFragment().getView(), R.id.btn_decline_operation);
        TestApp.waitFor(() -> FragmentSystem.getViewErrorFragment() != null);
        assertEquals("declined", TestApp.admin("/admin/operation/" + id, null).getString("state"));
        // After declining, no push stays counted.
        assertEquals(0, main.getSharedSystem().getAllPushCount());
        TestApp.click(FragmentSystem.getViewErrorFragment().getView(), R.id.btn_view_error);
        end(main);
        TestApp.idle();
        assertEquals("0", ((TextView) root.findViewById(R.id.txt_keys_exist_budge)).getText().toString());
        // With nothing pending, the confirm button shows its check text and the drawer badge
        // hides.
        assertEquals(main.getString(R.string.btn_check), ((TextView) root.findViewById(R.id.btn_confirm)).getText().toString());
        assertEquals(View.INVISIBLE, badge(main).getVisibility());
    }

    /** From the drawer: a wrong password is refused, then an offline operation's code and countdown. */
    @Test
    public void wrongPasswordThenOfflineCode() throws Exception {
        String user = id();
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, key(TestApp.server(), user), "Work", "Secret123");
        String id = op(user, "Pay offline", "Offline", null);
        // Records the code screen's first countdown texts; it is called before that screen exists
        // so the first text is caught.
        List<String> firstFrame = TestApp.firstCodeFrames(main, ViewCodeFragment.class);
        TestApp.lockKeys(main);

        TestApp.drawerItem(main, 0);
        TestApp.waitFor(() -> FragmentSystem.getViewEnterPwdFragment() != null);
        // One character short of the real password: the SDK's error 8 message appears and the
        // queue stays shut.
        enterPassword("Secret12");
        TestApp.waitFor(() -> TestApp.texts(main.getWindow().getDecorView()).contains(new PCError(8).getMessage()));
        assertTrue(FragmentSystem.getViewEnterPwdFragment() != null);
        assertEquals(null, FragmentSystem.getViewTransactionFragment());
        enterPassword("Secret123");
        TestApp.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null);
        TestApp.click(FragmentSystem.getViewTransactionFragment().getView(), R.id.btn_confirm_operation);
        TestApp.waitFor(() -> FragmentSystem.getViewCodeFragment() != null);

        assertEquals(main.getString(R.string.txt_confirm_code), screenText(R.id.txt_code_title));
        assertEquals(Collections.singletonList("Код действителен: 60 с"), firstFrame);
        // The code is shown in groups; spaces are removed before checking it is six digits.
        String code = screenText(R.id.txt_code_value).replace(" ", "");
        assertTrue(code, code.matches("\\d{6}"));
        // The server must accept the shown code for this operation.
        assertTrue(TestApp.admin("/admin/offline-check", new JSONObject().put("id", id).put("code", code).toString()).getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 seconds of main-looper time the countdown shows 60 - 3 = 57, or 56 if a tick
        // fell on the boundary.
        assertTrue(screenText(R.id.txt_code_time), screenText(R.id.txt_code_time).matches("Код действителен: 5[67] с"));
        // Showing an offline code leaves the operation pending on the server.
        assertEquals("pending", TestApp.admin("/admin/operation/" + id, null).getString("state"));
        TestApp.click(FragmentSystem.getViewCodeFragment().getView(), R.id.btn_continue);
        TestApp.waitFor(() -> main.getString(R.string.msg_all_transactions_confirm).equals(screenText(R.id.txt_view_error_title)));
    }

    /** A key whose server is down, then one the server no longer knows (401), then a good key. */
    @Test
    public void serverDownAndRefusedKeyGoOnToTheNextKey() throws Exception {
        // Port 0 lets the second server pick its own port, read back from its base URL so it can
        // restart on the same port later.
        TestApp.Server other = new TestApp.Server("0", TestApp.dataDir());
        String port = other.base.substring(other.base.lastIndexOf(':') + 1);
        String user = id();
        MainActivity main = TestApp.ready();
        // The two keys on the second server come before the good key and are tried first.
        TestApp.addKey(main, key(other.base, id()), "Down", null);
        TestApp.addKey(main, key(other.base, id()), "Forgotten", null);
        TestApp.addKey(main, key(TestApp.server(), user), "Work", null);
        String id = op(user, "Pay 500", "OnlinePush", null);
        // The second server is stopped only after the keys are added, so registration still
        // worked.
        other.process.destroy();
        other.process.waitFor();
        try {
            TestApp.click(main.getWindow().getDecorView(), R.id.btn_confirm);
            TestApp.waitFor(() -> FragmentSystem.getViewErrorFragment() != null);
            assertEquals(main.getString(R.string.msg_error_server), screenText(R.id.txt_view_error_title));
            assertEquals(main.getString(R.string.msg_error_server_or_internet_connection), screenText(R.id.txt_view_error_message));

            // Back up, the server has forgotten its keys: the next key is refused.
            other = new TestApp.Server(port, TestApp.dataDir());
            TestApp.click(FragmentSystem.getViewErrorFragment().getView(), R.id.btn_view_error);
            TestApp.waitFor(() -> main.getString(R.string.msg_error_auth_code).equals(screenText(R.id.txt_view_error_message)));
            assertEquals(main.getString(R.string.msg_error_server_hint), screenText(R.id.txt_view_error_title));

            TestApp.click(FragmentSystem.getViewErrorFragment().getView(), R.id.btn_view_error);
            TestApp.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null);
            // Only the good key's operation remains, so it counts as 1 of 1.
            assertEquals("Операция 1 из 1", title(main));
            TestApp.click(FragmentSystem.getViewTransactionFragment().getView(), R.id.btn_confirm_operation);
            TestApp.waitFor(() -> "confirmed".equals(TestApp.admin("/admin/operation/" + id, null).getString("state")));
        } finally {
            // Destroys whichever second-server process is current, including the restarted one.
            other.process.destroy();
        }
    }

    private static String id() {
        // Eight characters of a random UUID give each test a user no other test shares.
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A new key QR for user from the stub server at base. */
    private static String key(String base, String user) throws Exception {
        // Posts to the given base, so keys can come from the second server and not only TestApp's.
        return new JSONObject(TestApp.http(base, "/admin/key", new JSONObject().put("userId", user).toString())).getString("qr");
    }

    private static String op(String user, String text, String type, String pdf) throws Exception {
        JSONObject o = new JSONObject().put("userId", user).put("text", text).put("type", type);
        // The pdf field is sent only when given.
        if (pdf != null) {
            o.put("pdf", pdf);
        }
        return TestApp.admin("/admin/operation", o.toString()).getString("id");
    }

    /** The end screen, closed: back on the main screen. */
    private static void end(MainActivity main) throws Exception {
        // Waits for the end screen before closing it.
        TestApp.waitFor(() -> main.getString(R.string.msg_all_transactions_confirm).equals(screenText(R.id.txt_view_error_title)));
        TestApp.click(FragmentSystem.getViewErrorFragment().getView(), R.id.btn_view_error);
        TestApp.waitFor(() -> FragmentSystem.getMainFragment() != null);
    }

    /** The push service hands the app a message about user's new operation. */
    private static void push(String user) {
        // The service is created through Robolectric and its message handler called directly; the
        // data map names the user under userid.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("bank", null, null, Collections.singletonMap("userid", user)));
    }

    private static void enterPassword(String password) {
        View v = FragmentSystem.getViewEnterPwdFragment().getView();
        ((EditText) v.findViewById(R.id.et_enter_pwd)).setText(password);
        TestApp.click(v, R.id.btn_continue);
    }

    /** The drawer's first row's (confirmation's) badge, after a layout pass binds the rows. */
    private static TextView badge(MainActivity main) {
        // Without a layout pass the recycler binds no rows and the view holder lookup returns
        // null.
        RecyclerView drawer = TestApp.laidOut(main.findViewById(R.id.lv_navigation_drawer));
        return drawer.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.listitem_menu_badge);
    }

    private static String screenText(int id) {
        View v = MainActivity.getActivity().findViewById(id);
        // Returns null while the view is absent, so waitFor can poll before the screen appears.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private static String title(MainActivity main) {
        return String.valueOf(main.getSupportActionBar().getTitle());
    }
}
