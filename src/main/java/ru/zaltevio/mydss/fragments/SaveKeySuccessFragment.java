/*
 * Confirms that a key was saved by showing the key from the "data" argument as a single entry
 * built from the key list-item layout, with its date and menu hidden. Pressing the close button
 * calls FragmentSystem.keyDown. close pops this screen and opens the keys screen, first clearing
 * the current theme id when the theme helper is empty or reports multiple keys. orientationChanged
 * re-applies paddings, styles and margins and then rebuilds the entry.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.altatro.paycontrol.sdk.PCKey;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Utils;

/*
    Окно успешного сохранения ключа - с информацией о переданном контейнере ключа
*/

public class SaveKeySuccessFragment extends CPFragment {
    /**
     * Set from the arguments in initInterface; initListItemKey reads its name on every rebuild.
     */
    private PCKey key;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {
        key = (PCKey) getArguments().getSerializable("data");

        addOnClickById(R.id.btn_close,v,this);

        initListItemKey(v);
    }

    /**
     * Empties the container before inflating, so a second call from orientationChanged still
     * leaves exactly one entry. The name, date and menu lookups start from v, which contains the
     * inflated item once addView has run.
     */
    private void initListItemKey(View v) {
        //Создание список хранящий в себе контейнер ключа
        LinearLayout layout_keys = findViewById(R.id.listitem_key_layout, v, LinearLayout.class);
        layout_keys.removeAllViews();

        View view = getActivity().getLayoutInflater().inflate(R.layout.listitem_keys, null);
        layout_keys.addView(view);

        //На планшете ширина списка не должна быть слишком большой
        if (getMainActivity().isTablet()) {
            LogSystem.e(getLogTag(), "old width = " + layout_keys.getWidth());
            ViewGroup.LayoutParams params = layout_keys.getLayoutParams();
            // Example: if Utils.getWidth returns 1200, the list is 400 wide in landscape and 600
            // in portrait.
            params.width = Utils.getWidth() / (Utils.isLanscape(getResources()) ? 3 : 2);
            LogSystem.e(getLogTag(), "new width = " + params.width);

            layout_keys.setLayoutParams(params);
        }

        findTextViewById(R.id.listitem_key_name, v).setText(key.getKeyName());

        //Скрываем дату
        findViewById(R.id.listitem_key_date, v).setVisibility(View.GONE);

        //Скрываем кнопку 3 точки
        findViewById(R.id.listitem_key_menu, v).setVisibility(View.GONE);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_save_key);
        setLogTag(SaveKeySuccessFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);

        getMainActivity().setTitle("");
        getMainActivity().backBtn(true, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        // The theme id is cleared to null only in these two cases; otherwise it is kept.
        if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
            getThemeHelper().setCurrentThemeId(null);
        }

        // Pops this fragment without clearing the rest of the stack, then opens the keys screen
        // with a left animation.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openKeysFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }

    @Override
    protected void click(View v) {
        // The close button only forwards to FragmentSystem.keyDown. It is the only case, so no
        // break is needed.
        switch (v.getId()) {
            case R.id.btn_close: {
                FragmentSystem.keyDown();
            }
        }
    }

    @Override
    public void orientationChanged() {
        View contentView = findViewById(R.id.layout_save_key_content,getView());
        int left_content = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
        int top_content = 0;
        int right_content = (int) getResources().getDimension(R.dimen.padding_add_key_layout_side);
        int bottom_content = 0;

        contentView.setPadding(left_content,top_content,right_content,bottom_content);

        TextView title_txt = findTextViewById(R.id.txt_save_key_title, getView());
        title_txt.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        int left_title = 0;
        int top_title = 0;
        int right_title = 0;
        int bottom_title = (int) getResources().getDimension(R.dimen.margin_add_key_listitem_top);

        setMargin(title_txt, left_title, top_title, right_title, bottom_title);

        ImageView logo_img = findImageViewById(R.id.img_save_key_logo, getView());
        logo_img.setImageResource(R.drawable.img_key_ok);
        int left_img = 0;
        int top_img = (int) getResources().getDimension(R.dimen.margin_add_key_img_top);
        int right_img = 0;
        int bottom_img = (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom);

        setMargin(logo_img, left_img, top_img, right_img, bottom_img);

        initListItemKey(getView());

        btnOrientationChange(findViewById(R.id.btn_close,getView(), AppCompatTextView.class),R.style.StyleBlueBtn,false);
    }
}
