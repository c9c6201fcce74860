package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.UUID;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.ViewErrorFragment;
import ru.zaltevio.mydss.fragments.ViewTransactionFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;

/**
 * Job 8: a mydss://confirm link opens confirmation of just the operations it names for its user's
 * key and reports the outcome to its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Every link carries this callback, and the assertions expect it back with result, count and
     * error query parameters appended after a question mark.
     */
    private static final String CALLBACK = "https://caller.test/back";

    /** Cold start from a link: its two operations confirmed and declined, a third left; success. */
    @Test
    public void coldLinkConfirmsItsOperationsAndReportsSuccess() throws Exception {
        String user = user();
        // The first activity is only used to enroll the key, so the key is already stored when the
        // second activity parses the link on its cold start.
        MainActivity first = TestApp.ready();
        TestApp.addKey(first, key(user), "one", null);
        String op1 = op(user, "Pay 1");
        String op2 = op(user, "Pay 2");
        // The third operation belongs to the same user but is left out of the link, which shows
        // that only the named ids are offered.
        String op3 = op(user, "Pay 3");

        // setup runs create, start and resume with the link as the launch intent, which is the
        // cold-start path.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                view(link(user, op1 + "," + op2))).setup().get();
        View root = main.getWindow().getDecorView();
        String[] texts = {"Pay 1", "Pay 2"};
        // Each round waits for the transaction screen with the expected text and checks the
        // position label built from i + 1 out of 2. It confirms the first operation and declines
        // the second, and each choice passes through a ViewErrorFragment result screen that its
        // button dismisses.
        for (int i = 0; i < 2; i++) {
            // Copied into an effectively final local so the lambda can index texts.
            final int n = i;
            TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewTransactionFragment
                    && TestApp.texts(root).contains(texts[n]));
            assertTrue(TestApp.texts(root).contains("Операция " + (i + 1) + " из 2"));
            TestApp.click(FragmentSystem.getCurrentFragment().getView(),
                    i == 0 ? R.id.btn_confirm_operation : R.id.btn_decline_operation);
            TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewErrorFragment);
            TestApp.click(FragmentSystem.getCurrentFragment().getView(), R.id.btn_view_error);
        }
        // After both operations are handled, a summary screen with the all-processed message
        // appears, and its button leads back to MainFragment.
        TestApp.waitFor(() -> TestApp.texts(root).contains(main.getString(R.string.msg_all_transactions_confirm)));
        TestApp.click(FragmentSystem.getCurrentFragment().getView(), R.id.btn_view_error);

        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        // count is 2 even though one operation was declined, so it counts handled operations
        // rather than confirmations.
        assertEquals(CALLBACK + "?result=success&count=2&error=0", reported(main));
        // The link is cleared once it has been reported, so it cannot be processed again.
        assertNull(main.getSharedSystem().getDeepLink());
        assertEquals("confirmed", state(op1));
        assertEquals("declined", state(op2));
        assertEquals("pending", state(op3));
    }

    /** A link arriving while the app runs; the user goes back at once: user_canceled, nothing sent. */
    @Test
    public void userCancelsRunningLink() throws Exception {
        String user = user();
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, key(user), "one", null);
        String op1 = op(user, "Pay 1");

        // The user id is sent upper-cased while the key was issued for the lower-case id, so the
        // test expects the user match to ignore case.
        send(main, link(user.toUpperCase(), op1));
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewTransactionFragment);
        assertTrue(TestApp.texts(main.getWindow().getDecorView()).contains("Pay 1"));
        // Back on the first transaction screen cancels the whole link, not just the current
        // operation.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idle();

        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        // count=0 because nothing was confirmed or declined, and op1 stays pending on the server.
        assertEquals(CALLBACK + "?result=user_canceled&count=0&error=0", reported(main));
        assertNull(main.getSharedSystem().getDeepLink());
        assertEquals("pending", state(op1));
    }

    /** An operation the server does not know: its error screen, left by back, reports the HTTP code. */
    @Test
    public void unknownOperationReportsError() throws Exception {
        String user = user();
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, key(user), "one", null);

        // The server does not know this id, so the 404 it returns is expected as the error
        // parameter while count stays 0.
        send(main, link(user, "no-such-op"));
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewErrorFragment);
        assertTrue(TestApp.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.msg_error_server)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idle();

        assertEquals(CALLBACK + "?result=error&count=0&error=404", reported(main));
    }

    /**
     * Links naming a user with no key here (before and after a key is added), or neither a user nor
     * an operation (blank ids), open nothing and are not kept: the confirm button then shows the key's own operation.
     */
    @Test
    public void linkForNoKeyOrMalformedIsDropped() throws Exception {
        String user = user();
        MainActivity main = TestApp.ready();
        // No key exists yet for this user, so the link is dropped and getDeepLink stays null.
        send(main, link(user, "x1"));
        assertNull(main.getSharedSystem().getDeepLink());

        TestApp.addKey(main, key(user), "one", null);
        op(user, "Pay 1");
        // The second case has an empty user and ids that URL-decode from %20 to spaces, so each id
        // is blank.
        for (String uri : new String[]{link("nobody", "x1"), link("", "%20,%20")}) {
            send(main, uri);
            // Two idle passes let work that was posted from other posted work run as well.
            TestApp.idle();
            TestApp.idle();
            // The uri is used as the assertion message, so a failure names the link that was kept.
            assertNull(uri, main.getSharedSystem().getDeepLink());
            assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        }
        // Dropped links open no callback and start no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        View root = main.getWindow().getDecorView();
        // The confirm button now lists the key's own pending operation, which shows that no link
        // filter remains.
        TestApp.click(root, R.id.btn_confirm);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ViewTransactionFragment);
        assertTrue(TestApp.texts(root).contains("Pay 1"));
    }

    private static String user() {
        // A random eight-character suffix keeps each test's user, and so its operations, apart
        // from every other user on the shared server.
        return "dl-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String key(String user) throws Exception {
        // Issues a key for the user under system s1 and returns its enrolment QR payload.
        return TestApp.admin("/admin/key", "{\"userId\":\"" + user + "\",\"systemId\":\"s1\"}").getString("qr");
    }

    private static String op(String user, String text) throws Exception {
        // Creates a pending operation and returns its server id, which is what links name in
        // transaction_id.
        return TestApp.admin("/admin/operation", "{\"userId\":\"" + user + "\",\"text\":\"" + text + "\"}").getString("id");
    }

    private static String state(String op) throws Exception {
        // Reads the operation's current state from the server; the tests expect pending, confirmed
        // or declined.
        return TestApp.admin("/admin/operation/" + op, null).getString("state");
    }

    private static String link(String user, String ids) {
        // Values are inserted unencoded, and ids are comma-separated, so op1 + "," + op2 names two
        // operations.
        return "mydss://confirm?user_id=" + user + "&transaction_id=" + ids + "&callback=" + CALLBACK;
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The system hands a link to the running (singleTop) activity. */
    private static void send(MainActivity main, String uri) {
        // onNewIntent is protected, so it is invoked by reflection, as the system would for a
        // running singleTop activity.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, view(uri)));
    }

    /** The callback the app opened last (ACTION_VIEW), skipping the scanner it started before. */
    private static String reported(MainActivity main) {
        String last = null;
        // getNextStartedActivity removes each intent as it returns it, so this loop empties the
        // queue.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            // Only VIEW intents count, and the last one seen is kept as the callback.
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                last = i.getDataString();
            }
        }
        return last;
    }
}
