/*
 * Keeps the stored themes keyed by filename, the project default theme, and the id of the
 * currently selected theme. The constructor builds the default theme from an inline JSON
 * description and then restores saved themes from SharedPreferences. Every addTheme, and every
 * removal that finds stale themes, rewrites the whole set back as one JSON string. The current
 * theme is tracked only by id and looked up on demand, and it is cleared whenever more than one
 * theme is stored, so callers then use the default theme.
 */
package ru.zaltevio.mydss.utils.theme;

import android.content.Context;
import android.content.SharedPreferences;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.utils.LogSystem;

public class ThemeManager {
    /***
     * Текущий контекст
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    /***
     * Тема по умолчанию на проекте
     */
    private AppTheme defaultTheme;

    /***
     * Сохраненные темы для каждого ключа
     */
    private HashMap<String, AppTheme> themes = new HashMap<>();

    /***
     * Идентификатор темы для текущего ключа
     */
    private String currentThemeId;


    public ThemeManager(Context context) {
        this.context = context;
        // The description lists only tags for images, colors, icons, fonts and texts, with no
        // values.
        this.defaultTheme = AppTheme.createAppThemeFromWeb(context,
                "{\n   \"images\":[\n      {\n         \"tag\":\"_img_logomydss\"\n      },\n      {\n         \"tag\":\"_img_logomydss_w\"\n      },\n      {\n         \"tag\":\"_img_logocrypto\"\n      },\n      {\n         \"tag\":\"_img_bg\"\n      },\n      {\n         \"tag\":\"_img_key_small\"\n      },\n      {\n         \"tag\":\"_img_key\"\n      },\n      {\n         \"tag\":\"_img_toolbar\"\n      },\n      {\n         \"tag\":\"_img_approve\"\n      },\n      {\n         \"tag\":\"_img_key_cloud_big\"\n      },\n      {\n         \"tag\":\"_img_key_error\"\n      },\n      {\n         \"tag\":\"_img_key_ok\"\n      },\n      {\n         \"tag\":\"_img_keycloud_small\"\n      }\n   ],\n   \"colors\":[\n      {\n         \"tag\":\"_background\"\n      },\n      {\n         \"tag\":\"_menu_background\"\n      },\n      {\n         \"tag\":\"_statusbar_color\"\n      },\n      {\n         \"tag\":\"_progress_color\"\n      },\n      {\n         \"tag\":\"_toolbar_color\"\n      },\n      {\n         \"tag\":\"_bottom_toolbar_color\"\n      }\n   ],\n   \"icons\":[\n      {\n         \"tag\":\"_main_menu_icon\"\n      },\n      {\n         \"tag\":\"_key_icon\"\n      },\n      {\n         \"tag\":\"_key_menu_icon\"\n      },\n      {\n         \"tag\":\"_key_menu_delete_icon\"\n      },\n      {\n         \"tag\":\"_error_icon\"\n      },\n      {\n         \"tag\":\"_qr_scanner_laser\"\n      },\n      {\n         \"tag\":\"_qr_scanner_aim\"\n      }\n   ],\n   \"fonts\":[\n      {\n         \"tag\":\"_main_menu_font\"\n      },\n      {\n         \"tag\":\"_key_menu_font\"\n      },\n      {\n         \"tag\":\"_key_menu_delete_font\"\n      },\n      {\n         \"tag\":\"_push_font\"\n      },\n      {\n         \"tag\":\"_main_font\"\n      },\n      {\n         \"tag\":\"_dialog_title_font\"\n      },\n      {\n         \"tag\":\"_sub_font\"\n      },\n      {\n         \"tag\":\"_hint_font\"\n      },\n      {\n         \"tag\":\"_error_font\"\n      },\n      {\n         \"tag\":\"_status_font\"\n      },\n      {\n         \"tag\":\"_edittext_font\"\n      },\n      {\n         \"tag\":\"_confirm_font\"\n      },\n      {\n         \"tag\":\"_btn_protection_font\"\n      },\n      {\n         \"tag\":\"_btn_confirm_font\"\n      },\n      {\n         \"tag\":\"_btn_decline_font\"\n      },\n      {\n         \"tag\":\"_btn_other_font\"\n      },\n      {\n         \"tag\":\"_toolbar_font\"\n      }\n   ],\n   \"texts\":[\n      {\n         \"tag\":\"_feedback\"\n      },\n      {\n         \"tag\":\"_about\"\n      }\n   ]\n}");
        loadThemes();
    }

    private void loadThemes() {
        SharedPreferences sp = context.getSharedPreferences("com.altatro.paycontrol", Context.MODE_PRIVATE);

        // When no value is saved, nothing is restored and the current id stays null.
        String themesJson = sp.getString("theme", null);

        if(themesJson != null) {
            try {
                JSONObject jsonObject = new JSONObject(themesJson);

                if(jsonObject.has("themes")) {
                    JSONArray themesArray = jsonObject.getJSONArray("themes");

                    for (int i = 0; i < themesArray.length(); i++) {
                        // Each entry is turned back into a theme; entries that yield null are
                        // skipped, and addTheme rewrites the preferences after each one.
                        AppTheme appTheme = AppTheme.createAppThemeFromWeb(context, themesArray.getJSONObject(i).toString());

                        if(appTheme != null)
                            addTheme(appTheme.getFilename(), appTheme);
                    }
                }

                // Called for its side effect: with exactly one stored theme it becomes current,
                // and otherwise the current id is cleared. If parsing throws, this step is
                // skipped.
                getLastTheme();
            } catch (Exception e) {}
        }

        LogSystem.d("ThemeManager", "load:: = "+getThemes().size()+"::"+themesJson);
    }

    private void saveThemes() {
        SharedPreferences sp = context.getSharedPreferences("com.altatro.paycontrol", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The stored shape is {"themes":[...]} under the key "theme", the same shape loadThemes
        // reads; if building the array throws, an object without themes is written.
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            Set<String> filenames = getThemes().keySet();

            for (String filename : filenames) {
                AppTheme appTheme = getTheme(filename);

                if(appTheme != null)
                    jsonArray.put(appTheme.saveTheme());
            }

            jsonObject.put("themes", jsonArray);
        } catch (Exception e) {}

        editor.putString("theme", jsonObject.toString());

        editor.apply();

        LogSystem.d("ThemeManager", "save:: = "+getThemes().size()+"::"+jsonObject.toString());
    }

    /***
     * Получаем все доступные темы
     */
    public HashMap<String, AppTheme> getThemes() {
        // Lazily recreates the map so callers never receive null.
        if(themes == null)
            themes = new HashMap<>();
        return themes;
    }

    public void addTheme(String filename, AppTheme appTheme) {
        // A null filename stores nothing and leaves the preferences untouched.
        if(filename != null) {
            getThemes().put(filename, appTheme);
            saveThemes();
        }
    }

    private List<String> getThemesForRemove() {
        final List<String> items = new ArrayList<>();

        // Collects ids of stored themes that do not appear among the system ids of the listed
        // keys; the returned list is filled only inside the success callback, and an error adds
        // nothing.
        MyApplication.getApplication().getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                List<String> systemIds = new ArrayList<>();
                for (KeyInfo keyInfo : keyInfos) systemIds.add(keyInfo.getSystemId());

                for (String systemId : getThemes().keySet()) {
                    if(!systemIds.contains(systemId)) items.add(systemId);
                }
            }

            @Override
            public void error(PCError pcError) {

            }
        });

        return items;
    }

    public boolean removeTheme() {
        List<String> keys = getThemesForRemove();

        boolean hasThemesForRemove = !keys.isEmpty();

        for (String key : keys) {
            // Each stale theme is asked to remove itself before its entry is dropped from the map.
            getTheme(key).removeTheme();
            getThemes().remove(key);
        }

        // The preferences are rewritten only when something was removed.
        if(hasThemesForRemove) saveThemes();

        return hasThemesForRemove;
    }

    public AppTheme getDefaultTheme() {
        return defaultTheme;
    }


    public AppTheme getCurrentTheme() {
        return getTheme(currentThemeId);
    }

    /**
     * Passing a theme stores it and makes it current; passing null removes stale themes and clears
     * the selection.
     */
    public void setCurrentTheme(AppTheme appTheme) {
        if(appTheme != null) {
            currentThemeId = appTheme.getFilename();
            addTheme(currentThemeId, appTheme);
        } else {
            removeTheme();
            currentThemeId = null;
        }

        // Example: with themes for keys A and B stored, setCurrentTheme(A) stores A, the size is
        // 2, so the id is cleared and getCurrentTheme returns null.
        if(getThemes().size() > 1) currentThemeId = null;
    }

    public void setCurrentThemeId(String filename) {
        currentThemeId = filename;
    }

    /***
     * Получаем тему по идентификатору
     */
    public AppTheme getTheme(String filename) {
        // Reads the field directly; null, unknown or cleared ids all give null.
        return filename != null && themes.containsKey(filename) ? themes.get(filename) : null;
    }

    public AppTheme getLastTheme() {
        AppTheme appTheme = null;

        // Only a single stored theme can be the last theme, so the first key of the key set is the
        // only one; with zero or several themes the result is null, and a lone theme flagged
        // isWithoutTheme also gives null and clears the current id.
        if(getThemes().size() == 1) {
            appTheme = getTheme(getThemes().keySet().toArray()[0].toString());

            if(appTheme.isWithoutTheme()) appTheme = null;
        }

        if(appTheme == null) setCurrentThemeId(null);
        else setCurrentThemeId(appTheme.getFilename());

        return appTheme;
    }
}
