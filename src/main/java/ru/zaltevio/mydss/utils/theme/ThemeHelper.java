/*
 * Front end over ThemeManager that chooses which theme to apply to a screen and broadcasts theme
 * load and removal events. Themes arrive through downloadTheme, which either reuses a stored theme
 * or requests one from the web with this object as the callback. onLoadSuccess then makes the
 * theme current and notifies the registered listeners. When more than one theme is stored, the
 * screens matched by isDefaultFragment are styled with the default theme instead of the current
 * one.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ru.zaltevio.mydss.fragments.AboutFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.fragments.SplashFragment;

public class ThemeHelper implements ThemeLoadListener {
    private ThemeManager manager;

    public ThemeManager getManager() {
        return manager;
    }

    /**
     * A stored theme whose isExist check fails is treated as absent, so callers fall back to the
     * default theme.
     */
    public AppTheme getCurrentTheme() {
        AppTheme appTheme = getManager().getCurrentTheme();
        return appTheme != null && appTheme.isExist() ? appTheme : null;
    }

    public void setCurrentTheme(AppTheme theme) {
        getManager().setCurrentTheme(theme);
    }

    public AppTheme getDefaultTheme() {
        return getManager().getDefaultTheme();
    }

    /***
     * Класс для работы с текущей темой интерфейса
     * @param context конекст
     */
    public ThemeHelper(Context context) {
        manager = new ThemeManager(context);
    }


    /***
     * Листенер загрузки и применения темы
     */
    private List<ThemeLoadListener> loadListeners = new ArrayList<>();

    public List<ThemeLoadListener> getLoadListeners() {
        if(loadListeners == null)
            loadListeners = new ArrayList<>();
        return loadListeners;
    }

    /***
     * Добавляем лиснер события загрузки и применения темы
     * @param loadListener лиснер
     */
    public void addLoadListener(ThemeLoadListener loadListener) {
        // The contains check keeps each listener registered once, so it is notified once per
        // event.
        if(!getLoadListeners().contains(loadListener))
            getLoadListeners().add(loadListener);
    }

    /***
     * Удаляем лиснер события загрузки и применения темы
     * @param loadListener лиснер
     */
    public void removeLoadListener(ThemeLoadListener loadListener) {
        if(getLoadListeners().contains(loadListener))
            getLoadListeners().remove(loadListener);
    }

    public boolean isDefaultTheme() {
        // True when there is no usable current theme or when several themes are stored; with
        // several, ThemeManager.setCurrentTheme also clears the current id.
        return getCurrentTheme() == null || isMultipleKeys();
    }

    public void saveTheme() {
        if(getCurrentTheme() != null)
            getCurrentTheme().saveTheme();
    }

    public boolean isExistTheme(String filename) {
        AppTheme appTheme = getManager().getTheme(filename);
        return appTheme != null && appTheme.isExist();
    }

    public void removeTheme() {
        // Listeners are notified only when at least one stale theme was removed;
        // getThemeAfterRemove also resets the current id to the single remaining theme or to null.
        if(getManager().removeTheme())
            removeThemeSuccess(getThemeAfterRemove());
    }

    private AppTheme getThemeAfterRemove() {
        return getManager().getLastTheme();
    }

    /***
     * Загружаем тему
     */
    public void downloadTheme(String url, String filename) {
        AppTheme appTheme = getManager().getTheme(filename);

        // An already stored theme skips the web request and goes straight to onLoadSuccess, so
        // listeners receive isNew as false.
        if(appTheme == null)
            AppTheme.createAppThemeFromWeb(getManager().getContext(), url, filename, this);
        else
            onLoadSuccess(appTheme, true);
    }

    public void applyDefaultTheme(ViewGroup rootView, Window window, boolean refresh) {
        if(getDefaultTheme() != null)
            getDefaultTheme().applyTheme(rootView, window, refresh);
    }

    /***
     * Применяем тему к экрану
     */
    public void applyTheme(CPFragment cpFragment, ViewGroup rootView, Window window, boolean refresh, boolean isCheckDefault) {
        // With several themes, default-styled fragments get the default theme only when
        // isCheckDefault is set; otherwise the current theme is used, and the applyTheme overload
        // below does nothing when it is null.
        if(isMultipleKeys() && isCheckDefault && isDefaultFragment(cpFragment))
            applyTheme(getDefaultTheme(), rootView, window, refresh);
        else
            applyTheme(getCurrentTheme(), rootView, window, refresh);
    }

    public void applyThemeForToolbar(Toolbar toolbar, CPFragment cpFragment) {
        // Unlike applyTheme, a missing current theme falls back to the default theme here rather
        // than leaving the toolbar unstyled.
        if((isMultipleKeys() && isDefaultFragment(cpFragment)) || getCurrentTheme() == null)
            getDefaultTheme().applyThemeForToolbar(toolbar, false);
        else
            getCurrentTheme().applyThemeForToolbar(toolbar, false);
    }

    public void applyTheme(AppTheme appTheme, ViewGroup rootView, Window window, boolean refresh) {
        if(appTheme != null)
            appTheme.applyTheme(rootView, window, refresh);
    }

    public void setCurrentThemeId(String filename) {
        getManager().setCurrentThemeId(filename);
    }

    /***
     * Проверка на то, что сохранено больше одной темы (несколько ключей).
     */
    public boolean isMultipleKeys() {
        // Example: themes stored for two keys give a size of 2, so this returns true.
        return getManager().getThemes().size() > 1;
    }

    /***
     * Проверка, что нет ни одной сохраненной темы.
     */
    public boolean isEmpty() {
        return getManager().getThemes().isEmpty();
    }

    /***
     * Применяем текущую тему интерфейса
     * @param cpFragment текщий фрагмент
     * @param container рутовый контейнер фрагмента
     */
    public void applyTheme(CPFragment cpFragment, ViewGroup container) {
        // With no usable current theme the container is left as it is, even on default fragments.
        if(getCurrentTheme() != null) { // если тема есть
            if(isMultipleKeys() && isDefaultFragment(cpFragment))
                // значт у нас два и болле ключа стоит тема по умлочанию
                getDefaultTheme().applyTheme(container);
            else
                getCurrentTheme().applyTheme(container);
        }
    }

    private boolean isDefaultFragment(CPFragment cpFragment) {
        // A null fragment counts as a default fragment, so callers without a fragment get the
        // default theme whenever several themes are stored.
        return cpFragment == null ||
                cpFragment instanceof SplashFragment ||
                cpFragment instanceof MainFragment ||
                cpFragment instanceof KeysFragment ||
                cpFragment instanceof AboutFragment;
    }

    public void applyWindowBackground(Window window) {
        if (!isDefaultTheme()) {
            getCurrentTheme().applyWindowBackground(window);
            Log.e("Theme", "applyWindowBackground");
        }
    }

    /***
     * Событие загрузки темы
     * @param appTheme обьект темы
     */
    @Override
    public void onLoadSuccess(AppTheme appTheme, boolean withApply) {
        // isNew must be read before setCurrentTheme, because that call stores the theme under its
        // filename.
        AppTheme savedAppTheme = getManager().getTheme(appTheme.getFilename());

        boolean isNew = savedAppTheme == null;

        // A theme flagged as having no styling is passed the default theme through copy before it
        // becomes current.
        if(appTheme.isWithoutTheme()) {
            appTheme.copy(getManager().getDefaultTheme());
        }

        setCurrentTheme(appTheme);

        // Iterates by index while holding the list's monitor and skips null entries.
        synchronized (getLoadListeners()) {
            List<ThemeLoadListener> loadListeners = getLoadListeners();
            for (int i = 0; i < loadListeners.size(); i++) {
                ThemeLoadListener loadListener = loadListeners.get(i);
                if (loadListener != null)
                    loadListener.onLoadSuccess(appTheme, isNew);
            }
        }
    }

    @Override
    public void removeThemeSuccess(AppTheme appTheme) {
        // Uses the same notification pattern as onLoadSuccess, passing the theme left current
        // after removal, or null.
        synchronized (getLoadListeners()) {
            List<ThemeLoadListener> loadListeners = getLoadListeners();
            for (int i = 0; i < loadListeners.size(); i++) {
                ThemeLoadListener loadListener = loadListeners.get(i);
                if (loadListener != null)
                    loadListener.removeThemeSuccess(appTheme);
            }
        }
    }
}
