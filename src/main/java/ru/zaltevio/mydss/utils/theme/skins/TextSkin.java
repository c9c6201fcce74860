package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;

/**
 * Text of the theme: {"tag", "text"}; "_feedback" is the feedback e-mail address, "_about" the
 * about page.
 */
public class TextSkin extends Item {
    private static final long serialVersionUID = 1L;

    private String text;

    public TextSkin(JSONObject json) {
        super(json);
        text = json.optString("text", "");
    }

    public String getText() {
        return text;
    }

    /**
     * The app's own feedback address for "_feedback", otherwise "".
     */
    public String getDefaultText() {
        return isFeedback() ? MyApplication.getApplication().getString(R.string.txt_mail_app) : "";
    }

    public boolean isFeedback() {
        return "_feedback".equalsIgnoreCase(tag);
    }

    public boolean isAbout() {
        return "_about".equalsIgnoreCase(tag);
    }

    public void saveTheme(JSONArray array) {
        try {
            JSONObject json = toJson();
            json.put("text", text);
            array.put(json);
        } catch (Exception e) {
        }
    }
}
