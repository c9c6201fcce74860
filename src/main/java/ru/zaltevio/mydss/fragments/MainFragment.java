/*
 * Home screen that shows one of three stacked panels: no keys, keys present with a
 * pending-operation count, or app blocked. initInterface inflates all three into layout_main, and
 * init binds their views and starts the Laser animation. updateUI then picks the visible panel
 * through checkList and fills the counts through updatePush. checkDeepLink opens the
 * confirm-transactions screen after a short delay when a stored link in INIT state can be served.
 * Rotation reruns the same build-and-fill sequence.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.views.Laser;

public class MainFragment extends CPFragment {

    private View layout_keys_empty;
    private View layout_keys_exist;
    private TextView txt_keys_exist_you_have;
    private TextView txt_keys_exist_budge;
    private TextView txt_keys_exist_operations;
    private Laser laser;
    private TextView btn_scan;
    private TextView btn_confirm;
    private View layout_app_blocked;
    private TextView txt_app_blocked;

    @Override
    protected void initInterface(View v, Bundle savedInstanceState) {

        FrameLayout main = findViewById(R.id.layout_main, v, FrameLayout.class);
        // Clearing first keeps repeated calls, such as from orientationChanged, from stacking
        // duplicate panels. The inflated roots are locals; the fields are bound afterwards in init
        // by ID lookup.
        main.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout_keys_empty = inflater.inflate(R.layout.include_keys_empty, null);
        View layout_keys_exist = inflater.inflate(R.layout.include_keys_exist, null);
        View layout_app_blocked = inflater.inflate(R.layout.include_app_blocked, null);

        // The three panels overlap in the FrameLayout; checkList and blockedApp decide which one
        // is visible.
        main.addView(layout_keys_empty); //0
        main.addView(layout_keys_exist); //1
        main.addView(layout_app_blocked);//2

        init(v);
    }

    public void checkDeepLink() {
        // Acts only on a deep link still in the INIT state, and only when at least one key exists;
        // a link that cannot open (no keys, or none of its user) is dropped.
        DeepLink deepLink = getMainActivity().getSharedSystem().getDeepLink();

        if (deepLink != null && deepLink.getState() == DeepLink.State.INIT) {
            if (!getPayControl().isEmpty()) {

                // A link that names a user opens only if some key's user ID matches it, ignoring
                // case, and otherwise it is dropped. A link without a user opens directly. A
                // failed key listing leaves the link untouched.
                if (deepLink.isUserExist()){

                    getPayControl().listKeys(new PCListKeysCallback() {
                        @Override
                        public void success(KeyInfo[] keys) {

                            boolean isExist = false;

                            for(KeyInfo keyInfo : keys){
                                if (keyInfo.getUserId().equalsIgnoreCase(deepLink.getUser_id())){
                                    isExist = true;
                                    break;
                                }
                            }

                            if (isExist){
                                openConfirmTransactionsWithDelay();
                            }
                            else {
                                getMainActivity().getSharedSystem().setDeepLink(null);
                            }
                        }

                        @Override
                        public void error(PCError error) {

                        }
                    });


                }else{
                    openConfirmTransactionsWithDelay();
                }


            }
            else {
                getMainActivity().getSharedSystem().setDeepLink(null);
            }
        }
    }

    private void openConfirmTransactionsWithDelay() {
        // The confirm screen opens 250 ms later on the activity's handler rather than immediately.
        getMainActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openConfirmTransactions();
            }
        }, 250);
    }

    private void init(View v) {
        layout_keys_empty = findViewById(R.id.layout_keys_empty, v);
        layout_keys_exist = findViewById(R.id.layout_keys_exist, v);
        layout_app_blocked = findViewById(R.id.layout_app_blocked, v);

        txt_keys_exist_you_have = findTextViewById(R.id.txt_keys_exist_you_have, v);
        txt_keys_exist_budge = findTextViewById(R.id.txt_keys_exist_budge, v);
        txt_keys_exist_operations = findTextViewById(R.id.txt_keys_exist_operations, v);
        txt_app_blocked = findTextViewById(R.id.txt_app_blocked, v);

        // A rebuild after rotation stops the previous panels' laser first.
        if (laser != null)
            laser.stop();
        // Each build creates a new Laser from the aim layout and the laser image and starts it;
        // onDestroyView stops it.
        laser = new Laser(findViewById(R.id.layout_aim, v), findImageViewById(R.id.img_laser, v));
        laser.start();

        btn_scan = findViewById(R.id.btn_scan, v, TextView.class);
        btn_scan.setOnClickListener(this);
        btn_confirm = findViewById(R.id.btn_confirm, v, TextView.class);
        btn_confirm.setOnClickListener(this);
    }

    public void updatePush() {

        // While the app is blocked, the counts are left untouched. Each view is null-checked
        // because this can run before init has bound it.
        if (!SharedUtils.getInstance().isBlockApp()) {

            LogSystem.e(getLogTag(), "updatePush");

            int count = getMainActivity().getSharedSystem().getAllPushCount();

            if (btn_confirm != null) {
                // Count 0 shows the check label and zero text; for example, count 3 gives the
                // confirm label, badge "3" and the plural form chosen from array_new_push.
                btn_confirm.setText(count == 0 ? R.string.btn_check : R.string.btn_confirm);
            }

            if (txt_keys_exist_you_have != null) {
                txt_keys_exist_you_have.setText(count == 0 ? R.string.txt_you_have_zero : R.string.txt_you_have);
            }

            if (txt_keys_exist_budge != null) {
                // Concatenating with "" turns the count into text; an int passed to setText would
                // be read as a string resource ID.
                txt_keys_exist_budge.setText("" + count);
            }

            if (txt_keys_exist_operations != null) {
                String[] new_pushes = getResources().getStringArray(R.array.array_new_push);
                txt_keys_exist_operations.setText(Utils.plurarToString(count, new_pushes, false));
            }

        }

    }

    @Override
    public void onDestroyView() {
        laser.stop();
        super.onDestroyView();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_main);
        setLogTag(MainFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(false, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle(R.string.title_main);
        getMainActivity().backgroundColorToolbar(this);

        checkList(true);

        updatePush();

        // Re-enables the buttons disabled by a scan tap or by openConfirmTransactions when the
        // screen comes back.
        enableButtons(true, btn_scan, btn_confirm);
    }

    public void checkList(boolean attempt) {
        // If building the panels throws, the first attempt retries once after 1000 ms with attempt
        // false, and a second failure rethrows from inside that posted runnable.
        try {
            if (!SharedUtils.getInstance().isBlockApp()) {
                boolean isEmpty = getMainActivity().getPayControl().isEmpty();
                layout_keys_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                layout_keys_exist.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                layout_app_blocked.setVisibility(View.GONE);
            } else {
                // A blocked app hides both key panels; the rooted flag picks between the root
                // message and the spy message.
                blockedApp(SharedUtils.getInstance().isRooted());
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (attempt) {
                getMainActivity().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkList(false);
                    }
                }, 1000);
            } else {
                throw e;
            }
        }
    }

    public void blockedApp(boolean rooted) {
        layout_keys_empty.setVisibility(View.GONE);
        layout_keys_exist.setVisibility(View.GONE);
        layout_app_blocked.setVisibility(View.VISIBLE);
        txt_app_blocked.setText(rooted ? R.string.error_main_root_detected : R.string.error_main_spy_detected);
    }

    @Override
    public boolean close() {
        // Returns false, leaving back handling on the home screen to the caller.
        return false;
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View v) {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            openConfirmTransactions();
        } else if (id == R.id.btn_scan) {
            // Both buttons are disabled before the scanner opens so a repeated tap cannot open it
            // twice; updateUI enables them again.
            enableButtons(false, btn_scan, btn_confirm);
            getMainActivity().openQRScanner(true);
        }
    }

    private void openConfirmTransactions() {
        enableButtons(false, btn_scan, btn_confirm);

        FragmentSystem.openConfirmTransactions(
                getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Right);
    }

    @Override
    public void orientationChanged() {
        // Rebuilds the panels for the new orientation and fills them again. savedInstanceState is
        // null because no state is restored here.
        initInterface(getView(), null);
        // checkList and updatePush rerun because the panels were just rebuilt from fresh layouts.
        checkList(true);
        updatePush();
    }
}
