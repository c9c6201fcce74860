package ru.zaltevio.mydss.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

/**
 * Shows the splash layout for TIME ms, then opens MainActivity and finishes. The Back key is
 * ignored meanwhile; leaving and coming back starts the delay again.
 */
public class SplashActivity extends AppCompatActivity {

    public static final int TIME = 1000;

    private Timer timer = new Timer();
    private MyEnums.Type type;
    private boolean isPush;

    /**
     * Created on the main thread, so the timer thread's message runs startMainActivity on the main
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startMainActivity();
        }
    };

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogSystem.e("Splash", "start");
        type = MyEnums.convertIntToType(Integer.parseInt(getString(R.string.type)));
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.layout_splash);
        // The result of parsing the launch intent is forwarded to MainActivity as the boolean
        // extra "data".
        isPush = Utils.parseIntent(getIntent());
        // Fires once after 1000 ms on the timer's background thread.
        timer.schedule(task, TIME);
        applyTheme();
    }

    public boolean isTablet() {
        return type == MyEnums.Type.Tablet;
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("data", isPush);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rotate, so only they need the layout inflated again, and themed again.
        if (isTablet()) {
            setContentView(R.layout.layout_splash);
            applyTheme();
        }
    }

    @Override
    protected void onStop() {
        // Leaving before the delay ends stops the timer's thread and any pending screen change.
        timer.cancel();
        handler.removeMessages(0);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back starts the delay again.
        handler.sendEmptyMessageDelayed(0, TIME);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consumed, so Back cannot leave the splash screen before the timer fires.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;

        return super.onKeyDown(keyCode, event);
    }

    public ThemeHelper getThemeHelper() {
        return ((MyApplication) getApplication()).getThemeHelper();
    }

    public void applyTheme() {
        ThemeHelper themeHelper =
                getThemeHelper();
        // The default theme needs no work here, unlike ZalteVioActivity.applyTheme, which always
        // applies.
        if (themeHelper.isDefaultTheme())
            return;
        themeHelper.applyTheme(
                FragmentSystem.getCurrentFragment(),
                findViewById(android.R.id.content),
                getWindow(), false, true);
    }
}
