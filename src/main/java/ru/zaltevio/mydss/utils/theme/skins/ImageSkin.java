package ru.zaltevio.mydss.utils.theme.skins;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;

/**
 * Image of the theme: {"tag", "url"}, the url being a file name in the theme's skin folder. An
 * empty url stands for the bundled drawable of the tag.
 */
public class ImageSkin extends Item {
    private static final long serialVersionUID = 1L;

    private String url;

    public ImageSkin(JSONObject json) {
        super(json);
        url = json.optString("url", "");
    }

    public String getUrl() {
        return url;
    }

    /**
     * 0 for an unknown tag, which hides the view.
     */
    public int getDefaultImage() {
        switch (tag) {
            case "_img_logomydss": return R.drawable.img_logomydss;
            case "_img_logomydss_w": return R.drawable.img_logomydss_w;
            case "_img_logocrypto": return R.drawable.img_logocrypto;
            case "_img_bg": return R.drawable.img_bg;
            case "_img_key_small": return R.drawable.img_key_small;
            case "_img_key": return R.drawable.img_key;
            case "_img_toolbar": return R.drawable.img_toolbar;
            case "_img_approve": return R.drawable.img_approve;
            case "_img_key_cloud_big": return R.drawable.img_key_cloud_big;
            case "_img_key_error": return R.drawable.img_key_error;
            case "_img_key_ok": return R.drawable.img_key_ok;
            case "_img_keycloud_small": return R.drawable.img_keycloud_small;
            default: return 0;
        }
    }

    public void saveTheme(JSONArray array) {
        try {
            JSONObject json = toJson();
            json.put("url", url);
            array.put(json);
        } catch (Exception e) {
        }
    }
}
