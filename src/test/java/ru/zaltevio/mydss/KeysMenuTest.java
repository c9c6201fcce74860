/*
 * Exercises the drawer's key list under Robolectric: rename, password change through the
 * protection chooser, removal, and the block after repeated wrong passwords, all driven through
 * the real fragments and dialogs. Keys are issued on the test server by issue and enrolled with
 * TestApp.addKey. Each result is checked three ways: on screen through the laid-out RecyclerView,
 * in the protection items held by SharedSystem, and through the SDK itself with opens, which
 * submits a password to the stored key. The helpers screen, laid and menu wait for the expected
 * fragment or dialog before touching it, because screen changes are posted asynchronously. A view
 * fetched before that wait may still belong to the previous screen.
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.dialogs.KeyMenuFragment;
import ru.zaltevio.mydss.dialogs.SimpleDialog;
import ru.zaltevio.mydss.fragments.AddKeyChooseProtectionFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterPasswordFragment;
import ru.zaltevio.mydss.fragments.EnterPwdFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums.KeyProtectionType;
import ru.zaltevio.mydss.utils.SharedSystem;

/**
 * The class holds no shared state, and each test starts from TestApp.ready with keys for fresh
 * random users.
 */
@RunWith(RobolectricTestRunner.class)
public class KeysMenuTest {

    /**
     * From the drawer: the list with the expiry date, rename, the current password and then a new
     * one in its place, remove down to the main screen's no-keys panel.
     */
    @Test
    public void listRenameChangePasswordRemove() throws Exception {
        MainActivity main = TestApp.ready();
        // The expires field sets the expiry line shown under the name, and enrolling with a
        // password gives the key a LockClosed protection item.
        TestApp.addKey(main, issue("{\"expires\":\"2032-01-31\"}").getString("qr"), "Home", "pass1234");
        // texts reads every text in the list in order: the name, then the expiry line.
        assertEquals(Arrays.asList("Home", "Действует до 2032-01-31"), TestApp.texts(openKeys(main)));

        // Rename: the list and the protection item follow the new name.
        View d = menu(main, 0, R.string.btn_rename, "ChangeNameDialog");
        EditText name = d.findViewById(R.id.et_simple_dialog);
        // The dialog opens prefilled with the current name.
        assertEquals("Home", name.getText().toString());
        name.setText("Cottage");
        TestApp.click(d, R.id.btn_simple_dialog_ok);
        // The dialog has closed, which means the name was accepted.
        assertFalse(d.isShown());
        assertEquals(Arrays.asList("Cottage"), names(laid(main)));
        // Protection items are looked up by key name, so a rename must move the item, and the old
        // name now finds nothing.
        assertNull(main.getSharedSystem().findProtectionItem("Home"));
        assertEquals(KeyProtectionType.LockClosed, main.getSharedSystem().findProtectionItem("Cottage").getType());

        // For a password key, changing the password first asks for the current one on
        // EnterPwdFragment.
        menu(main, 0, R.string.btn_change_password, null);
        View v = screen(EnterPwdFragment.class);
        ((EditText) v.findViewById(R.id.et_enter_pwd)).setText("pass1234");
        TestApp.click(v, R.id.btn_continue);
        // Index 1 of the protection choices leads to the new-password screen that newPassword
        // fills.
        choose(main, 1);
        newPassword("newpass99");
        screen(KeysFragment.class);
        // The SDK now refuses the old password and accepts the new one.
        assertFalse(opens(main, "Cottage", "pass1234"));
        assertTrue(opens(main, "Cottage", "newpass99"));

        menu(main, 0, R.string.btn_remove, null);
        // TestApp.dialog returns the latest AlertDialog, which here is the remove confirmation.
        AlertDialog confirm = TestApp.dialog();
        assertEquals(main.getString(R.string.txt_dialog_remove_description),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming removes the only key, so the app returns to MainFragment and shows its
        // no-keys panel.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen(MainFragment.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_keys_empty).getVisibility());
        assertNull(main.getSharedSystem().findProtectionItem("Cottage"));
    }

    /** A name another key has (in any case) is refused, the dialog stays; No to remove keeps the key. */
    @Test
    public void takenNameAndDeclinedRemovalChangeNothing() throws Exception {
        MainActivity main = TestApp.ready();
        // Both keys are enrolled without a password, so neither rename nor removal needs an unlock
        // step.
        TestApp.addKey(main, issue("{}").getString("qr"), "Work", null);
        TestApp.addKey(main, issue("{}").getString("qr"), "Home", null);
        openKeys(main);
        // Row 1 is Home, the second key added, and the lower-case name work must clash with the
        // existing Work.
        View d = menu(main, 1, R.string.btn_rename, "ChangeNameDialog");
        ((EditText) d.findViewById(R.id.et_simple_dialog)).setText("work");
        TestApp.click(d, R.id.btn_simple_dialog_ok);
        // The refusal is a toast carrying the SDK's message for that error code, which is compared
        // directly instead of hard-coding the text.
        assertEquals(new PCError(11).getMessage(), ShadowToast.getTextOfLatestToast());
        // The dialog stays open so the user can enter another name.
        assertTrue(d.isShown());
        TestApp.click(d, R.id.btn_simple_dialog_cancel);

        menu(main, 1, R.string.btn_remove, null);
        // The negative button declines the removal.
        TestApp.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Both names remain, in their original order.
        assertEquals(Arrays.asList("Work", "Home"), names(laid(main)));
    }

    /**
     * A key without a password goes straight to the choice; the fingerprint becomes its password
     * and is asked for on the next change; then no password at all.
     */
    @Test
    public void fingerprintThenNoPassword() throws Exception {
        MainActivity main = TestApp.ready();
        // Installs a fake fingerprint reader, so the fingerprint option is offered and
        // authentication can be made to succeed.
        ShadowFingerprintManager fm = TestApp.fingerprintReader(main);
        TestApp.addKey(main, issue("{}").getString("qr"), "Work", null);
        openKeys(main);

        menu(main, 0, R.string.btn_change_password, null);
        // A key without a password skips EnterPwdFragment and goes straight to the chooser, whose
        // three options are checked in order.
        assertEquals(Arrays.asList("Без пароля", "Пароль", "Отпечаток пальца"), choices());
        choose(main, 2);
        // FingerprintFragment is looked up through getFragmentManager, not the support manager
        // that menu uses.
        TestApp.waitFor(() -> main.getFragmentManager().findFragmentByTag("FingerprintFragment") != null);
        // A successful scan stores the fingerprint as the key's protection.
        fm.authenticationSucceeds();
        screen(KeysFragment.class);
        assertEquals(KeyProtectionType.Fingerprint, main.getSharedSystem().findProtectionItem("Work").getType());
        // The same password that opens the LockOpen key further down fails while the fingerprint
        // protects the key.
        assertFalse(opens(main, "Work", "11111111"));

        menu(main, 0, R.string.btn_change_password, null);
        // Because the key is now protected, EnterPwdFragment appears first and then asks for the
        // fingerprint.
        screen(EnterPwdFragment.class);
        TestApp.waitFor(() -> main.getFragmentManager().findFragmentByTag("FingerprintFragment") != null);
        fm.authenticationSucceeds();
        screen(AddKeyChooseProtectionFragment.class);
        // Index 0 removes the protection entirely.
        choose(main, 0);
        screen(KeysFragment.class);
        assertEquals(KeyProtectionType.LockOpen, main.getSharedSystem().findProtectionItem("Work").getType());
        // With the type back to LockOpen, the key opens with the password that failed under
        // fingerprint protection.
        assertTrue(opens(main, "Work", "11111111"));
    }

    /**
     * The current password: empty refused; wrong ones refused, counted and reported to the
     * server; five block the key, even for the right password, for five minutes. Then a new
     * password that breaks the key's policy is refused, one that keeps it is taken.
     */
    @Test
    public void wrongPasswordsBlockTheKey() throws Exception {
        MainActivity main = TestApp.ready();
        // Policy 2 is what the new-password step near the end is checked against.
        JSONObject key = issue("{\"deviceInfo\":true,\"policy\":2}");
        TestApp.addKey(main, key.getString("qr"), "Safe", "pass1234");
        openKeys(main);
        menu(main, 0, R.string.btn_change_password, null);
        View v = screen(EnterPwdFragment.class);
        EditText pwd = v.findViewById(R.id.et_enter_pwd);

        // A whitespace-only entry is treated as empty.
        pwd.setText("   ");
        TestApp.click(v, R.id.btn_continue);
        assertEquals(main.getString(R.string.error_input_password_empty), snack(main));
        // Five wrong passwords in a row, each refused with the SDK's message for that error code
        // and shown in a snackbar.
        for (int i = 1; i <= 5; i++) {
            pwd.setText("wrong" + i);
            TestApp.click(v, R.id.btn_continue);
            assertEquals(new PCError(8).getMessage(), snack(main));
        }
        // The failures reach the server asynchronously, so the test polls the key's
        // invalidPasswords counter until it reads 5.
        TestApp.waitFor(() -> TestApp.admin("/admin/key/" + key.getString("kid"), null)
                .getInt("invalidPasswords") == 5);

        // Blocked: even the right password is refused, until five minutes have passed.
        pwd.setText("pass1234");
        // Even the correct password gets the blocked message.
        TestApp.click(v, R.id.btn_continue);
        assertEquals(main.getString(R.string.error_input_password_submission_blocked), snack(main));
        // The block is moved back to BLOCKING_KEY_PERIOD minus 5000 ms, so 5 s still remain and
        // the click is refused without leaving the screen.
        blockedAgo(main, "Safe", SharedSystem.BLOCKING_KEY_PERIOD - 5000);
        TestApp.click(v, R.id.btn_continue);
        assertEquals(main.getString(R.string.error_input_password_submission_blocked), snack(main));
        assertTrue(FragmentSystem.getCurrentFragment() instanceof EnterPwdFragment);
        // Now 1 s past the period, so the correct password still in the field is accepted and the
        // flow moves on to the chooser.
        blockedAgo(main, "Safe", SharedSystem.BLOCKING_KEY_PERIOD + 1000);
        TestApp.click(v, R.id.btn_continue);

        // Done with both fields empty submits nothing.
        choose(main, 1);
        // The toast count is recorded so the test can show that Done adds none.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen(AddKeyEnterPasswordFragment.class).findViewById(R.id.et_enter_repeat_pwd))
                .onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The new password keeps to the key's policy: the SDK refuses "1234" under policy 2.
        newPassword("1234");
        assertEquals(new PCError(27).getMessage(), ShadowToast.getTextOfLatestToast());
        // The refused change leaves the old password in place, so the key still opens with it.
        assertTrue(opens(main, "Safe", "pass1234"));
        // A password that fits the policy is accepted, and the flow returns to the list.
        newPassword("abcd5678");
        screen(KeysFragment.class);
        assertTrue(opens(main, "Safe", "abcd5678"));
    }

    /** Moves the key's block back in time, as the clock passing would (the app reads the wall clock). */
    private static void blockedAgo(MainActivity main, String name, long ms) {
        // Block times are kept in this preferences file, keyed by key name, as wall-clock
        // millisecond timestamps.
        SharedPreferences blocked = main.getSharedPreferences("pc_blocked_keys", Context.MODE_PRIVATE);
        // The block must already exist, because this helper only moves an existing one.
        assertTrue(blocked.getLong(name, 0) > 0);
        // commit writes synchronously, so the next click already sees the moved time.
        blocked.edit().putLong(name, System.currentTimeMillis() - ms).commit();
    }

    /** Issues a key for a new user: kid and qr. */
    private static JSONObject issue(String extra) throws Exception {
        // Fields from extra are applied first and userId and systemId after, so the random user
        // and fixed system override anything in extra.
        JSONObject body = new JSONObject(extra).put("userId", "u" + UUID.randomUUID()).put("systemId", "keys");
        return TestApp.admin("/admin/key", body.toString());
    }

    /** The drawer's keys item; returns the laid out list. */
    private static RecyclerView openKeys(MainActivity main) throws Exception {
        // Drawer position 2 opens the keys list.
        TestApp.drawerItem(main, 2);
        screen(KeysFragment.class);
        return laid(main);
    }

    private static RecyclerView laid(MainActivity main) throws Exception {
        // The test waits for KeysFragment before reading its list, which must be laid out so that
        // positions have view holders.
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof KeysFragment);
        return TestApp.laidOut(FragmentSystem.getCurrentFragment().getView().findViewById(R.id.listview));
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only the name field of each row is read, unlike texts, which also returns the expiry
        // line.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.listitem_key_name)).getText().toString());
        }
        return out;
    }

    /** Opens the row's key menu and picks item; returns the window of the dialog named tag, if any. */
    private static View menu(MainActivity main, int row, int item, String tag) throws Exception {
        // The row's menu button opens KeyMenuFragment, which is looked up in the support fragment
        // manager.
        laid(main).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.listitem_key_menu).performClick();
        TestApp.idle();
        KeyMenuFragment menu = (KeyMenuFragment) main.getSupportFragmentManager().findFragmentByTag("KeyMenuFragment");
        // Menu items are clicked by their displayed text, so item is a string resource id.
        TestApp.clickText(menu.getDialog().getWindow().getDecorView(), main.getString(item));
        // Waits until the menu is gone, so the screen or dialog that follows is the next thing
        // shown.
        TestApp.waitFor(() -> !menu.isAdded());
        // Actions that lead to a screen or an AlertDialog pass null, and only actions that open a
        // SimpleDialog return its window.
        if (tag == null) {
            return null;
        }
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        SimpleDialog dialog = (SimpleDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog.getDialog().getWindow().getDecorView();
    }

    private static View screen(Class<?> type) throws Exception {
        // After the wait, the view returned belongs to the fragment of the requested type.
        TestApp.waitFor(() -> type.isInstance(FragmentSystem.getCurrentFragment()));
        return FragmentSystem.getCurrentFragment().getView();
    }

    private static List<String> choices() throws Exception {
        View v = screen(AddKeyChooseProtectionFragment.class);
        return TestApp.texts(TestApp.laidOut(v.findViewById(R.id.listview)));
    }

    private static void choose(MainActivity main, int i) throws Exception {
        View v = screen(AddKeyChooseProtectionFragment.class);
        // Options are matched against the same string array the chooser shows, so i is an index
        // into that array.
        TestApp.clickText(TestApp.laidOut(v.findViewById(R.id.listview)),
                main.getResources().getStringArray(R.array.array_protection_choose)[i]);
    }

    /** Types the new password and its repeat, and goes on. */
    private static void newPassword(String password) throws Exception {
        View v = screen(AddKeyEnterPasswordFragment.class);
        ((EditText) v.findViewById(R.id.et_enter_pwd)).setText(password);
        ((EditText) v.findViewById(R.id.et_enter_repeat_pwd)).setText(password);
        // Both fields carry the same text, so only the key's policy can refuse it.
        TestApp.click(v, R.id.btn_continue);
    }

    /** Whether the stored key named name opens with password (the SDK's own check). */
    private static boolean opens(MainActivity main, String name, String password) {
        final KeyInfo[] found = new KeyInfo[1];
        // found is read straight after listKeys returns, so the test expects the callback to have
        // run by then.
        main.getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                for (KeyInfo k : keys) {
                    // The name must match exactly, and if several keys share it, the last one
                    // wins.
                    if (k.getKeyName().equals(name)) found[0] = k;
                }
            }

            @Override
            public void error(PCError e) {
            }
        });
        // Fails with the name as its message when no stored key has that name.
        assertNotNull(name, found[0]);
        PCKey key = main.getPayControl().importFromStorage(found[0].getKeyID());
        key.freeHandle();
        final boolean[] ok = new boolean[1];
        // ok stays false on error or if the callback has not run yet, so a refusal reads as false.
        key.submitPassword(password, new PCSimpleCallback() {
            @Override
            public void success() {
                ok[0] = true;
            }

            @Override
            public void error(PCError e) {
            }
        });
        return ok[0];
    }

    /** The text of the snackbar shown last (snackbars come 500 ms late). */
    private static String snack(MainActivity main) {
        // Idling 600 ms covers the 500 ms delay, so the snackbar is on screen when its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<String> texts = TestApp.texts(main.findViewById(R.id.main_coordinator));
        TestApp.snackGone();
        // The last text in the coordinator is taken, or null when nothing is shown.
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }
}
