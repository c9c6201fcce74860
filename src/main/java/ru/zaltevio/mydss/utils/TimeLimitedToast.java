package ru.zaltevio.mydss.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Аналог Toast с возможностью определения времени вывода надписи.
 */

public class TimeLimitedToast {
    private Context context;
    private int textId = 0;
    private int closeAfter = Toast.LENGTH_SHORT;

    private Runnable onClose;

    private Toast _toast;

    /**
     * Конструктор
     *
     * @param context Контекст
     * @param textId Строка из ресурсов
     * @param time Время отображения
     */
    public TimeLimitedToast(Context context, int textId, int time) {
        this.context = context;
        this.textId = textId;
        this.closeAfter = time;
        show();
    }

    /**
     * Конструктор
     *
     * @param context Контекст
     * @param textId Строка из ресурсов
     * @param time Время отображения
     */
    public TimeLimitedToast(Context context, int textId, int time, Runnable onClose) {
        // Set after show() has posted the timer. The runnable reads the field when it fires, so it
        // still sees this value.
        this(context, textId, time);
        this.onClose = onClose;
    }

    /**
     * The toast is always shown with LENGTH_LONG and cancelled after closeAfter ms. A time can
     * therefore shorten the display but never extend it past the long duration.
     */
    private void show() {
        _toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
        _toast.show();
        CTHandler.get().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_toast != null) {
                    _toast.cancel();
                }

                _toast = null;

                if (onClose != null) {
                    onClose.run();
                }
            }
        }, closeAfter);
    }

    /**
     * Закрыть окно
     */
    public void close() {
        // Clears onClose, so the timer that fires later skips the callback.
        if (_toast == null)
            return;

        _toast.cancel();
        _toast = null;
        onClose = null;
    }
}
