/*
 * Reads the text styling of one tagged group of views from skin JSON and turns it into Android
 * colors and drawables. The three strings are kept as given; getColorInt and getAdditionalColorInt
 * resolve each into an ARGB int, using the tag's bundled resource when the text is empty. Those
 * ints feed createColorStateList, setViewBackground, createDisableStateListDrawableForBtn and
 * createStateListDrawable, which build their drawables through a helper chosen by Android version.
 * saveTheme writes the raw strings back under the same keys.
 */
package ru.zaltevio.mydss.utils.theme.skins;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.theme.DrawableHelper;
import ru.zaltevio.mydss.utils.theme.DrawableLessLHelper;
import ru.zaltevio.mydss.utils.theme.DrawableThanLHelper;

/**
 * Text of tagged views: {"tag", "color", "additional_color", "font"}. "color" is the text color,
 * "additional_color" the background of buttons and of the push badge (the pressed text color of
 * flat buttons), "font" a font file in the theme's skin folder. Empty values stand for the
 * bundled ones.
 */
public class FontSkin extends Item {
    private static final long serialVersionUID = 1L;

    /**
     * Corner radius in density-independent pixels; getRadius converts it to pixels for the current
     * screen.
     */
    private static final int CORNER_RADIUS_DP = 4;

    private String color;
    private String additionalColor;
    private String font;

    public FontSkin(JSONObject json) {
        super(json);
        color = json.optString("color", "");
        additionalColor = json.optString("additional_color", "");
        font = json.optString("font", "");
    }

    public String toColor() {
        return toColor(color);
    }

    public String getColor() {
        return getColor(color);
    }

    public String toAdditionalColor() {
        return toColor(additionalColor);
    }

    public String getAdditionalColor() {
        return getColor(additionalColor);
    }

    public String getFont() {
        return font;
    }

    /**
     * Bundled text color resource for each tag; 0 for a tag not listed.
     */
    public int getDefaultColor() {
        switch (tag) {
            case "_main_menu_font": return R.color.main_menu_font;
            case "_key_menu_font": return R.color.key_menu_font;
            case "_key_menu_delete_font": return R.color.key_menu_delete_font;
            case "_push_font": return R.color.push_font;
            case "_main_font": return R.color.main_font;
            case "_dialog_title_font": return R.color.dialog_title_font;
            case "_sub_font": return R.color.sub_font;
            case "_hint_font": return R.color.hint_font;
            case "_error_font": return R.color.error_font;
            case "_status_font": return R.color.status_font;
            case "_edittext_font": return R.color.edittext_font;
            case "_confirm_font": return R.color.confirm_font;
            case "_btn_protection_font": return R.color.btn_protection_font;
            case "_btn_confirm_font": return R.color.btn_confirm_font;
            case "_btn_decline_font": return R.color.btn_decline_font;
            case "_btn_other_font": return R.color.btn_other_font;
            case "_toolbar_font": return R.color.toolbar_font;
            default: return 0;
        }
    }

    /**
     * Same tags as getDefaultColor, each mapped to its "_additional" resource, used when
     * "additional_color" is empty.
     */
    public int getDefaultAdditionalColor() {
        switch (tag) {
            case "_main_menu_font": return R.color.main_menu_font_additional;
            case "_key_menu_font": return R.color.key_menu_font_additional;
            case "_key_menu_delete_font": return R.color.key_menu_delete_font_additional;
            case "_push_font": return R.color.push_font_additional;
            case "_main_font": return R.color.main_font_additional;
            case "_dialog_title_font": return R.color.dialog_title_font_additional;
            case "_sub_font": return R.color.sub_font_additional;
            case "_hint_font": return R.color.hint_font_additional;
            case "_error_font": return R.color.error_font_additional;
            case "_status_font": return R.color.status_font_additional;
            case "_edittext_font": return R.color.edittext_font_additional;
            case "_confirm_font": return R.color.confirm_font_additional;
            case "_btn_protection_font": return R.color.btn_protection_font_additional;
            case "_btn_confirm_font": return R.color.btn_confirm_font_additional;
            case "_btn_decline_font": return R.color.btn_decline_font_additional;
            case "_btn_other_font": return R.color.btn_other_font_additional;
            case "_toolbar_font": return R.color.toolbar_font_additional;
            default: return 0;
        }
    }

    public boolean isMainFont() {
        return "_main_font".equalsIgnoreCase(tag);
    }

    public boolean isEditText() {
        return "_edittext_font".equalsIgnoreCase(tag);
    }

    /**
     * Matches every tag beginning with "_btn", which covers the four _btn_*_font tags in the
     * tables above.
     */
    public boolean isButton() {
        return tag.startsWith("_btn");
    }

    /**
     * Text-only buttons: the menu rows, whose text changes color when pressed.
     */
    public boolean isFlatButton() {
        return "_main_menu_font".equalsIgnoreCase(tag) || "_key_menu_font".equalsIgnoreCase(tag)
                || "_key_menu_delete_font".equalsIgnoreCase(tag);
    }

    /**
     * Text color, the additional color while pressed.
     */
    public ColorStateList createColorStateList(Context context) {
        // ColorStateList uses the first state set that matches the view, so the pressed entry must
        // come before the empty set, which matches any state and acts as the fallback.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{getAdditionalColorInt(context), getColorInt(context)});
    }

    /**
     * Rounded background in the additional color, darker while pressed.
     */
    public void setViewBackground(Context context, View view) {
        // The helper receives the normal color, the pressed color and the radius in pixels, and
        // sets the resulting background on the view.
        int background = getAdditionalColorInt(context);
        getDrawableHelper().setBackground(context, view, background, darker(background), getRadius(context));
    }

    /**
     * The button background faded to show it is disabled.
     */
    public Drawable createDisableStateListDrawableForBtn(Context context) {
        int background = getAdditionalColorInt(context);
        // Keeps the RGB and scales only the alpha to 38%, with integer division: an opaque 255
        // gives 255 * 38 / 100 = 96. Both states get this color, so pressing a disabled button
        // shows no change.
        int disabled = Color.argb(Color.alpha(background) * 38 / 100, Color.red(background),
                Color.green(background), Color.blue(background));
        return getDrawableHelper().getPressedColorDrawable(context, disabled, disabled, getRadius(context));
    }

    /**
     * Square background in the additional color, darker while pressed.
     */
    public Drawable createStateListDrawable(Context context) {
        int background = getAdditionalColorInt(context);
        // A radius of 0 gives square corners, unlike the rounded background in setViewBackground.
        return getDrawableHelper().getPressedColorDrawable(context, background, darker(background), 0);
    }

    /**
     * Writes the three strings as stored, empty ones included, so a reload falls back to the same
     * bundled values; an exception drops the whole entry from the array.
     */
    public void saveTheme(JSONArray array) {
        try {
            JSONObject json = toJson();
            json.put("color", color);
            json.put("additional_color", additionalColor);
            json.put("font", font);
            array.put(json);
        } catch (Exception e) {
        }
    }

    private int getColorInt(Context context) {
        // An empty trimmed text falls back to the tag's resource; otherwise the "#"-prefixed text
        // is parsed, so "ff0000" and "#ff0000" give the same color.
        return toColor().isEmpty() ? ContextCompat.getColor(context, getDefaultColor()) : Color.parseColor(getColor());
    }

    private int getAdditionalColorInt(Context context) {
        return toAdditionalColor().isEmpty() ? ContextCompat.getColor(context, getDefaultAdditionalColor()) : Color.parseColor(getAdditionalColor());
    }

    private static DrawableHelper getDrawableHelper() {
        // A new helper is made on each call; which one depends only on the Android version check.
        return AndroidVersionUtil.isGreaterThanL() ? new DrawableThanLHelper() : new DrawableLessLHelper();
    }

    private static int getRadius(Context context) {
        // Rounds dp times density to whole pixels: at a density of 2.75, 4 * 2.75 = 11.
        return Math.round(CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
    }

    private static int darker(int color) {
        // Each RGB channel becomes 80% of its value by integer division, and the alpha is kept: a
        // channel of 200 becomes 160 and 255 becomes 204.
        return Color.argb(Color.alpha(color), Color.red(color) * 8 / 10, Color.green(color) * 8 / 10,
                Color.blue(color) * 8 / 10);
    }
}
