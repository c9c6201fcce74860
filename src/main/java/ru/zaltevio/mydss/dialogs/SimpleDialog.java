/*
 * Input dialog: setAttr names the layout, initInterface fills it from the chosen type and key, and
 * the OK button, the keyboard's Done action and Cancel all end in the callback. OK and Done share
 * positive, which leaves closing to the callback, while Cancel hides the keyboard, reports and
 * dismisses on its own. For ChangeName the key must be set, as its name prefills the field.
 */
package ru.zaltevio.mydss.dialogs;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.altatro.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;

/**
 * A titled dialog with one input field and OK / Cancel, for a key's new name.
 * setType, setDialogCallback and setKey must be called before it is shown.
 */
public class SimpleDialog extends CPDialogFragment {

    public enum DialogType {
        ChangeName, CurrentPassword, ChangePassword
    }

    /**
     * OK hands over the typed value; the callback dismisses the dialog when it accepts it.
     */
    public interface DialogCallback {
        void btnPositiveClick(DialogFragment dialog, KeyInfo key, String value, DialogType type);

        void btnNegativeClick(DialogType type);
    }

    /**
     * Defaults to ChangeName, so a dialog shown without setType still asks for a name.
     */
    private DialogType type = DialogType.ChangeName;
    private DialogCallback callback;
    private KeyInfo key;

    private EditText et_simple_dialog;

    public void setType(DialogType type) {
        this.type = type;
    }

    public void setDialogCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setKey(KeyInfo key) {
        this.key = key;
    }

    @Override
    protected void initInterface(View rootView) {
        TextView txt_title = findViewById(R.id.txt_simple_dialog_title, rootView, TextView.class);
        et_simple_dialog = findViewById(R.id.et_simple_dialog, rootView, EditText.class);

        // Only ChangeName sets the title and input type here; any other type keeps what the layout
        // defines.
        switch (type) {
            case ChangeName:
                txt_title.setText(R.string.txt_change_name);
                et_simple_dialog.setInputType(InputType.TYPE_CLASS_TEXT);
                et_simple_dialog.setText(key.getKeyName());
                // Puts the cursor after the prefilled name; for a name of five characters it lands
                // at index 5.
                et_simple_dialog.setSelection(et_simple_dialog.length());
                break;
        }

        et_simple_dialog.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done acts like OK; returning false leaves the action unconsumed, so the editor's
                // default handling also runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) positive();
                return false;
            }
        });
        ZalteVioActivity.getActivity().applyThemeForTextView(et_simple_dialog, false);

        // Both buttons share this dialog as listener and are told apart by id in click.
        rootView.findViewById(R.id.btn_simple_dialog_ok).setOnClickListener(this);
        rootView.findViewById(R.id.btn_simple_dialog_cancel).setOnClickListener(this);

        openKeyboard(et_simple_dialog);
    }

    private void positive() {
        // Without a callback OK does nothing and the dialog stays open.
        if (callback != null)
            callback.btnPositiveClick(this, key, et_simple_dialog.getText().toString(), type);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_simple_dialog);
        setLogTag(SimpleDialog.class.getSimpleName());
    }

    @Override
    protected void click(View view) {
        if (view.getId() == R.id.btn_simple_dialog_ok) {
            positive();
        } else if (view.getId() == R.id.btn_simple_dialog_cancel) {
            hideKeyboard();
            if (callback != null) callback.btnNegativeClick(type);
            dismiss();
        }
    }
}
