package ru.zaltevio.mydss.utils.theme;

public interface ThemeLoadListener {
    /**
     * @param isNew true for a theme just downloaded, false for one already stored
     */
    void onLoadSuccess(AppTheme appTheme, boolean isNew);

    void removeThemeSuccess(AppTheme appTheme);
}
