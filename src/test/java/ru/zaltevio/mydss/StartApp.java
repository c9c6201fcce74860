package ru.zaltevio.mydss;

import android.app.Activity;
import android.app.Dialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.zaltevio.mydss.utils.FragmentSystem;

/**
 * The README's start: runs the launcher activity under Robolectric, the Android host here, and
 * prints each screen it passes through (its title and visible texts), and each dialog shown.
 * Run by `mvn test -Dtest=StartApp` (surefire does not pick it up by its name otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity main = TestApp.start();
        String last = "";
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            TestApp.idle();
            String screen = describe(main);
            if (!screen.equals(last)) {
                System.out.println(screen);
                last = screen;
            }
            Thread.sleep(20);
        }
    }

    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== ");
        Object fragment = FragmentSystem.getCurrentFragment();
        out.append(fragment == null ? "-" : fragment.getClass().getSimpleName())
                .append(" | ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle())
                .append('\n');
        List<String> texts = TestApp.texts(activity.getWindow().getDecorView());
        out.append("   ").append(texts).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("   dialog: ").append(TestApp.texts(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }
}
