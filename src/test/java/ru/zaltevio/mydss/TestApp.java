package ru.zaltevio.mydss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCQRScannerActivity;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import devicestub.AndroidKeyStoreProvider;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.activities.SplashActivity;
import ru.zaltevio.mydss.fragments.AddKeyChooseProtectionFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterNameFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterPasswordFragment;
import ru.zaltevio.mydss.fragments.SaveKeySuccessFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;

/**
 * Test helper: the stub server (one per JVM), the host's part of a start (launcher, looper,
 * clock) and a few ways to look at and touch the screens.
 */
public final class TestApp {

    private static Server server;
    private static File dataDir;

    private TestApp() {
    }

    /** A stub server process on loopback and its base URL. */
    public static final class Server {
        public final Process process;
        public final String base;

        /** Starts one on port ("0": a free one), serving skin archives from data. */
        public Server(String port, File data) throws Exception {
            // This JVM's class path holds the org.json the server uses (android-all's).
            process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "stubs/server/StubServer.java", port, data.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening on")) {
            }
            if (line == null) {
                throw new IllegalStateException("stub server did not start");
            }
            base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1).trim();
        }
    }

    /** Starts the stub server on a free loopback port once; returns its base URL. */
    public static synchronized String server() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("stub-server").toFile();
            server = new Server("0", dataDir);
            Runtime.getRuntime().addShutdownHook(new Thread(server.process::destroy));
        }
        return server.base;
    }

    public static File dataDir() throws Exception {
        server();
        return dataDir;
    }

    /** Calls the stub server; GET when json is null. Returns the reply body. */
    public static String http(String path, String json) throws Exception {
        return http(server(), path, json);
    }

    /** Calls the stub server at base. */
    public static String http(String base, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (json != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    public static JSONObject admin(String path, String json) throws Exception {
        return new JSONObject(http(path, json));
    }

    /** The phone's keystore provider, which Robolectric lacks. */
    public static void keystore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Runs the main looper for a little fake time and lets background threads work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Lets a snackbar that was read run out (2.75 s), so the app's next one shows at once: a
     * snackbar that waits for another to go is held only weakly, and a GC can drop it.
     */
    public static void snackGone() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
    }

    /** Runs the looper until the condition holds, at most 30 s of real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** The launcher's start: splash(), then main(), up to the main screen. */
    public static MainActivity start() throws Exception {
        return launch().get();
    }

    /** start(), with the MainActivity's controller, for a test that takes it through its lifecycle. */
    public static ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> main = main(splash());
        // The splash fragment's timer (1 s) opens the main screen and runs the security gate.
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(
                FragmentSystem.FragmentEnum.Main.getStageId()) != null);
        return main;
    }

    /** The launcher's first step: its SplashActivity, set up. */
    public static Activity splash() {
        keystore();
        return Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The MainActivity the splash opens (its timer: 1 s), set up; it shows its splash fragment. */
    public static ActivityController<MainActivity> main(Activity splash) throws Exception {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** A start that answers the no-antivirus dialog with OK, as a user does once. */
    public static MainActivity ready() throws Exception {
        MainActivity main = start();
        AlertDialog d = dialog();
        if (d != null) {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        return main;
    }

    /** The latest dialog if it is showing, else null. */
    public static AlertDialog dialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static void click(View root, int id) {
        View v = root.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + root.getResources().getResourceEntryName(id));
        }
        v.performClick();
        idle();
    }

    /** The visible texts under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * The scanner the app has just started (MainActivity.openQRScanner), built from the started
     * intent and resumed. Its camera waits for a surface (see the scanner's surfaceCreated).
     */
    public static ActivityController<PCQRScannerActivity> scanner(Activity main) {
        Intent i = shadowOf(main).getNextStartedActivity();
        if (i == null || !PCQRScannerActivity.class.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("the scanner was not started: " + i);
        }
        return Robolectric.buildActivity(PCQRScannerActivity.class, i).setup();
    }

    /**
     * The text as a QR picture: ARGB pixels, 4 px a module, with the quiet zone. A few codes in
     * a hundred hide their finder patterns from the reader: another mask pattern is taken then.
     */
    public static int[] qrPixels(String text, Point size) throws Exception {
        for (int mask = -1; ; mask++) {
            java.util.Map<EncodeHintType, Object> hints = new java.util.HashMap<>();
            if (mask >= 0) {
                hints.put(EncodeHintType.QR_MASK_PATTERN, mask);
            }
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
            int scale = 4;
            size.set(m.getWidth() * scale, m.getHeight() * scale);
            int[] px = new int[size.x * size.y];
            for (int y = 0; y < size.y; y++) {
                for (int x = 0; x < size.x; x++) {
                    px[y * size.x + x] = m.get(x / scale, y / scale) ? 0xff000000 : 0xffffffff;
                }
            }
            try {
                new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(size.x, size.y, px))));
                return px;
            } catch (ReaderException e) {
                if (mask == 7) {
                    throw e;
                }
            }
        }
    }

    /**
     * Scans qrText as a picture on the scanner the app has just opened. When the scanner takes it,
     * waits until the app has the result (posted 500 ms late) and returns null; when it refuses
     * the code, returns the scanner, still open.
     */
    public static PCQRScannerActivity scan(Activity main, String qrText) throws Exception {
        ActivityController<PCQRScannerActivity> c = scanner(main);
        Point size = new Point();
        int[] px = qrPixels(qrText, size);
        c.get().onPreviewFrame(px, size);
        return scanned(c);
    }

    /** Waits for the scanner's verdict on a code it is reading; see scan. */
    public static PCQRScannerActivity scanned(ActivityController<PCQRScannerActivity> c) throws Exception {
        final PCQRScannerActivity scanner = c.get();
        final List<String> refused = java.util.Arrays.asList("Код не может быть использован",
                "This code can not be used");
        waitFor(() -> scanner.isFinishing() || texts(scanner.getWindow().getDecorView()).stream()
                .anyMatch(refused::contains));
        if (!scanner.isFinishing()) {
            return scanner;
        }
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return null;
    }

    /** The main screen's scan button, or the drawer's scan item when keys exist (no button then). */
    public static void openScanner(MainActivity main) {
        View scanButton = main.findViewById(R.id.btn_scan);
        if (visible(scanButton)) {
            scanButton.performClick();
        } else {
            drawerItem(main, 1);
        }
        idle();
    }

    /** Measures and lays out a view, so that a list binds its rows as on a drawn screen. */
    public static <T extends View> T laidOut(T v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 600, 2000);
        return v;
    }

    /** Opens the drawer as the user does, by the toolbar's navigation button. */
    public static void openDrawer(MainActivity main) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawn(main, () -> drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Waits while drawing the window: the drawer slides only as it is drawn. */
    public static void drawn(MainActivity main, Callable<Boolean> condition) throws Exception {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            main.getWindow().getDecorView().draw(canvas);
            return condition.call();
        });
    }

    /** Clicks the drawer's row at position (0 confirm, 1 scan, 2 keys, 3 about, 4 mail). */
    public static void drawerItem(MainActivity main, int position) {
        RecyclerView drawer = laidOut(main.findViewById(R.id.lv_navigation_drawer));
        drawer.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The countdown text of each code screen of type as it is first shown, before its timer ticks. */
    public static List<String> firstCodeFrames(MainActivity main, Class<? extends Fragment> type) {
        List<String> frames = new ArrayList<>();
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                if (type.isInstance(f)) {
                    frames.add(((TextView) f.getView().findViewById(R.id.txt_code_time)).getText().toString());
                }
            }
        }, true);
        return frames;
    }

    /** The JSON inside a key QR ("PCKEY:" and its Base64). */
    public static JSONObject keyJson(String qr) throws Exception {
        return new JSONObject(new String(Base64.decode(qr.substring(6), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    /** The key QR of json. */
    public static String keyQr(JSONObject json) {
        return "PCKEY:" + Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** The phone's fingerprint reader, with a finger enrolled and a secure lock screen. */
    public static ShadowFingerprintManager fingerprintReader(Activity main) {
        ShadowFingerprintManager reader = Shadow.extract(main.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        shadowOf(main.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return reader;
    }

    /** As after a restart of the app's process: the stored keys are locked again. */
    public static void lockKeys(MainActivity main) {
        main.getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                for (KeyInfo k : keys) {
                    main.getPayControl().importFromStorage(k.getKeyID()).freeHandle();
                }
            }

            @Override
            public void error(PCError error) {
                throw new AssertionError(error.getMessage());
            }
        });
    }

    /**
     * Adds a key as a user does: the main screen's scan button (or the drawer's scan item when
     * keys exist), the key QR, the name, the protection (none when password is null, else the
     * password twice), registration, the success screen closed; ends on the main screen.
     */
    public static void addKey(MainActivity main, String qrText, String name, String password) throws Exception {
        View root = main.getWindow().getDecorView();
        openScanner(main);
        if (scan(main, qrText) != null) {
            throw new AssertionError("the scanner refused the key QR");
        }
        waitFor(() -> FragmentSystem.getCurrentFragment() instanceof AddKeyEnterNameFragment);
        ((EditText) root.findViewById(R.id.et_enter_name)).setText(name);
        click(root, R.id.btn_continue);
        waitFor(() -> FragmentSystem.getCurrentFragment() instanceof AddKeyChooseProtectionFragment
                || FragmentSystem.getCurrentFragment() instanceof AddKeyEnterPasswordFragment);
        if (FragmentSystem.getCurrentFragment() instanceof AddKeyChooseProtectionFragment) {
            String[] choices = main.getResources().getStringArray(R.array.array_protection_choose);
            clickText(FragmentSystem.getCurrentFragment().getView(), choices[password == null ? 0 : 1]);
        }
        if (password != null) {
            waitFor(() -> FragmentSystem.getCurrentFragment() instanceof AddKeyEnterPasswordFragment);
            View v = FragmentSystem.getCurrentFragment().getView();
            ((EditText) v.findViewById(R.id.et_enter_pwd)).setText(password);
            ((EditText) v.findViewById(R.id.et_enter_repeat_pwd)).setText(password);
            click(v, R.id.btn_continue);
        }
        waitFor(() -> FragmentSystem.getCurrentFragment() instanceof SaveKeySuccessFragment);
        click(FragmentSystem.getCurrentFragment().getView(), R.id.btn_close);
        waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ru.zaltevio.mydss.fragments.KeysFragment);
        FragmentSystem.keyDown();
        waitFor(() -> FragmentSystem.getCurrentFragment() instanceof ru.zaltevio.mydss.fragments.MainFragment);
    }

    private static boolean visible(View v) {
        if (v == null) {
            return false;
        }
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Clicks the nearest clickable view around the view showing text. */
    public static void clickText(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no text " + text + " in " + texts(root));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
