/*
 * Shows the splash layout for TIME milliseconds, then opens the main fragment and calls the
 * activity's checkingApp. A Timer runs a TimerTask on its own thread. The task posts an empty
 * message to a Handler, so the screen change runs on the thread that created the handler.
 * onDestroyView cancels both.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

/*
    Заставка приложения
 */

public class SplashFragment extends CPFragment {
    /**
     * Delay in milliseconds before the main screen opens; 1000 is one second.
     */
    public static final int TIME = 1000;

    /**
     * One Timer per fragment instance. Once it is cancelled in onDestroyView, it cannot schedule
     * further tasks.
     */
    private Timer timer = new Timer();

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        timer.schedule(task,TIME);
    }

    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startMainScreen();
        }
    };

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Message what 0 matches the removeMessages(0) in onDestroyView.
            handler.sendEmptyMessage(0);
        }
    };

    public void startMainScreen() {
        FragmentSystem.openMainFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Visible);
        getMainActivity().checkingApp();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_splash);
        setLogTag(SplashFragment.class.getSimpleName());
    }

    @Override
    protected void pause() {

    }

    @Override
    public void updateUI() {
        MainActivity.getActivity().visibilityToolbar(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Ends the timer's thread; a screen change still pending is dropped with the view.
        timer.cancel();
        handler.removeMessages(0);
        super.onDestroyView();
    }

    @Override
    protected void click(View v) {

    }

    @Override
    public boolean close() {
        return true;
    }
}
