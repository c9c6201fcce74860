/*
 * Robolectric tests that drive the app's add-key flow end to end against the stub server. Each
 * test asks the server's admin endpoints for a key QR and feeds it to the scanner, either as a
 * camera frame, a gallery picture or through TestApp.scan. It then walks the name, protection and
 * password screens and checks the stored keys and the server's record of the key. Every test
 * begins with open(), and each step waits for the current fragment with waitScreen before the
 * helpers type into that fragment's fields. cameraFrame and galleryPicture reach private scanner
 * fields by reflection.
 */
package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCQRScannerActivity;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.AddKeyEnterNameFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterPasswordFragment;
import ru.zaltevio.mydss.fragments.EnterPartKeyFragment;
import ru.zaltevio.mydss.fragments.ErrorFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.SaveKeySuccessFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;

/** Job 2: a key from a QR code, issued by the stub server, added from the scanner to the store. */
@RunWith(RobolectricTestRunner.class)
public class AddKeyTest {

    @Test
    public void addsKeyFromCameraFrameToSuccessScreen() throws Exception {
        // The camera permission is granted before the scanner starts, so the scanner can open the
        // camera that cameraFrame later feeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = open();
        JSONObject k = key("\"userId\":\"cam-user\"");
        TestApp.click(main.getWindow().getDecorView(), R.id.btn_scan);
        ActivityController<PCQRScannerActivity> scanner = TestApp.scanner(main);
        // Feeding a frame only works after the scanner activity exists, which is why
        // TestApp.scanner is called first.
        cameraFrame(scanner.get(), k.getString("qr"));
        assertNull(TestApp.scanned(scanner));
        nameAndNoPassword(main, "Рабочий");
        waitScreen(SaveKeySuccessFragment.class);
        assertTrue(TestApp.texts(screen()).contains("Рабочий"));
        // The server's record of the key must carry this device's push token and the Firebase
        // service once the key is saved.
        JSONObject onServer = TestApp.admin("/admin/key/" + k.getString("kid"), null);
        assertEquals(main.getSharedSystem().getCurrentDeviceToken(), onServer.getString("token"));
        assertEquals("Firebase", onServer.getString("service"));

        TestApp.click(screen(), R.id.btn_close);
        waitScreen(KeysFragment.class);
        assertTrue(TestApp.texts(screen()).contains("Рабочий"));
        // TestApp.start() gives a fresh activity, so the key name comes from the store and not
        // from the screen that added it.
        assertEquals("[Рабочий]", keys(TestApp.start(), false).toString());
    }

    @Test
    public void scannerTakesGalleryPictureAndRefusesOtherCodes() throws Exception {
        MainActivity main = open();
        TestApp.click(main.getWindow().getDecorView(), R.id.btn_scan);
        ActivityController<PCQRScannerActivity> scanner = TestApp.scanner(main);
        // The text hello is not a key code, so the scanner stays open for the next picture.
        galleryPicture(scanner.get(), "hello");
        assertNotNull(TestApp.scanned(scanner));
        // Waits until that refusal text is no longer on the scanner's screen, so the next picture
        // starts from a clear screen.
        TestApp.waitFor(() -> !TestApp.texts(scanner.get().getWindow().getDecorView()).contains("This code can not be used"));

        // An operation QR is a valid code but not a key, so the app must refuse it and stay on the
        // main screen.
        JSONObject op = TestApp.admin("/admin/operation", "{\"userId\":\"g-user\",\"text\":\"Pay 1\"}");
        galleryPicture(scanner.get(), op.getString("qr"));
        assertNull(TestApp.scanned(scanner));
        waitText(main.getString(R.string.msg_invalid_qr_for_key));
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);

        TestApp.click(main.getWindow().getDecorView(), R.id.btn_scan);
        ActivityController<PCQRScannerActivity> again = TestApp.scanner(main);
        galleryPicture(again.get(), key("\"userId\":\"g-user\"").getString("qr"));
        assertNull(TestApp.scanned(again));
        waitScreen(AddKeyEnterNameFragment.class);
    }

    @Test
    public void partKeyNameAndPasswordAreChecked() throws Exception {
        MainActivity main = open();
        // A stored key named Старый is needed for the name-clash check further down.
        TestApp.addKey(main, key("\"userId\":\"first\"").getString("qr"), "Старый", null);
        // This key is split in two parts and uses policy 2, so the flow asks for the second part
        // and then a policy-2 password.
        JSONObject k = key("\"userId\":\"second\",\"parts\":2,\"policy\":2");
        TestApp.openScanner(main);
        assertNull(TestApp.scan(main, k.getString("qr")));
        waitScreen(EnterPartKeyFragment.class);
        String part2 = k.getString("part2");
        String[][] parts = {{"   ", main.getString(R.string.error_input_part_key_empty)},
                {(part2.charAt(0) == '0' ? "1" : "0") + part2.substring(1), new PCError(12).getMessage()}};
        // Each row holds an input and the message it must produce; blank spaces count as empty.
        for (String[] part : parts) {
            typeAndContinue(R.id.et_enter_part_key, part[0]);
            waitText(part[1]);
        }
        typeAndContinue(R.id.et_enter_part_key, part2);

        waitScreen(AddKeyEnterNameFragment.class);
        // Continue stays disabled while the name field is empty.
        assertFalse(screen().findViewById(R.id.btn_continue).isEnabled());
        typeAndContinue(R.id.et_enter_name, "  ");
        waitText(new PCError(6).getMessage());
        // The name differs from the stored Старый only in case and is still refused with error 11.
        typeAndContinue(R.id.et_enter_name, "старый");
        waitText(new PCError(11).getMessage());
        typeAndContinue(R.id.et_enter_name, "Новый");

        // policy 2 and no fingerprint reader: straight to the password
        waitScreen(AddKeyEnterPasswordFragment.class);
        type(R.id.et_enter_pwd, "abcd1234");
        // The two entries differ by one trailing character, so the mismatch message is expected.
        typeAndContinue(R.id.et_enter_repeat_pwd, "abcd12345");
        waitText(main.getString(R.string.error_input_password_not_match));
        // Letters only: the entries match but fail policy 2, whose message turns red below.
        type(R.id.et_enter_pwd, "abcdefgh");
        typeAndContinue(R.id.et_enter_repeat_pwd, "abcdefgh");
        TextView policy = screen().findViewById(R.id.txt_error_pwd);
        assertEquals(main.getString(R.string.txt_password_error_policy_2), policy.getText().toString());
        assertEquals(main.getResources().getColor(R.color.color_red), policy.getCurrentTextColor());
        // Letters with digits satisfy policy 2, so the key is saved.
        type(R.id.et_enter_pwd, "abcd1234");
        typeAndContinue(R.id.et_enter_repeat_pwd, "abcd1234");
        waitScreen(SaveKeySuccessFragment.class);
        assertEquals("[Старый, Новый]", keys(main, false).toString());
    }

    @Test
    public void fingerprintProtection() throws Exception {
        MainActivity main = open();
        ShadowFingerprintManager reader = TestApp.fingerprintReader(main);
        // Policy 1 with a fingerprint reader present leads to the protection choice screen.
        scanAndName(main, key("\"userId\":\"fp-user\",\"policy\":1").getString("qr"), "Палец");
        String[] choices = main.getResources().getStringArray(R.array.array_protection_choose);
        // Under policy 1 the fingerprint choice (index 2) is offered and the first choice, used
        // elsewhere for no password, is not.
        TestApp.waitFor(() -> TestApp.texts(screen()).contains(choices[2]));
        assertFalse(TestApp.texts(screen()).contains(choices[0]));
        TestApp.clickText(screen(), choices[2]);
        // The fingerprint dialog is found by its tag; succeeding before it exists would have
        // nothing to deliver to.
        TestApp.waitFor(() -> main.getFragmentManager().findFragmentByTag("FingerprintFragment") != null);
        reader.authenticationSucceeds();
        waitScreen(SaveKeySuccessFragment.class);
        // The key's stored protection must record the fingerprint type.
        assertEquals(MyEnums.KeyProtectionType.Fingerprint, main.getSharedSystem().findProtectionItem("Палец").getType());
        assertEquals("[Палец]", keys(main, false).toString());
    }

    @Test
    public void keyOfSameUserReplacesTheOldOne() throws Exception {
        MainActivity main = open();
        TestApp.addKey(main, key("\"userId\":\"rep-user\"").getString("qr"), "Личный", null);
        // The old key's id is kept to prove the replacement has a new one.
        String oldId = keys(main, true).get(0);
        // The user id differs from rep-user only in case, yet the app treats it as the same user
        // and asks to replace the stored key.
        String qr = key("\"userId\":\"REP-user\"").getString("qr");
        TestApp.openScanner(main);
        assertNull(TestApp.scan(main, qr));
        String ask = main.getString(R.string.txt_dialog_change_key, "Личный");
        assertTrue(TestApp.texts(TestApp.dialog().getWindow().getDecorView()).contains(ask));
        // Declining the replacement returns to the main screen with the old key untouched.
        TestApp.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle();
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);

        TestApp.openScanner(main);
        assertNull(TestApp.scan(main, qr));
        TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitScreen(AddKeyEnterNameFragment.class);
        // After agreeing, the name field is prefilled with the replaced key's name.
        assertEquals("Личный", ((EditText) screen().findViewById(R.id.et_enter_name)).getText().toString());
        typeAndContinue(R.id.et_enter_name, "Личный");
        // Choice index 1 leads to the password screen.
        TestApp.clickText(screen(), main.getResources().getStringArray(R.array.array_protection_choose)[1]);
        waitScreen(AddKeyEnterPasswordFragment.class);
        // policy 0 asks for at least 6 characters, as its message says
        type(R.id.et_enter_pwd, "z9z9z");
        // Five characters are one short of policy 0's six, so the policy text turns red.
        typeAndContinue(R.id.et_enter_repeat_pwd, "z9z9z");
        TextView policy = screen().findViewById(R.id.txt_error_pwd);
        assertEquals(main.getResources().getColor(R.color.color_red), policy.getCurrentTextColor());
        type(R.id.et_enter_pwd, "pass1234");
        typeAndContinue(R.id.et_enter_repeat_pwd, "pass1234");
        waitScreen(SaveKeySuccessFragment.class);
        assertEquals("[Личный]", keys(main, false).toString());
        // Same name, but a new key id: the old key was replaced, not kept.
        assertNotEquals(oldId, keys(main, true).get(0));
        // the replacement's protection alone, also after a restart
        assertEquals(MyEnums.KeyProtectionType.LockClosed,
                TestApp.start().getSharedSystem().findProtectionItem("Личный").getType());
    }

    @Test
    public void serverRefusalsLeadToErrorScreens() throws Exception {
        MainActivity main = open();
        // 401: a key whose id the server does not know
        JSONObject unknown = TestApp.keyJson(key("\"userId\":\"err-user\"").getString("qr")).put("kid", "0000000000000000");
        refusedWith(main, TestApp.keyQr(unknown), "Чужой", R.string.msg_erorr_key_invalid);
        TestApp.click(screen(), R.id.btn_error_done);
        waitScreen(MainFragment.class);
        // A refused key must not be left in the store.
        assertTrue(keys(main, false).isEmpty());

        // the server is down while the device fingerprint is registered: manual registration, and
        // the new key replaces the user's stored one
        TestApp.addKey(main, key("\"userId\":\"err-user\"").getString("qr"), "Старый", null);
        // Registering with the device fingerprint is what makes the server's outage lead to manual
        // registration.
        JSONObject down = TestApp.keyJson(key("\"userId\":\"err-user\",\"withFingerprint\":true").getString("qr"));
        // Port 0 makes the OS pick a free loopback port; the socket closes when the block ends, so
        // nothing listens there afterwards.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down.put("url", "http://127.0.0.1:" + free.getLocalPort());
        }
        refusedWith(main, TestApp.keyQr(down), "Ручной", R.string.msg_error_device_online_registration);
        TestApp.click(screen(), R.id.btn_error_done);
        // The first done shows the device fingerprint for manual registration; a second done
        // finishes the save.
        assertTrue(TestApp.texts(screen()).contains(main.getPayControl().getFingerPrint(8)));
        TestApp.click(screen(), R.id.btn_error_done);
        waitScreen(SaveKeySuccessFragment.class);
        assertEquals("[Ручной]", keys(main, false).toString());

        // another device registered its fingerprint for the key first
        JSONObject taken = key("\"userId\":\"taken-user\",\"withFingerprint\":true");
        // The other device registers first, so the key's fingerprint slot is already taken when
        // this device adds it.
        registerOtherFingerprint(TestApp.keyJson(taken.getString("qr")));
        TestApp.click(screen(), R.id.btn_close);
        waitScreen(KeysFragment.class);
        // From the keys screen the add button opens the scanner, which is why scanAndName skips
        // openScanner there.
        TestApp.click(screen(), R.id.btn_add);
        refusedWith(main, taken.getString("qr"), "Второй", R.string.msg_error_device_register_yet);
        TestApp.click(screen(), R.id.btn_error_done);
        // Even this refusal ends on the success screen: the key is saved.
        waitScreen(SaveKeySuccessFragment.class);
        JSONObject onServer = TestApp.admin("/admin/key/" + taken.getString("kid"), null);
        // The server keeps the other device's fingerprint but takes this device's push token.
        assertEquals("OTHER-DEVICE", onServer.getString("fingerprint"));
        assertEquals(main.getSharedSystem().getCurrentDeviceToken(), onServer.getString("token"));
    }

    private static JSONObject key(String fields) throws Exception {
        // The fields text is spliced after systemId s1 into one JSON object, so it must be
        // comma-separated JSON members without braces.
        return TestApp.admin("/admin/key", "{\"systemId\":\"s1\"," + fields + "}");
    }

    /** A first start up to the main screen, the no-antivirus dialog answered. */
    private static MainActivity open() throws Exception {
        // TestApp.ready() answers the no-antivirus dialog of a first start.
        MainActivity main = TestApp.ready();
        waitScreen(MainFragment.class);
        return main;
    }

    private static View screen() {
        // Throws if no fragment is current or its view is gone, so callers must wait for a screen
        // first.
        return FragmentSystem.getCurrentFragment().getView();
    }

    private static void waitScreen(Class<?> type) throws Exception {
        TestApp.waitFor(() -> type.isInstance(FragmentSystem.getCurrentFragment()));
    }

    private static void waitText(String text) throws Exception {
        TestApp.waitFor(() -> TestApp.texts(MainActivity.getActivity().getWindow().getDecorView()).contains(text));
        // The snackbar is waited out so it cannot cover the next click or hide the next message.
        TestApp.snackGone();
    }

    private static void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
    }

    /**
     * Continue is clicked in the same fragment the text went into, so the screen must not change
     * between the two calls.
     */
    private static void typeAndContinue(int id, String text) {
        type(id, text);
        TestApp.click(screen(), R.id.btn_continue);
    }

    private static void nameAndNoPassword(MainActivity main, String name) throws Exception {
        waitScreen(AddKeyEnterNameFragment.class);
        typeAndContinue(R.id.et_enter_name, name);
        // Choice index 0 is the no-password choice; only the name screen's protection list offers
        // it here.
        TestApp.clickText(screen(), main.getResources().getStringArray(R.array.array_protection_choose)[0]);
    }

    private static void scanAndName(MainActivity main, String qr, String name) throws Exception {
        // On the keys screen the add button has already opened the scanner, so opening it again is
        // skipped.
        if (!(FragmentSystem.getCurrentFragment() instanceof KeysFragment)) {
            TestApp.openScanner(main);
        }
        assertNull(TestApp.scan(main, qr));
        // A key of a user with a stored key asks to replace it: yes.
        if (TestApp.dialog() != null) {
            TestApp.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        waitScreen(AddKeyEnterNameFragment.class);
        typeAndContinue(R.id.et_enter_name, name);
    }

    private static void refusedWith(MainActivity main, String qr, String name, int message) throws Exception {
        scanAndName(main, qr, name);
        // Choosing no password triggers registration, whose refusal must show the given message on
        // the error screen.
        TestApp.clickText(screen(), main.getResources().getStringArray(R.array.array_protection_choose)[0]);
        waitScreen(ErrorFragment.class);
        assertTrue(TestApp.texts(screen()).contains(main.getString(message)));
    }

    private static List<String> keys(MainActivity main, boolean ids) {
        // The list is returned as soon as listKeys returns, so it holds only what the callback
        // added during that call.
        List<String> out = new ArrayList<>();
        main.getPayControl().listKeys(new PCListKeysCallback() {
            public void success(KeyInfo[] keys) {
                for (KeyInfo k : keys) {
                    out.add(ids ? k.getKeyID() : k.getKeyName());
                }
            }

            public void error(PCError e) {
                // A store error fails the test instead of yielding an empty list.
                throw new AssertionError(e.getMessage());
            }
        });
        return out;
    }

    /** Another phone registers its fingerprint for the key, through the key's own signed call. */
    private static void registerOtherFingerprint(JSONObject key) throws Exception {
        // The timestamp is milliseconds since the epoch, as text, and is both signed and sent.
        String ts = Long.toString(System.currentTimeMillis());
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key's Base64 secret is the HMAC-SHA256 key.
        mac.init(new SecretKeySpec(Base64.decode(key.getString("secret"), Base64.NO_WRAP), "HmacSHA256"));
        // The 32-byte MAC is printed as 64 hex digits; %064x restores leading zeros that
        // BigInteger drops, for example a MAC starting with byte 0x0a gives 0a rather than a.
        String sig = String.format("%064x", new BigInteger(1, mac.doFinal(
                (key.getString("kid") + "\n" + ts + "\n/register-fingerprint").getBytes(StandardCharsets.UTF_8))));
        TestApp.http("/register-fingerprint", new JSONObject().put("kid", key.getString("kid")).put("ts", ts)
                .put("sig", sig).put("fingerprint", "OTHER-DEVICE").toString());
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at o's own class, not at its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The scanner's surface comes up; the camera it opened gets an NV21 frame showing qrText. */
    private static void cameraFrame(PCQRScannerActivity scanner, String qrText) throws Exception {
        // The preview surface is the overlay's first child inside the scanner view.
        SurfaceView view = (SurfaceView) ((ViewGroup) field(field(scanner, "scannerView"), "overlay")).getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Calling surfaceCreated on every callback makes the scanner open the camera and start
            // the preview.
            cb.surfaceCreated(view.getHolder());
        }
        Camera camera = (Camera) field(field(scanner, "cameraManager"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        Point qr = new Point();
        int[] px = TestApp.qrPixels(qrText, qr);
        // NV21 needs width*height luma bytes plus half as many interleaved chroma bytes; a 640x480
        // preview gives 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 makes all chroma neutral, leaving a grey image the luma plane alone defines.
        Arrays.fill(frame, (byte) 128);
        // The QR image is centred; a 640-wide frame with a 200-wide code gives left = 220.
        int left = (size.width - qr.x) / 2, top = (size.height - qr.y) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean in = x >= left && y >= top && x < left + qr.x && y < top + qr.y;
                // Opaque black QR pixels become dark luma 16 and everything else light luma 235,
                // the usual video range limits.
                frame[y * size.width + x] = (byte) (in && px[(y - top) * qr.x + x - left] == 0xff000000 ? 16 : 235);
            }
        }
        // The frame goes to the preview callback the scanner registered, as if the camera
        // delivered it.
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The scanner's gallery button, and a PNG of qrText picked there. */
    private static void galleryPicture(PCQRScannerActivity scanner, String qrText) throws Exception {
        Point size = new Point();
        int[] px = TestApp.qrPixels(qrText, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The QR pixels become a lossless PNG, so decoding it gives back the exact image.
        Bitmap.createBitmap(px, size.x, size.y, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The URI is derived from the text's hash, so different codes get different URIs.
        Uri uri = Uri.parse("content://media/external/images/media/" + Math.abs(qrText.hashCode()));
        // The content resolver hands out the PNG bytes for that URI when the scanner opens it.
        shadowOf(scanner.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        ((View) field(field(scanner, "scannerView"), "openFileButton")).performClick();
        // The gallery button must start a pick intent, which is then answered with the PNG's URI.
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
