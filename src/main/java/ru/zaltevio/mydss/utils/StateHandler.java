package ru.zaltevio.mydss.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs fragment transactions only while the activity is resumed. While paused (also before the
 * first resume) the runnables are queued and replayed in order on resume, so no commit happens
 * after onSaveInstanceState.
 */
public class StateHandler {
    private final List<Runnable> queue = new ArrayList<>();
    private Activity activity;
    private boolean paused = true;

    public synchronized void pause() {
        paused = true;
    }

    public void resume(Activity activity) {
        List<Runnable> pending;
        synchronized (this) {
            this.activity = activity;
            paused = false;
            pending = new ArrayList<>(queue);
            queue.clear();
        }
        for (Runnable runnable : pending) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Runs at once on the main thread (posted there when called from another thread) while
     * resumed; otherwise queues the runnable.
     */
    public void run(Runnable runnable) {
        Activity current;
        synchronized (this) {
            if (paused || activity == null) {
                queue.add(runnable);
                return;
            }
            current = activity;
        }
        current.runOnUiThread(runnable);
    }
}
