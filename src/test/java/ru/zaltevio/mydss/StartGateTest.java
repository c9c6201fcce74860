/*
 * Exercises the app's start path and its security gate under Robolectric. It covers launcher to
 * splash to main screen, and the root and spy-app dialogs, whose positive answer leads on to the
 * antivirus dialog. It also covers the blocked screen a negative answer leaves, the splash delay
 * held while the splash is stopped, and a cold start carrying push extras. install() registers
 * fake packages with the shadow package manager for the gate to find. message() and assertBlocked
 * read the dialog text and the blocked layout.
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.activities.SplashActivity;
import ru.zaltevio.mydss.fragments.ConfirmTransactionsFragment;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    /** Launcher -> splash -> main screen, the antivirus dialog's OK, push registration, the laser. */
    @Test
    public void startReachesMainScreen() throws Exception {
        // start() returns once the main fragment exists. With no flagged packages, the first gate
        // dialog is the antivirus one.
        MainActivity main = TestApp.start();
        AlertDialog d = TestApp.dialog();
        assertNotNull("antivirus dialog", d);
        assertEquals(str(R.string.error_antivirus_not_detected), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertEquals(str(R.string.title_main), main.getSupportActionBar().getTitle().toString());
        // With no keys stored and nothing refused, the empty-keys layout shows and the blocked
        // layout stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_keys_empty).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_app_blocked).getVisibility());
        // Push registration stores the push service's token.
        TestApp.waitFor(() -> main.getSharedSystem().getCurrentDeviceToken() != null);

        // The laser fades in, then moves up and down the aim.
        View laser = main.findViewById(R.id.img_laser);
        TestApp.waitFor(() -> laser.getAnimation() instanceof TranslateAnimation);
        // The movement repeats without end, so the test checks its repeat count rather than
        // waiting for it to finish.
        assertEquals(Animation.INFINITE, laser.getAnimation().getRepeatCount());
    }

    /** Root found: yes goes on to the next check; no blocks the app with the root text. */
    @Test
    public void rootAcceptedGoesOnRefusedBlocks() throws Exception {
        // A package with this name, installed without any permission, makes the gate report root.
        install("com.topjohnwu.magisk", "Magisk", null);
        TestApp.start();
        AlertDialog d = TestApp.dialog();
        assertEquals(str(R.string.error_description_root_detected), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(str(R.string.error_antivirus_not_detected), message(TestApp.dialog()));

        // The second start shows the root dialog again, so accepting it was not stored; this time
        // the negative answer blocks the app.
        MainActivity main = TestApp.start();
        d = TestApp.dialog();
        assertEquals(str(R.string.error_description_root_detected), message(d));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        // Refusing closes the gate without any further dialog.
        assertNull(TestApp.dialog());
        assertBlocked(main, R.string.error_main_root_detected);
    }

    /** A flagged app is listed; no blocks with the spy text, yes is remembered for later starts. */
    @Test
    public void spyAppRefusedBlocksAcceptedRemembered() throws Exception {
        // Requesting SYSTEM_ALERT_WINDOW gets the package listed as "1. Overlay -
        // com.example.overlay", its label first and then its package name.
        install("com.example.overlay", "Overlay", Manifest.permission.SYSTEM_ALERT_WINDOW);
        MainActivity main = TestApp.start();
        AlertDialog d = TestApp.dialog();
        assertTrue(message(d), message(d).contains("1. Overlay - com.example.overlay"));
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertBlocked(main, R.string.error_main_spy_detected);

        // Refused is not remembered: asked again; accepted goes on to the antivirus check.
        TestApp.start();
        d = TestApp.dialog();
        assertTrue(message(d).contains("com.example.overlay"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals(str(R.string.error_antivirus_not_detected), message(TestApp.dialog()));
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // On the third start no dialog appears, so the accepted spy app and the antivirus answer
        // were both kept from the previous start.
        main = TestApp.start();
        assertNull(TestApp.dialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_keys_empty).getVisibility());
    }

    /** Leaving the splash before its delay ends opens nothing; coming back opens the main screen. */
    @Test
    public void splashLeftEarlyWaitsForReturn() throws Exception {
        // The splash is built directly rather than through TestApp.splash, so the keystore
        // provider has to be added here.
        TestApp.keystore();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start();
        // Stopping before the delay ends, then waiting past TIME in real time and in looper time,
        // must start nothing.
        splash.stop();
        Thread.sleep(SplashActivity.TIME + 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).peekNextStartedActivity());
        // Bringing the splash back to the front lets its pending start run.
        splash.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(shadowOf(splash.get()).peekNextStartedActivity());
    }

    /** A cold start from a pushed message (one extra null): splash hands on "data", confirmation opens. */
    @Test
    public void coldStartFromPushOpensConfirmation() throws Exception {
        TestApp.keystore();
        // The extras mimic a pushed message, including "priority" set to null, and the splash must
        // not fail on the null.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", "PayControl_v2").putExtra("userid", "u1").putExtra("priority", (String) null);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        TestApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The splash passes the push on to MainActivity as the boolean extra "data" set to true.
        assertTrue(next.getBooleanExtra("data", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.waitFor(() -> TestApp.dialog() != null);
        // The gate's dialog has to be answered before the confirmation list can open.
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConfirmTransactionsFragment));
    }

    /**
     * Checks the blocked state: the blocked layout is visible, the empty-keys layout is gone and
     * the blocked text is the given string.
     */
    private static void assertBlocked(MainActivity main, int text) {
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_app_blocked).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_keys_empty).getVisibility());
        assertEquals(str(text), ((TextView) main.findViewById(R.id.txt_app_blocked)).getText().toString());
    }

    private static void install(String pkg, String label, String permission) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // A null permission leaves requestedPermissions null, as for an app that requests none.
        info.requestedPermissions = permission == null ? null : new String[]{permission};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static String message(AlertDialog d) {
        // Fails with the label "dialog" when no dialog is showing, instead of throwing a
        // NullPointerException.
        assertNotNull("dialog", d);
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
