package ru.zaltevio.mydss;

import android.app.Activity;
import android.app.Dialog;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.zaltevio.mydss.utils.FragmentSystem;

/**
 * The README's start: starts the stub server and prints its address, runs the launcher activity
 * under Robolectric, the Android host here, and prints each screen it passes through from the
 * splash on (activity, fragment, title and visible texts), and each dialog shown.
 * Run by `mvn test -Dtest=StartApp` (surefire does not pick it up by its name otherwise).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stub server: " + TestApp.server());
        Activity splash = TestApp.splash();
        System.out.println(describe(splash));
        Activity main = TestApp.main(splash).get();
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
        StringBuilder out = new StringBuilder("== ").append(activity.getClass().getSimpleName()).append(' ');
        Object fragment = FragmentSystem.getCurrentFragment();
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        out.append(fragment == null ? "-" : fragment.getClass().getSimpleName())
                .append(" | ").append(bar == null ? "-" : bar.getTitle()).append('\n');
        List<String> texts = TestApp.texts(activity.getWindow().getDecorView());
        out.append("   ").append(texts).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("   dialog: ").append(TestApp.texts(dialog.getWindow().getDecorView()));
        }
        return out.toString();
    }
}
