package ru.zaltevio.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.AddKeyEnterNameFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.ImageLoader;

/** Job 7: a key system's skin downloaded from the stub server, applied, kept and removed. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private static final int BG = 0xff112233, FONT = 0xff445566, BUTTON = 0xff556677;

    /** Adding a key of a skinned system skins the app; the skin outlives a restart. */
    @Test
    public void addingKeyOfSkinnedSystemSkinsTheApp() throws Exception {
        // "zip" inside the system id must not change the folder the archive is unpacked to.
        String qr = key("zipbank", archive(BG, FONT));
        MainActivity main = TestApp.ready();

        // The scan starts the download; the key's name screen shows the skin and its button states.
        TestApp.click(main.getWindow().getDecorView(), R.id.btn_scan);
        assertNull(TestApp.scan(main, qr));
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof AddKeyEnterNameFragment);
        View name = FragmentSystem.getCurrentFragment().getView();
        TestApp.waitFor(() -> background(name) == BG);
        View next = name.findViewById(R.id.btn_continue);
        assertNotEquals(BUTTON, buttonColor(next));
        ((EditText) name.findViewById(R.id.et_enter_name)).setText("Bank");
        TestApp.idle();
        assertEquals(BUTTON, buttonColor(next));
        // Leaving without a key drops the system's theme.
        FragmentSystem.keyDown();
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment);
        TestApp.waitFor(() -> background(main.findViewById(R.id.layout_keys_empty)) == color(R.color.background));
        assertFalse(new File(main.getFilesDir(), "zipbank").exists());

        TestApp.addKey(main, qr, "Bank", null);
        assertSkinned(main);
        TextView count = main.findViewById(R.id.txt_keys_exist_you_have);
        assertEquals(FONT, count.getCurrentTextColor());
        assertEquals(BUTTON, buttonColor(main.findViewById(R.id.btn_confirm)));
        assertEquals(0xff334455, background(main.findViewById(R.id.toolbar)));
        Drawable logo = ((ImageView) main.findViewById(R.id.img_menu_header)).getDrawable();
        assertTrue(logo instanceof BitmapDrawable && logo.getIntrinsicWidth() == 3);
        // Fading the skin's logo in again and again keeps one cross-fade, not one inside another.
        ImageView header = main.findViewById(R.id.img_menu_header);
        for (int i = 0; i < 3; i++) {
            ImageLoader.loadFadeImage(main, header, "logo.png", "zipbank/skin");
        }
        assertFalse(((TransitionDrawable) header.getDrawable()).getDrawable(0) instanceof TransitionDrawable);
        assertEquals("help@bank.test", feedback(main));
        TestApp.drawerItem(main, 3);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof AboutFragment);
        WebView about = main.findViewById(R.id.webview);
        assertEquals("<p>Bank</p>", shadowOf(about).getLastLoadDataWithBaseURL().data);

        // A new process reads the stored theme back.
        RuntimeEnvironment.getApplication().onCreate();
        assertSkinned(TestApp.start());
    }

    /**
     * A system with no archive keeps the default look; with keys of two systems the main screen
     * is default and each key's menu has its own theme; removing keys brings the default back.
     */
    @Test
    public void severalSystemsAndRemoval() throws Exception {
        String skinned = key("bank-a", archive(BG, FONT));
        String plain = key("bank-none", null);
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, skinned, "A", null);
        assertSkinned(main);
        TestApp.addKey(main, plain, "B", null);
        TestApp.waitFor(() -> background(main.findViewById(R.id.layout_keys_exist)) == color(R.color.background));
        assertEquals(color(R.color.statusbar_color), main.getWindow().getStatusBarColor());
        assertEquals(main.getString(R.string.txt_mail_app), feedback(main));

        TestApp.drawerItem(main, 2);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof KeysFragment);
        assertEquals(FONT, menuTextColor(main, 0));
        closeMenu(main);
        assertEquals(color(R.color.key_menu_font), menuTextColor(main, 1));
        closeMenu(main);

        remove(main, 1);
        FragmentSystem.keyDown();
        assertSkinned(main);
        TestApp.drawerItem(main, 2);
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof KeysFragment);
        remove(main, 0);
        // With no key left the app goes back to the main screen, in the default theme.
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment
                && background(main.findViewById(R.id.layout_keys_empty)) == color(R.color.background));
        assertEquals(color(R.color.statusbar_color), main.getWindow().getStatusBarColor());
        assertFalse(new File(main.getFilesDir(), "bank-a").exists());
    }

    /** A broken archive leaves the default theme; a later registration pass fetches a good one. */
    @Test
    public void brokenArchiveLeavesDefaultTheme() throws Exception {
        String qr = key("bank-broken", "not a zip".getBytes("UTF-8"));
        MainActivity main = TestApp.ready();
        TestApp.addKey(main, qr, "Broken", null);
        View exist = main.findViewById(R.id.layout_keys_exist);
        assertEquals(View.VISIBLE, exist.getVisibility());
        assertEquals(color(R.color.background), background(exist));
        assertEquals(main.getString(R.string.txt_mail_app), feedback(main));

        key("bank-broken", archive(BG, FONT));
        RuntimeEnvironment.getApplication().onCreate();
        assertSkinned(TestApp.start());
    }

    /** Puts the skin (null: none) on the server as the system's archive; returns a key QR of it. */
    private static String key(String system, byte[] skin) throws Exception {
        File f = new File(TestApp.dataDir(), "skin/" + system);
        f.getParentFile().mkdirs();
        if (skin == null) {
            f.delete();
        } else {
            Files.write(f.toPath(), skin);
        }
        return TestApp.admin("/admin/key", new JSONObject().put("userId", "u-" + system + System.nanoTime())
                .put("systemId", system).toString()).getString("qr");
    }

    private static void assertSkinned(MainActivity main) throws Exception {
        TestApp.waitFor(() -> FragmentSystem.getCurrentFragment() instanceof MainFragment
                && background(main.findViewById(R.id.layout_keys_exist)) == BG
                && main.getWindow().getStatusBarColor() == 0xff223344);
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static int background(View v) {
        Drawable d = v.getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    private static int buttonColor(View button) {
        return ((ShapeDrawable) ((RippleDrawable) button.getBackground()).getDrawable(0)).getPaint().getColor();
    }

    /** The address the drawer's feedback item writes to. */
    private static String feedback(MainActivity main) {
        TestApp.drawerItem(main, 4);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart();
    }

    /** Opens the menu of the key at position on the keys screen; returns the menu's view. */
    private static View menu(MainActivity main, int position) throws Exception {
        RecyclerView keys = main.findViewById(R.id.listview);
        TestApp.laidOut(keys);
        keys.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.listitem_key_menu).performClick();
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("KeyMenuFragment") != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("KeyMenuFragment"))
                .getDialog().getWindow().getDecorView();
    }

    /** The text color of the menu's first row (rename). */
    private static int menuTextColor(MainActivity main, int position) throws Exception {
        View menu = menu(main, position);
        return ((TextView) menu.findViewById(R.id.listitem_menu_name)).getCurrentTextColor();
    }

    private static void closeMenu(MainActivity main) throws Exception {
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("KeyMenuFragment")).dismiss();
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("KeyMenuFragment") == null);
    }

    private static void remove(MainActivity main, int position) throws Exception {
        TestApp.clickText(menu(main, position), main.getString(R.string.btn_remove));
        TestApp.waitFor(() -> TestApp.dialog() != null);
        TestApp.dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** A skin archive as the server hands it out: skin/skin.json and a 3x2 PNG logo. */
    private static byte[] archive(int background, int font) throws Exception {
        JSONObject skin = new JSONObject()
                .put("colors", new JSONArray()
                        .put(item("_background", "color", hex(background)))
                        .put(item("_statusbar_color", "color", "#223344"))
                        .put(item("_toolbar_color", "color", "334455")))
                .put("fonts", new JSONArray()
                        // The font file is not in the archive: the color still applies.
                        .put(item("_main_font", "color", hex(font)).put("font", "missing.ttf"))
                        .put(item("_key_menu_font", "color", hex(font)))
                        .put(item("_btn_other_font", "color", "#ffffff").put("additional_color", "#556677")))
                .put("images", new JSONArray().put(item("_img_logomydss_w", "url", "logo.png")))
                .put("texts", new JSONArray()
                        .put(item("_feedback", "text", "help@bank.test"))
                        .put(item("_about", "text", "<p>Bank</p>")));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("skin/skin.json"));
            zip.write(skin.toString().getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("skin/logo.png"));
            zip.write(png.toByteArray());
        }
        return out.toByteArray();
    }

    private static JSONObject item(String tag, String name, String value) throws Exception {
        return new JSONObject().put("tag", tag).put(name, value);
    }

    private static String hex(int color) {
        return String.format("#%06x", color & 0xffffff);
    }
}
