package ru.zaltevio.mydss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
import ru.zaltevio.mydss.utils.FragmentSystem;

/**
 * Test helper: the stub server (one per JVM), the host's part of a start (launcher, looper,
 * clock) and a few ways to look at and touch the screens.
 */
public final class TestApp {

    private static Process server;
    private static File dataDir;
    private static String base;

    private TestApp() {
    }

    /** Starts the stub server on a free loopback port once; returns its base URL. */
    public static synchronized String server() throws Exception {
        if (server == null) {
            dataDir = Files.createTempDirectory("stub-server").toFile();
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/StubServer.java", "0", dataDir.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening on")) {
            }
            if (line == null) {
                throw new IllegalStateException("stub server did not start");
            }
            base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(' ') + 1).trim();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        return base;
    }

    public static File dataDir() throws Exception {
        server();
        return dataDir;
    }

    /** Calls the stub server; GET when json is null. Returns the reply body. */
    public static String http(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server() + path).openConnection();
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

    /** Runs the looper until the condition holds, at most 15 s of real time. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** The launcher's start: SplashActivity, then the MainActivity it opens, up to its main screen. */
    public static MainActivity start() throws Exception {
        keystore();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        final Activity s = splash.get();
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent next = shadowOf(s).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The splash fragment's timer (1 s) opens the main screen and runs the security gate.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(
                FragmentSystem.FragmentEnum.Main.getStageId()) != null);
        return main;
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
}
