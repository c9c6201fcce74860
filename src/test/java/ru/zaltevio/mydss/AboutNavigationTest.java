package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.PCQRScannerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyJobService;

/** Job 9: the drawer and its badge, the about page, the feedback mail, back, the background job. */
@RunWith(RobolectricTestRunner.class)
public class AboutNavigationTest {

    @Test
    public void aboutMailAndBackToExit() throws Exception {
        MainActivity main = TestApp.start();
        answer(AlertDialog.BUTTON_POSITIVE); // the antivirus warning

        // The job is scheduled on any network and its service is started 300 ms after onStart.
        List<JobInfo> jobs = ((JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(MyJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(MyJobService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // No key yet: scan and keys do nothing; the badge shows no pending operations.
        assertEquals("0", badge(main));
        row(main, 1);
        row(main, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);

        // Back closes the open drawer and does nothing else.
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        TestApp.openDrawer(main);
        back(main);
        TestApp.drawn(main, () -> !drawer.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        // About shows the asset page; back leaves it through close() to the main screen.
        row(main, 3);
        assertTrue(FragmentSystem.getCurrentFragment() instanceof AboutFragment);
        assertEquals(main.getString(R.string.title_about), main.getSupportActionBar().getTitle().toString());
        WebView page = main.findViewById(R.id.webview);
        assertEquals("file:///android_asset/" + main.getString(R.string.about_resource), shadowOf(page).getLastLoadedUrl());
        back(main);
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        assertNull(ShadowToast.getLatestToast());

        // Feedback: a mail to the app's address through the chooser.
        assertEquals(main.getString(R.string.txt_mail_app), mailTo(main));

        // Back on the main screen shows the toast; a second press after two seconds only shows it
        // again, one within two seconds finishes the app.
        back(main);
        assertEquals(main.getString(R.string.msg_back_application), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        back(main);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerDoesNothingWhileBlocked() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        storeKey(app);
        PackageInfo overlay = new PackageInfo();
        overlay.packageName = "com.example.overlay";
        overlay.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        shadowOf(app.getPackageManager()).installPackage(overlay);

        MainActivity main = TestApp.start();
        answer(AlertDialog.BUTTON_NEGATIVE); // refuses to work beside the overlay app
        assertTrue(TestApp.texts(main.getWindow().getDecorView()).contains(main.getString(R.string.error_main_spy_detected)));

        // Confirm, scan and keys do nothing though there is a key; about still opens.
        for (int i = 0; i < 3; i++) {
            row(main, i);
            assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
        }
        assertNull(shadowOf(main).getNextStartedActivity());
        row(main, 3);
        assertTrue(FragmentSystem.getCurrentFragment() instanceof AboutFragment);
    }

    /** With a key, scan opens the scanner and keys the keys list. */
    @Test
    public void withKeyScanAndKeysOpen() throws Exception {
        storeKey((MyApplication) RuntimeEnvironment.getApplication());
        MainActivity main = TestApp.start();
        answer(AlertDialog.BUTTON_POSITIVE);

        row(main, 1);
        assertEquals(PCQRScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        row(main, 2);
        assertTrue(FragmentSystem.getCurrentFragment() instanceof KeysFragment);
    }

    private static void storeKey(MyApplication app) throws Exception {
        TestApp.keystore();
        JSONObject key = TestApp.admin("/admin/key", "{\"userId\":\"nav-user\",\"systemId\":\"nav\"}");
        assertEquals(0, app.getPayControl().importFromQRValue(key.getString("qr")).store("Nav key", "1234"));
    }

    /** Answers the start's first dialog, which comes after the splash screen's second. */
    private static void answer(int button) throws Exception {
        TestApp.waitFor(() -> TestApp.dialog() != null);
        TestApp.dialog().getButton(button).performClick();
        TestApp.idle();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.lv_navigation_drawer);
    }

    private static String badge(MainActivity main) {
        List<String> texts = TestApp.texts(list(main).getChildAt(0));
        return texts.size() > 1 ? texts.get(1) : null;
    }

    /** Taps the feedback row and returns the address of the mail wrapped in the chooser. */
    private static String mailTo(MainActivity main) throws Exception {
        row(main, 4);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri to = mail.getData();
        assertEquals("mailto", to.getScheme());
        return to.getSchemeSpecificPart();
    }

    private static void row(MainActivity main, int position) throws Exception {
        TestApp.openDrawer(main);
        list(main).getChildAt(position).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        TestApp.drawn(main, () -> !drawer.isDrawerOpen(GravityCompat.START));
    }

    /** The back key as the window delivers it: down, then up. */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestApp.idle();
    }
}
