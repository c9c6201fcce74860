/*
 * Hosts the app's main screen: a toolbar and navigation drawer over fragments that FragmentSystem
 * swaps, plus loader dialogs, snackbars and toasts that fragments reach through getActivity().
 * checkingApp starts a chain of device checks: root, then spy apps, then continueWork and
 * checkAntiviruses. Their dialogs set the block status in SharedUtils, and most entry points test
 * that status before acting. Once the antivirus step passes, dismissAntivirusesDialog starts push
 * registration: a stored, Firebase or HMS token feeds registrationPush, which registers stale keys
 * one at a time and then hands over to downloadSkins to load per-key themes. QR scans,
 * notification taps and deep links lead into key import, transaction views or the confirmation
 * screen.
 */
package ru.zaltevio.mydss.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PushNotificationData;
import com.altatro.paycontrol.sdk.Transaction;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.adapters.MenuAdapter;
import ru.zaltevio.mydss.adapters.MenuItem;
import ru.zaltevio.mydss.dialogs.LoaderFragment;
import ru.zaltevio.mydss.dialogs.LoaderViewFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.push.PayControlMessagingService;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.PermissionSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.TimeLimitedToast;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.AppTheme;
import ru.zaltevio.mydss.utils.theme.ThemeLoadListener;

/**
 * Главный активити главного приложения
 */
public class MainActivity extends FingerprintHelperActivity {

    /**
     * Used by the push, snack and Firebase logging. Most other logging goes through getLogTag(),
     * which setAttr fills with the same simple class name.
     */
    private final static String TAG = "MainActivity";

    private Handler handler = new Handler () {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Non-null exactly from the showDialog call that creates a LoaderFragment until dismissDialog.
     * isLoader reports this, and a null value makes the next showDialog build a fresh dialog
     * instead of updating the text.
     */
    private LoaderFragment loader;
    /**
     * Same lifecycle as loader, but for the titled LoaderViewFragment driven by showLoaderView and
     * dismissLoaderView.
     */
    private LoaderViewFragment loaderViewFragment;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    private MenuAdapter menuAdapter;
    private Toolbar toolbar;
    private View toolbar_shadow;
    private ActionBarDrawerToggle toggle;   // правило открытие/закрытии меню
    /**
     * Written only by backBtn. The toolbar navigation listener reads it to decide between a back
     * step and opening the drawer.
     */
    private boolean isBackBtn; // если правило на кнопку назад открыто
    /**
     * Non-null while the "press back again" toast window is open. The Runnable handed to
     * TimeLimitedToast sets it back to null. While it is set, keyDown falls through to
     * ActivityFalse, so the next back press reaches super.onKeyDown.
     */
    private TimeLimitedToast _backAgainToExitMessage = null;
    /**
     * Created in initInterface but not acquired there. openQRScanner acquires it, and
     * wakeLockRelease drops it from onStart (when a main, keys or about fragment exists) and from
     * onDestroy.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Looks the object up through the Application on every call instead of caching it, so it
     * always returns the instance the application currently holds.
     */
    public SharedSystem getSharedSystem() {
        return ((MyApplication)getApplication()).getSharedSystem();
    }

    /**
     * Casts whatever activity ZalteVioActivity currently tracks. A null reference stays null,
     * while a different activity type would throw ClassCastException. Many callbacks here use this
     * static route rather than MainActivity.this.
     */
    public static MainActivity getActivity() {
        return (MainActivity)ZalteVioActivity.getActivity();
    }

    @Override
    public boolean isOnline() {
        // при ошибке проверки считаем, что сеть есть
        boolean isOnline = true;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network makes networkInfo null and the result false. Only an exception
            // from the lookup keeps the optimistic true, so callers such as registrationPush and
            // downloadSkins proceed in that case.
            isOnline = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        catch (Exception ignored) {
        }
        return(isOnline);
    }

    /**
     * Looks up views, so the content layout must already be in place. Configures the toolbar, wake
     * lock, drawer menu and toggle, then ends by opening the splash fragment as the first screen.
     */
    @Override
    protected void initInterface() {
        super.initInterface();
        LogSystem.e(getLogTag(), "Resolution:: " + getString(R.string.resolution));

        toolbar = findViewById(R.id.toolbar);
        // Must come before the getSupportActionBar() calls below and before setTitle. Until a
        // support action bar is set, getSupportActionBar() returns null.
        setSupportActionBar(toolbar);

        // SCREEN_BRIGHT_WAKE_LOCK keeps the screen fully lit while the lock is held.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring. The lock is not
        // reference counted by this class: wakeLockAcquire and wakeLockRelease check isHeld first.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "mydss:MyWakelockTag");

        toolbar_shadow = findViewById(R.id.toolbar_shadow);
        // Every Snackbar in this class is anchored to this view, including the confirmation
        // snackbar and both showSnack variants.
        main_coordinator = findViewById(R.id.main_coordinator);

        // настройка меню
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.lv_navigation_drawer);
        mDrawerList.setLayoutManager(new LinearLayoutManager(this));
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setHasFixedSize(true);

        ArrayList<MenuItem> menuItems = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.array_menu_names);
        TypedArray icons = getResources().obtainTypedArray(R.array.array_menu_icons);
        // The name array sets the item count, and icons are read at the same index. Both arrays
        // must therefore keep the same order, and the icon array needs at least as many entries.
        // An entry that is not a resource yields the default -1.
        for (int i = 0; i < names.length; i++) {
            menuItems.add(new MenuItem(names[i], icons.getResourceId(i, -1)));
        }
        // Releases the TypedArray once every icon id has been copied into the MenuItems; reading
        // from it after this point is not allowed.
        icons.recycle();

        // Positions in the listener map to the order of array_menu_names: 0 confirm transactions,
        // 1 QR scan, 2 keys, 3 about, 4 feedback mail. Reordering the string array changes which
        // action a row triggers.
        menuAdapter = new MenuAdapter(this, getSharedSystem().isPush(), menuItems,
                new MenuAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        // The drawer closes on every tap, even when the chosen item then does
                        // nothing because the app is blocked or no key is stored.
                        mDrawerLayout.closeDrawers();
                        switch (position) {
                            case 0:
                                // While SharedUtils reports the app as blocked, the confirmation
                                // item does nothing. If the confirmation fragment is already
                                // active, it is restarted with startOver instead of being opened a
                                // second time.
                                if (!SharedUtils.getInstance().isBlockApp()) {
                                    if (!FragmentSystem.isFragmentActive(FragmentSystem.getConfirmTransactionsFragment())) {
                                        FragmentSystem.openConfirmTransactions(getSupportFragmentManager(),
                                                FragmentSystem.TypeOpenFragment.Open,
                                                FragmentSystem.TypeAnimateFragment.Right);
                                    }
                                    else {
                                        FragmentSystem.getConfirmTransactionsFragment().startOver();
                                    }
                                }
                                break;
                            case 1:
                                // QR scanning and the keys list also require
                                // getPayControl().isEmpty() to be false. The keys list is not
                                // reopened while it is already the active fragment.
                                if (!SharedUtils.getInstance().isBlockApp() && !getPayControl().isEmpty()) {
                                    openQRScanner(false);
                                }
                                break;
                            case 2:
                                if (!SharedUtils.getInstance().isBlockApp() && !getPayControl().isEmpty() &&
                                        !FragmentSystem.isFragmentActive(FragmentSystem.getKeysFragment())) {
                                    FragmentSystem.openKeysFragment(getSupportFragmentManager(),
                                            FragmentSystem.TypeOpenFragment.Open,
                                            FragmentSystem.TypeAnimateFragment.Right);
                                }
                                break;
                            case 3:
                                // About is the only screen item without the block check, so it
                                // still opens on a blocked app.
                                if (!FragmentSystem.isFragmentActive(FragmentSystem.getAboutFragment())) {
                                    FragmentSystem.openAboutFragment(getSupportFragmentManager(),
                                            FragmentSystem.TypeOpenFragment.Open,
                                            FragmentSystem.TypeAnimateFragment.Right);
                                }
                                break;
                            case 4:
                                // With a non-default theme, mail goes to that theme's feedback
                                // address; otherwise it goes to the address in the txt_mail_app
                                // string.
                                Utils.sendMail(!getThemeHelper().isDefaultTheme() ?
                                        getThemeHelper().getCurrentTheme().getFeedback() :
                                        getString(R.string.txt_mail_app));
                                break;
                        }
                    }
                });
        mDrawerList.setAdapter(menuAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The open and close strings are the accessibility descriptions the toggle announces when
        // the drawer changes state.
        toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close);
        toggle.setDrawerIndicatorEnabled(true);

        // Replaces the toggle's own navigation click. In back mode, a missing choose-key fragment
        // and a missing enter-password fragment make the icon act like the hardware back button
        // through keyDown. If either fragment exists, the icon jumps straight to the main
        // fragment. Outside back mode, it opens the drawer.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBackBtn) {
                    if (FragmentSystem.getChooseKeyFragment() == null && FragmentSystem.getEnterPwdFragment() == null) {
                        keyDown();
                    }
                    else {
                        FragmentSystem.openMainFragment(getSupportFragmentManager(),
                                FragmentSystem.TypeOpenFragment.Open,
                                FragmentSystem.TypeAnimateFragment.Left);
                    }
                }
                else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        // Registers the toggle so that drawer slides animate the hamburger indicator and keep it
        // in sync with the drawer state.
        mDrawerLayout.setDrawerListener(toggle);

        setTitle(R.string.app_name);

        // The splash fragment is opened without animation, as the first content shown once the
        // interface is built.
        FragmentSystem.openSplashFragment(getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.NoAnimation);
    }

    @Override
    protected void setAttr() {
        // Supplies the layout id and log tag before the interface is built. initInterface then
        // finds views in R.layout.main, and getLogTag() returns this simple name.
        setContentLayoutId(R.layout.main);
        setLogTag(MainActivity.class.getSimpleName());
    }

    /**
     * Results of keyDown. The Fragment values mean the fragment layer handled the press,
     * ActivityTrue means the exit toast was shown, and ActivityFalse means nothing handled it.
     */
    private enum KeyCodeType {FragmentTrue, FragmentFalse, ActivityTrue, ActivityFalse}

    /**
     * Checks in a fixed priority: close an open drawer, let FragmentSystem.keyDown handle it, pop
     * a fragment, then show the exit toast. Example: with nothing to close or pop, a first press
     * shows the toast and returns ActivityTrue. A second press inside the window finds the field
     * set and returns ActivityFalse, letting onKeyDown pass the event to super. The soft keyboard
     * is hidden in every case.
     */
    private KeyCodeType keyDown() {
        KeyCodeType result = KeyCodeType.ActivityFalse;
        Utils.hideSoftKeyboard(this);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            result = KeyCodeType.FragmentTrue;
        }
        else if (FragmentSystem.keyDown()) {
            result = KeyCodeType.FragmentTrue;
        }
        else if (FragmentSystem.popFragmentFromActivity(getSupportFragmentManager(), null)) {
            result = KeyCodeType.FragmentFalse;
        }
        else if (_backAgainToExitMessage == null) {
            // The window lasts 2000 ms. The Runnable clears the field so that a later press starts
            // a new window instead of exiting.
            _backAgainToExitMessage = new TimeLimitedToast(this, R.string.msg_back_application, 2000, new Runnable() {
                public void run() {
                    _backAgainToExitMessage = null;
                }
            });
            result = KeyCodeType.ActivityTrue;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                KeyCodeType keyCodeType = keyDown();
                /*
                 * Считаем что обработали нажатие.
                 * Добавляем проверку при неправильном срабатывании события Android
                 */
                if (keyCodeType == KeyCodeType.FragmentTrue || keyCodeType == KeyCodeType.FragmentFalse) {
                    return keyCodeType == KeyCodeType.FragmentTrue;
                }
                else if (keyCodeType == KeyCodeType.ActivityTrue) {
                    return true;
                }
                else {
                    return super.onKeyDown(keyCode, event);
                }
        }

        // Every key other than back goes straight to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    public boolean isLoader() {
        return(loader != null);
    }

    /**
     * The field is cleared in finally, even when dismiss throws, for example after the state is
     * saved. The next showDialog then always creates a new dialog rather than updating a dead one.
     */
    public void dismissDialog() {
        try {
            if (loader != null) {
                loader.dismiss();
            }
        }
        catch (Exception ignored) {
        }
        finally {
            loader = null;
        }
    }

    /**
     * At most one loader exists at a time: the first call creates and shows a non-cancelable
     * dialog, and later calls only replace its text. The user cannot close it, so every showDialog
     * needs a matching dismissDialog.
     */
    public void showDialog(String msg) {
        try {
            if (loader == null) {
                loader = new LoaderFragment();
                loader.setCancelable(false);
                loader.setMsg(msg);
                loader.show(getSupportFragmentManager(), "loaderDialog");
            }
            else {
                loader.updateMsg(msg);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors dismissDialog for the titled loader view: the reference is dropped in finally
     * whatever dismiss does.
     */
    public void dismissLoaderView() {
        try {
            if (loaderViewFragment != null) {
                loaderViewFragment.dismiss();
            }
        }
        catch (Exception ignored) {
        }
        finally {
            loaderViewFragment = null;
        }
    }

    /**
     * Same single-instance rule as showDialog. A repeated call updates both title and message of
     * the dialog already showing instead of stacking a second one.
     */
    public void showLoaderView(String title, String msg) {
        try {
            if (loaderViewFragment == null) {
                loaderViewFragment = new LoaderViewFragment();
                loaderViewFragment.setCancelable(false);
                loaderViewFragment.setTitle(title);
                loaderViewFragment.setMsg(msg);
                loaderViewFragment.show(getSupportFragmentManager(), "loaderView");
            }
            else {
                loaderViewFragment.updateTitle(title);
                loaderViewFragment.updateMsg(msg);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the menu width and header padding from resources, whose values can differ by
     * orientation, and reapplies them. Setting the same adapter again makes the list rebind its
     * rows for the new layout.
     */
    private void changeOrientationMenu() {
        // настройка ширины меню
        LinearLayout layoutMenu = findViewById(R.id.layout_menu);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) layoutMenu.getLayoutParams();
        layoutParams.width = (int) this.getResources().getDimension(R.dimen.width_navigation_menu);
        layoutMenu.setLayoutParams(layoutParams);

        // настройка шапки меню
        ImageView img = findViewById(R.id.img_menu_header);
        img.setImageResource(R.drawable.img_logomydss_w);
        img.setPadding(0,
                (int) this.getResources().getDimension(R.dimen.margin_menu_img_top),
                0,
                (int) this.getResources().getDimension(R.dimen.margin_menu_img_top));

        // настройка меню
        mDrawerList.setAdapter(menuAdapter);
    }

    /**
     * Does the extra work only on tablets. It rebuilds the drawer layout, then tells each active
     * CPFragment and each open loader dialog to relayout. The method is synchronized, so two
     * orientation changes cannot run this pass at the same time.
     */
    @Override
    protected synchronized void orientationChanged() {
        super.orientationChanged();

        if (isTablet()) {
            LogSystem.e (getLogTag(), "orientationChanged");

            List<Fragment> frags = getSupportFragmentManager().getFragments();

            // изменить разметку меню
            changeOrientationMenu();

            for (Fragment frag : frags) {
                if (frag instanceof CPFragment && FragmentSystem.isFragmentActive((CPFragment)frag)) {
                    ((CPFragment)frag).orientationChanged();
                }
            }

            if (loaderViewFragment != null) {
                loaderViewFragment.orientationChanged();
            }
            if (loader != null) {
                loader.orientationChanged();
            }
        }
    }

    /**
     * Only the confirmation snackbar built in processNotification is tracked, so plain showSnack
     * messages are not affected.
     */
    public void hideSnackBar() {
        try {
            if (confirmSnackBar != null) {
                confirmSnackBar.dismiss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The adapter keeps the push flag; reassigning it to the list forces every row to redraw with
     * the new badge state. The main fragment, if it exists, refreshes its own push display too.
     */
    public void updatePushBadge(boolean push) {
        menuAdapter.setPush(push);
        mDrawerList.setAdapter(menuAdapter);
        if (FragmentSystem.getMainFragment() != null) {
            FragmentSystem.getMainFragment().updatePush();
        }
    }

    //region OnFingerprintPassListener code
    private OnFingerprintPassListener onFingerprintPassListener;

    @Override
    public void fingerprintError() {
        // A failure to store the fingerprint is only reported to the user; the listener below is
        // not called.
        showSnack(R.string.error_fingerprint_save);
    }

    @Override
    public void fingerprintPass(String pwd, byte[] salt) {
        // Forwards to the single registered listener. With no listener set, the password and salt
        // are dropped. The setter replaces any earlier listener rather than adding one.
        if (getOnFingerprintPassListener() != null) {
            getOnFingerprintPassListener().fingerprintPass(pwd, salt);
        }
    }

    public OnFingerprintPassListener getOnFingerprintPassListener() {
        return onFingerprintPassListener;
    }

    public void setOnFingerprintPassListener(OnFingerprintPassListener listener) {
        this.onFingerprintPassListener = listener;
    }

    public interface OnFingerprintPassListener {
        void fingerprintPass(String pwd, byte[] salt);
    }
    //endregion OnFingerprintPassListener code


    //region /// deep link ///

    private void parseDeepLink(Intent intent) {
        // Stores a deep link only for ACTION_VIEW intents that were not relaunched from the
        // recents list, so reopening from history does not replay an old link. Only links whose
        // DeepLink state is INIT are saved into SharedSystem, and MainFragment.checkDeepLink
        // consumes them later. A null action or data throws inside the try and is only printed.
        try {
            int flags = intent.getFlags();
            boolean fromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            LogSystem.e (getLogTag(), "parseDeepLink = " + intent.getAction() + ", flag = " + flags +
                    ", fromHistory = " + fromHistory);

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && !fromHistory) {


                Uri data = Uri.parse(intent.getData().toString());

                DeepLink deepLink = new DeepLink(data);
                if (deepLink.getState() == DeepLink.State.INIT) {
                    getSharedSystem().setDeepLink(deepLink);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion /// deep link ///


    public void wakeLockAcquire() {
        // Acquires without a timeout, so the screen stays bright until wakeLockRelease runs. The
        // isHeld check makes repeated calls harmless.
        LogSystem.e (getLogTag(), "wakeLockAcquire");
        try {
            if(wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        catch (Exception e) {
        }
    }

    public void wakeLockRelease() {
        LogSystem.e (getLogTag(), "wakeLockRelease");
        try {
            // Releasing only when held avoids the exception that release throws on a lock that is
            // not held.
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so that a lock taken for the scanner does not outlive
        // the activity.
        wakeLockRelease();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Returning to the activity drops the wake lock whenever a main, keys or about fragment
        // reference exists. In any other state the lock, if held, is kept.
        super.onStart();
        if (FragmentSystem.getMainFragment() != null) {
            wakeLockRelease();
        }
        else if (FragmentSystem.getKeysFragment() != null) {
            wakeLockRelease();
        }
        else if (FragmentSystem.getAboutFragment() != null) {
            wakeLockRelease();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogSystem.e (getLogTag(), "onNewIntent");

        // While the app is blocked or the antivirus check is pending, the new intent is ignored
        // entirely, though super is still called below.
        if (intent != null && !SharedUtils.getInstance().isBlockApp() &&
                !SharedUtils.getInstance().checkingAntiviruses()) {

            // A boolean "data" extra or an intent that Utils.parseIntent accepts counts as a
            // notification. Both lead to the confirmation screen, and only other intents are
            // treated as deep links.
            boolean isNotification = intent.getBooleanExtra("data", false);
            LogSystem.e (getLogTag(), "onNewIntent::getNotification::isNotification = " + isNotification);

            if (isNotification) {
                processNotification(false);
            }
            else if (Utils.parseIntent(intent)) {
                processNotification(false);
            }
            else {
                // MainFragment might not be active yet
                parseDeepLink(intent);

                if (FragmentSystem.getMainFragment() != null) {
                    FragmentSystem.getMainFragment().checkDeepLink();
                }
                else {
                    // Opened immediately so that the main fragment reference exists right after
                    // this call. The second null check covers the case where it still does not,
                    // leaving the saved link for a later checkDeepLink.
                    FragmentSystem.openMainFragmentImmediately(getSupportFragmentManager(),
                            FragmentSystem.TypeOpenFragment.Open,
                            FragmentSystem.TypeAnimateFragment.Left);
                    if (FragmentSystem.getMainFragment() != null) {
                        FragmentSystem.getMainFragment().checkDeepLink();
                    }
                }
            }
        }

        // super.onNewIntent does not replace the activity intent, so getIntent(), as read by
        // dismissAntivirusesDialog, still returns the intent that launched the activity.
        super.onNewIntent(intent);
    }

    //region *** notification ***

    private Snackbar confirmSnackBar;
    private View main_coordinator;
    /**
     * Only stored and returned by the accessors below; nothing else in this class reads it.
     */
    private boolean waitRegistrationPush;

    public boolean isWaitRegistrationPush() {
        return waitRegistrationPush;
    }

    public void setWaitRegistrationPush(boolean waitRegistrationPush) {
        this.waitRegistrationPush = waitRegistrationPush;
    }

    /**
     * Does nothing while the app is blocked or the antivirus check is pending; otherwise it always
     * marks the push badge. A notification tap (fromPush false) goes straight to confirmation. An
     * incoming push shows a snackbar after SNACK_TIME_DELAY (500 ms).
     */
    public void processNotification(boolean fromPush) {

        if (!SharedUtils.getInstance().isBlockApp() && !SharedUtils.getInstance().checkingAntiviruses()) {
            updatePushBadge(true);
            if (!fromPush) {
                startConfirmation();
            }
            else {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With the confirmation screen already open, the snackbar is a long
                        // message without an action. Otherwise it stays until dismissed and offers
                        // a confirm button that starts confirmation. The result is kept in
                        // confirmSnackBar so hideSnackBar can remove it.
                        boolean isVisibleFragment = FragmentSystem.getConfirmTransactionsFragment() != null;
                        confirmSnackBar = Snackbar
                                .make(main_coordinator,
                                        R.string.txt_new_operation_for_confirm,
                                        isVisibleFragment ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE);
                        confirmSnackBar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_white));
                        if (!isVisibleFragment) {
                            confirmSnackBar.setAction(R.string.btn_confirm,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            startConfirmation();
                                        }
                                    });
                        }
                        confirmSnackBar.show();
                    }
                }, SNACK_TIME_DELAY);
            }
        }
    }

    /**
     * The temporary key rename starts first, but its callback is not awaited. After 500 ms the
     * confirmation fragment is opened, or restarted with startOver when it is already active.
     */
    private void startConfirmation() {
        updateTempKey();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!FragmentSystem.isFragmentActive(FragmentSystem.getConfirmTransactionsFragment())) {
                    FragmentSystem.openConfirmTransactions(getSupportFragmentManager(),
                            FragmentSystem.TypeOpenFragment.Open,
                            FragmentSystem.TypeAnimateFragment.Right);
                }
                else {
                    FragmentSystem.getConfirmTransactionsFragment().startOver();
                }
            }
        }, SNACK_TIME_DELAY);
    }

    /**
     * Needs a current key in SharedUtils; without one nothing is renamed.
     */
    private void updateTempKey() {
        if (SharedUtils.getInstance().getCurrentKey() == null) {
            return;
        }

        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {

                for (KeyInfo key : keyInfos) {

                    // The first stored key that belongs to the same user (case-insensitive) and
                    // whose name contains "_temp" gets every "_temp" removed. Example: "work_temp"
                    // becomes "work". Only that one key is renamed, and a listing error is
                    // ignored.
                    if (key.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId()) &&
                            key.getKeyName().contains("_temp")) {

                        // временная копия ключа. Ренеймим его
                        getPayControl().importFromStorage(key.getKeyID()).rename(
                                key.getKeyName().replaceAll("_temp", ""));
                        break;
                    }
                }
            }

            @Override
            public void error(PCError pcError) {

            }
        });

    }
    //endregion *** notification ***


    //region *** push notification ***

    private ArrayList<PCKey> unsuccessKeys = new ArrayList<>();

    /**
     * Uses the stored token and service type when both exist. Otherwise it asks Firebase on a new
     * thread, and a failed task or an exception falls back to checkHMSToken. The Firebase
     * completion listener runs on the main thread by default, so registrationPush(data) then runs
     * there.
     */
    public void registrationPush() {
        String token = getSharedSystem().getCurrentDeviceToken();
        PushNotificationData.ServiceType serviceType = getSharedSystem().getCurrentPushServiceType();

        if (serviceType != null && token != null) {
            registrationPush(new PushNotificationData(serviceType, token));
        }
        else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                        new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            LogSystem.i(TAG, "Firebase task for token acquisition completed");
                            try {
                                if (task.isSuccessful()) {
                                    LogSystem.i(TAG, "Firebase task for token acquisition is successful");
                                    String result = task.getResult();
                                    LogSystem.i(TAG, "Currently assigned token: " + result);
                                    registrationPush(new PushNotificationData(PushNotificationData.ServiceType.Firebase, result));
                                }
                                else {
                                    LogSystem.e(TAG, "Firebase task for token acquisition failed");
                                    checkHMSToken();
                                }
                            }
                            catch (Exception e) {
                                LogSystem.e(TAG, "Caught exception while trying to extract current push token from firebase", e);
                                checkHMSToken();
                            }
                        }
                    });
                }
            }).start();
        }
    }

   /**
    * Reads the HMS app id from the AGConnect configuration and fetches an "HCM" token on a worker
    * thread, because HmsInstanceId.getToken blocks. A null or empty token, or any exception, ends
    * the push flow here, so the theme step is not reached either.
    */
   private void checkHMSToken() {
       // Fall back to HUAWEI Mobile Services push token

       new Thread(new Runnable() {
           @Override
           public void run() {
               try {
                   String appId = AGConnectServicesConfig.fromContext(MyApplication.getApplication()).getString("client/app_id");
                   String token = HmsInstanceId.getInstance(MyApplication.getApplication()).getToken(appId, "HCM");
                   LogSystem.i(TAG, "Get HMS token:" + token);
                   if(token != null && !token.isEmpty()) {
                       registrationPush(new PushNotificationData(PushNotificationData.ServiceType.HMS, token));
                   }
               } catch (Exception e) {
                   LogSystem.e(TAG, "Failed to get HMS token", e);
               }
           }
       }).start();
   }


    public void registrationPush(PushNotificationData pushNotificationData) {
        // Returns before storing anything while the app is blocked or the antivirus check is
        // pending.
        if (SharedUtils.getInstance().isBlockApp() || SharedUtils.getInstance().checkingAntiviruses()) {
            // if apk is rooted or some antiviruses are missing we will not proceed with push registration!
            return;
        }

        String token = pushNotificationData.getToken();
        PushNotificationData.ServiceType serviceType = pushNotificationData.getServiceType();

        LogSystem.e(getLogTag(), "registrationPush = " + token + "; " + serviceType);

        if (token != null) {
            // The token is saved only when it differs from the stored one, ignoring case; the
            // service type is updated only in that case. Example: stored "abc" and incoming "ABC"
            // count as the same, so neither value changes.
            if (getSharedSystem().getCurrentDeviceToken() == null ||
                    !getSharedSystem().getCurrentDeviceToken().equalsIgnoreCase(token)) {

                MyApplication.getApplication().getSharedSystem().setCurrentDeviceToken(token);
                if (serviceType != null) {
                    if (!serviceType.equals(MyApplication.getApplication().getSharedSystem().getCurrentPushServiceType())) {
                        MyApplication.getApplication().getSharedSystem().setCurrentPushServiceType(serviceType);
                    }
                }
            }
        }

        // Offline, the new token stays saved but no key is registered and no theme is loaded until
        // a later call.
        if (!isOnline()) {
            return;
        }

        // A non-empty unsuccessKeys means a registration pass is already running. A second pass
        // must not rebuild the queue, so this call only tries the theme step, which skips itself
        // while either queue is busy. A null token with an empty queue ends the method here
        // without further work.
        if (unsuccessKeys.isEmpty()) {
            if (token != null) {
                getActivity().getPayControl().listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keyInfos) {

                        // Rebuilt from scratch on each listing. A key is queued only when it has a
                        // non-empty interaction URL and its registered push token differs,
                        // ignoring case, from the token just received. registrationKeys then works
                        // through the queue, and an empty queue goes straight to downloadSkins.
                        unsuccessKeys = new ArrayList<>();
                        for (KeyInfo keyInfo : keyInfos) {

                            if (keyInfo.getInteractionExternalURL() != null &&
                                    !keyInfo.getInteractionExternalURL().isEmpty()) {

                                PCKey key = getPayControl().importFromStorage(keyInfo.getKeyID());
                                if (!token.equalsIgnoreCase(key.getRegisteredPushToken())) {
                                    unsuccessKeys.add(key);
                                }
                            }
                        }

                        registrationKeys();
                    }

                    @Override
                    public void error(PCError pcError) {
                        // A failed key listing skips registration and moves on to theme loading.
                        downloadSkins();
                    }
                });
            }
        }
        else {
            // registration process now
            downloadSkins();
        }
    }

    /**
     * Builds the push data from SharedSystem rather than from the caller, so it sends whatever
     * token and type registrationPush saved most recently. Success and error both show a snackbar
     * naming the key and continue the queue, so one failing key does not stop the rest.
     */
    public void doRegistrationDevice(final PCKey key) {
        PushNotificationData push = new PushNotificationData(
                MyApplication.getApplication().getSharedSystem().getCurrentPushServiceType(),
                MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken()
        );

        getActivity().getPayControl().doRegisterDevice(key, push, new PCISSimpleCallback() {
            @Override
            public void success() {
                getActivity().showSnack(String.format(MainActivity.this.getString(R.string.msg_registration_key_success), key.getKeyName()));
                getActivity().registrationKeys();
            }

            @Override
            public void error(PCISError pcError) {
                getActivity().showSnack(String.format(MainActivity.this.getString(R.string.msg_registration_key_error), key.getKeyName()));
                getActivity().registrationKeys();
            }
        });
    }

    /**
     * Registration runs one key at a time. The head of unsuccessKeys is removed before any
     * callback fires, so each key is tried at most once per pass. Success and error of
     * doRegistrationDevice both call back into this method, so a failing key never stalls the
     * queue. When the queue is empty, the chain moves on to downloadSkins.
     */
    public void registrationKeys() {
        if (!unsuccessKeys.isEmpty()) {
            final PCKey key = unsuccessKeys.remove(0);
            // A key without a valid handle first gets the fixed password submitted. If the handle
            // is still invalid afterwards, and the activity is alive and no registration-push
            // fragment is open, that fragment opens so the user can act. The queue is not advanced
            // from that branch here. Otherwise registration is sent directly.
            if (!key.hasValidHandle()) {
                key.submitPassword("11111111", new PCSimpleCallback() {
                    @Override
                    public void success() {
                        if (!key.hasValidHandle() && getActivity() != null && !getActivity().isFinishing() &&
                                FragmentSystem.getRegistrationPushFragment() == null) {
                            FragmentSystem.openRegistrationPushFragment(key,
                                    getActivity().getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Add,
                                    FragmentSystem.TypeAnimateFragment.Bottom);
                        }
                        else {
                            // отсылаем регистрацию
                            doRegistrationDevice(key);
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        // 26 - ошибка контрольной суммы
                        if (pcError.getType() == 26) {
                            // The checksum branch shows the error dialog and does not advance the
                            // queue here.
                            showChecksumError();
                        }
                        // открыть введение пароля
                        else if (!key.hasValidHandle() && getActivity() != null && !getActivity().isFinishing() &&
                                FragmentSystem.getRegistrationPushFragment() == null) {
                            FragmentSystem.openRegistrationPushFragment(key,
                                    getActivity().getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Add,
                                    FragmentSystem.TypeAnimateFragment.Bottom);
                        }
                        else {
                            doRegistrationDevice(key);
                        }
                    }
                });
            }
            else {
                // отсылаем регистрацию
                doRegistrationDevice(key);
            }
        }
        else {
            // registration process done
            downloadSkins();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }
    //endregion *** push notification ***

    //region *** toolbar ***
    public void setTitle(String title) {
        // Wrapping the title in a SpannableString leaves room for styled spans; the text itself is
        // unchanged. Requires the support action bar set in initInterface.
        SpannableString s = new SpannableString(title);
        getSupportActionBar().setTitle(s);
    }

    /**
     * Overrides Activity.setTitle so that resource titles, including the one set in initInterface,
     * go to the support toolbar.
     */
    @Override
    public void setTitle(int title_id) {
        SpannableString s = new SpannableString(getString(title_id));
        getSupportActionBar().setTitle(s);
    }

    @Override
    public void updateUI() {
        // Marks the app as visible for the rest of the code; pause sets the flag back to false.
        MyApplication.setIsVisible(true);

        // A code or view-code fragment is never left showing when the screen comes back: the main
        // fragment replaces it without animation.
        if(FragmentSystem.getCodeFragment() != null || FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.openMainFragment(getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.NoAnimation);
        }

        // Rebinding the adapter refreshes the menu rows with state that may have changed while
        // paused, such as the block status or the push badge.
        if (mDrawerList != null && menuAdapter != null) {
            mDrawerList.setAdapter(menuAdapter);
        }
    }

    @Override
    protected void pause() {
        MyApplication.setIsVisible(false);

        // Closes a pending exit toast so that it does not stay on screen after the activity leaves
        // the foreground.
        if(_backAgainToExitMessage != null) {
            _backAgainToExitMessage.close();
        }
    }

    public void visibilityToolbar(int visibility) {
        ((ViewGroup)toolbar.getParent()).setVisibility(visibility);
        toolbar.setVisibility(visibility);
    }

    public void backgroundColorToolbar(CPFragment fragment) {
        // Colours the toolbar according to the current theme and the given fragment.
        getThemeHelper().applyThemeForToolbar(toolbar, fragment);
    }

    /**
     * Back mode (state true) locks the drawer closed and replaces the hamburger with the given
     * icon; -1 selects a fully transparent drawable. Example: backBtn(true, -1) leaves an
     * invisible but clickable icon whose click is handled by the navigation listener in
     * initInterface. state false unlocks the drawer and restores the indicator.
     */
    public void backBtn(boolean state, int drawableId) {
        isBackBtn = state;
        mDrawerLayout.setDrawerLockMode(!state ?
                DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (state) {
            if (drawableId == -1) {
                toggle.setHomeAsUpIndicator(R.drawable.drawable_full_transparent);
            }
            else {
                toggle.setHomeAsUpIndicator(drawableId);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(false);
        }
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toggle.setDrawerIndicatorEnabled(true);
        }
    }

    public void showToolbarShadow(int visibility) {
        // Shows or hides the separate shadow view under the toolbar; it expects a View visibility
        // constant.
        toolbar_shadow.setVisibility(visibility);
    }

    //endregion *** toolbar ***

    //region *** toast ***
    public void toast(String msg) {
        // Uses the statically tracked activity rather than this instance as the context.
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    public void toast(int msg_id) {
        Toast.makeText(getActivity(), msg_id, Toast.LENGTH_SHORT).show();
    }
    //endregion *** toast ***

    //region *** snack ***

    private final static int SNACK_TIME_DELAY = 500;

    public void showSnack(final String msg) {
        // Shown after SNACK_TIME_DELAY (500 ms) on the handler. The snackbar text may take up to
        // four lines; if its text view cannot be found or adjusted, the error is logged and the
        // snackbar is still shown.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Snackbar snack = Snackbar.make(main_coordinator, msg, Snackbar.LENGTH_LONG);
                try {
                    TextView matchedTextView = snack.getView().findViewById(R.id.snackbar_text);
                    matchedTextView.setMaxLines(4);  // show multiple line
                }
                catch(Exception e) {
                    LogSystem.e(TAG, "Failed to adjust SnackBar", e);
                }
                snack.show();
            }
        }, SNACK_TIME_DELAY);
    }

    public void showSnack(final int msg_id) {
        // Same delayed display and four-line limit as the String overload, with the text taken
        // from a string resource.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Snackbar snack = Snackbar.make(main_coordinator, msg_id, Snackbar.LENGTH_LONG);
                try {
                    TextView matchedTextView = snack.getView().findViewById(R.id.snackbar_text);
                    matchedTextView.setMaxLines(4);  // show multiple line
                }
                catch(Exception e) {
                    LogSystem.e(TAG, "Failed to adjust SnackBar", e);
                }
                snack.show();
            }
        }, SNACK_TIME_DELAY);
    }
    //endregion *** snack ***

    public void openQRScanner(final boolean qrForKey) {
        // Keeps the screen bright while the camera runs; the lock is released later, in onStart or
        // onDestroy.
        wakeLockAcquire();

        getPayControl().scanQR(getString(R.string.app_name),
                getString(R.string.txt_start_camera),
                null,
                this,
                new PCProcessQRScanResultCallback() {
                    // qrForKey records whether the caller expects a key QR. processQR uses it to
                    // reject transaction codes when a key is expected. isKey comes from the SDK's
                    // own reading of the code.
                    @Override
                    public void successCodeHasBeenScanned(final String scanResult, final boolean isKey) {
                        // даём камере закрыться
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                processQR(scanResult, isKey, qrForKey);
                            }
                        }, 500);
                    }

                    @Override
                    public void wrongCodeHasBeenScanned() {
                        // An unrecognised code is only logged; the user gets no message.
                        LogSystem.e(getLogTag(), "wrongCodeHasBeenScanned");
                    }
                });
    }

    private PermissionSystem permissionSystem = new PermissionSystem();

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only results for PermissionSystem.REQUEST_CODE go to permissionSystem; other codes
            // keep the default handling.
            case PermissionSystem.REQUEST_CODE:
                permissionSystem.onPermissionResult(this, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the runtime permissions a key needs from its collection flags. Example: a key that
     * collects both SIM info and location yields READ_PHONE_STATE and ACCESS_COARSE_LOCATION; a
     * key with neither flag yields an empty array.
     */
    private String[] getPCKeyPermissions(PCKey key) {
        ArrayList<String> permissions = new ArrayList<>();

        if (key.isCollectSIMInfo()) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (key.isCollectLocation()) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    private void checkingPermission(PCKey key) {
        // Clearing the key name marks this as a new key rather than a replacement. The method then
        // goes straight to nextStepForCreateKey; asking for permissions happens only through
        // showPermissionAlert and showPermission.
        SharedUtils.getInstance().setKeyName(null);
        nextStepForCreateKey(key);
    }

    /**
     * Both buttons lead on to creating the key: the positive one after asking for permissions, the
     * negative one without them. The dialog cannot be cancelled any other way.
     */
    public void showPermissionAlert(final PCKey key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage(getString(R.string.msg_request_permissions))
                .setPositiveButton(getString(R.string.btn_done),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showPermission(key);
                            }
                        })
                .setNegativeButton(getString(R.string.btn_cancel), // continue without permissions
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                nextStepForCreateKey(key);
                            }
                        })
                .setCancelable(false)
                .create();
        alert.show();
    }

    private void showPermission(final PCKey key) {
        // Granting and denying both continue to nextStepForCreateKey, so the key is created
        // whatever the user answers.
        permissionSystem.requestPermission(MainActivity.this, new PermissionSystem.PermissionListener() {
            @Override
            public void startFunction(boolean isPermResult) {
                nextStepForCreateKey(key);
            }

            @Override
            public void permissionDenied(Map<String, Integer> perms) {
                nextStepForCreateKey(key);
            }

            @Override
            public String[] getPermissions() {
                return getPCKeyPermissions(key);
            }
        });
    }

    private void processQR(String scanResult, boolean isKey, boolean qrForKey) {
        LogSystem.e(getLogTag(), "successCodeHasBeenScanned");
        // Key codes are imported. If a stored key with the same user id (case-insensitive) exists,
        // the change-key dialog offers to replace it; otherwise the new-key path runs. A failed
        // key listing is treated as no duplicate.
        if (isKey) {

            final PCKey key = getPayControl().importFromQRValue(scanResult);
            if (key != null) {
                // проверяем, нет ли уже ключа этого пользователя
                getPayControl().listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keyInfos) {

                        String keyName = null;
                        for (KeyInfo keyInfo : keyInfos) {
                            if (keyInfo.getUserId().equalsIgnoreCase(key.getUserId())) {
                                keyName = keyInfo.getKeyName();

                                break;
                            }
                        }

                        // ключ этого пользователя уже добавлен в приложение
                        if (keyName != null) {
                            showChangeKeyDialog(key, keyName).show();
                        }
                        else {
                            checkingPermission(key);
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        checkingPermission(key);
                    }
                });
            }
            else {
                // The import returned no key. The snackbar text comes from PCError code 0.
                getActivity().showSnack(new PCError(0).getMessage());
            }
        }
        else {
            // A non-key code is treated as a transaction only when no key was expected. The
            // fetched transaction is stored in SharedUtils before the transaction fragment opens,
            // since that fragment takes it from there. If a key was expected, an invalid-QR
            // message is shown instead.
            if (!qrForKey) {
                getPayControl().getTransactionInfo(scanResult, new PCTransactionInfoCallback() {
                    @Override
                    public void success(Transaction transaction) {
                        SharedUtils.getInstance().setCurrentTransaction(transaction);
                        FragmentSystem.openTransactionFragment(getSupportFragmentManager(),
                                FragmentSystem.TypeOpenFragment.Show,
                                FragmentSystem.TypeAnimateFragment.Right);
                    }

                    @Override
                    public void error(PCError pcError) {
                        LogSystem.e(getLogTag(), "can not extract transaction info");
                    }
                });
            }
            else {
                showSnack(R.string.msg_invalid_qr_for_key);
            }
        }
    }

    // region *** change key ***

    public AlertDialog showChangeKeyDialog(final PCKey key, final String keyName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.txt_dialog_change_key), keyName))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                SharedUtils.getInstance().setKeyName(keyName);
                                nextStepForCreateKey(key);
                            }
                        })
                .setNegativeButton(R.string.btn_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        return builder.create();
    }

    private void nextStepForCreateKey(PCKey key) {
        // The current key is stored before the theme download and fragment switch, because the
        // next fragment works with it. A key whose isCompleted is not 0 goes to the add-part
        // screen; 0 goes to naming the key.
        SharedUtils.getInstance().setCurrentKey(key);
        downloadTheme(key.getSystemId(), key.getInteractionExternalURL());

        if (key.isCompleted() != 0) {
            FragmentSystem.openAddPartKeyFragment(getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Show,
                    FragmentSystem.TypeAnimateFragment.Right);
        }
        else {
            FragmentSystem.openAddKeyEnterNameFragment(getSupportFragmentManager(),
                    FragmentSystem.TypeOpenFragment.Show,
                    FragmentSystem.TypeAnimateFragment.Right);
        }
    }

    public CPFragment getFragment(String tag) {
        // Returns null when no fragment has the tag. A fragment that is not a CPFragment throws
        // ClassCastException.
        return (CPFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    // endregion *** change key ***


    public void checkingApp() {
        boolean isRoot = getPayControl().isRooted();
        LogSystem.e("Main", "isRooted = " + isRoot);
        // The block status is set before the dialog appears, so the root-detected state is already
        // visible to other code while the user decides.
        SharedUtils.getInstance().setBlockApp(isRoot ? MyEnums.BlockAppStatus.DETECTING_ROOT : MyEnums.BlockAppStatus.NO_ROOT);
        if (isRoot) {
            showRootDetectedDialog();
            return;
        }

        checkSpyApps();
    }


    public boolean isAntivirusInstall() {
        // Scans installed packages for either listed name and returns on the first match. A
        // package counts only if it requests at least one permission, because packages with null
        // requestedPermissions are skipped.
        List<String> requiredPackageList = Arrays.asList("com.kaspersky.kes", "com.kms.free");

        List<String> requiredPackages = new ArrayList<>(requiredPackageList);
        List<PackageInfo> appList = getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS|PackageManager.GET_PROVIDERS);

        for (PackageInfo packageInfo: appList) {
            if (packageInfo != null) {
                if (packageInfo.requestedPermissions != null) {
                    if (requiredPackages.contains(packageInfo.packageName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public void checkAntiviruses() {

        // A detected package, or the saved consent to work without one, goes through
        // dismissAntivirusesDialog and on to push registration. Otherwise a blocking warning
        // dialog is shown.
        if (isAntivirusInstall() || getSharedSystem().isReadyToWorkWithoutAntivirus()) {
            dismissAntivirusesDialog();
        }
        else {
            showAntivirusesDialog();
        }
    }


    public void checkSpyApps() {
        // The status is set to DETECTING_SPY before the check, so the app stays blocked until
        // continueWork or a block method changes it.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.DETECTING_SPY);
        HashMap<String,String> apps = getSharedSystem().checkSpyApps(getPayControl().getSpyAppsList());

        // Не ругаемся на Касперский
        apps.remove("com.kaspersky.kes");
        // The packages removed here are never reported, even when the spy list contains them.
        apps.remove("com.kms.free");
        apps.remove("com.kaspersky.security.cloud");
        apps.remove("com.kaspersky.secure.connection");
        apps.remove("com.kaspersky.batterysaver");
        apps.remove("com.kaspersky.passwordmanager");
        apps.remove("com.kaspersky.who_calls");
        apps.remove("com.kaspersky.safekids");
        apps.remove("com.kaspersky.qrscanner");


        // An empty remainder continues as if the check passed; any remaining package leads to a
        // dialog listing the names.
        if (apps.isEmpty()) {
            continueWork();
        }
        else {
            showSpyAppsDialog(apps);
        }
    }


    public void saveSpyApps(HashMap<String, String> apps) {
        // Saves the accepted package names in SharedSystem and then continues as if none were
        // found.
        getSharedSystem().addSpyApps(apps.keySet());
        continueWork();
    }

    public void blockedRootApp() {
        // Sets the final ROOT status and clears the stored push ids. The menu is rebound so its
        // rows reflect the new block state, and blockedApp(true) updates the main fragment and
        // notifications.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.ROOT);
        getSharedSystem().clearPush_ids();

        if (mDrawerList != null && menuAdapter != null) {
            mDrawerList.setAdapter(menuAdapter);
        }

        blockedApp(true);
    }

    public void blockedSpyApp() {
        // Same as blockedRootApp but with the SPY status and blockedApp(false).
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.SPY);
        getSharedSystem().clearPush_ids();

        if (mDrawerList != null && menuAdapter != null) {
            mDrawerList.setAdapter(menuAdapter);
        }

        blockedApp(false);
    }

    public void continueWork() {
        // DETECTING_ANTIVIRUSES is set first. checkAntiviruses may then call
        // dismissAntivirusesDialog at once, which sets NO_ROOT. So by the time the main fragment
        // checks its deep link and list, the app may already be unblocked, or still waiting on the
        // antivirus dialog.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.DETECTING_ANTIVIRUSES);

        updatePushBadge(true);
        checkAntiviruses();
        if (FragmentSystem.getMainFragment() != null) {
            FragmentSystem.getMainFragment().checkDeepLink();
            FragmentSystem.getMainFragment().checkList(true);
        }
    }

    public void dismissAntivirusesDialog() {
        try {
            // Unblocking, saving the antivirus consent and starting push registration happen
            // before the launching intent is read.
            SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.NO_ROOT);
            getSharedSystem().saveAntivirus(true);
            registrationPush();

            if (getIntent() != null) {
                // Reads the launching intent, which onNewIntent does not replace. A notification
                // flag or parsed intent opens confirmation; anything else is parsed as a deep
                // link. This is how a notification that launched the app is handled once the
                // checks pass.
                boolean isNotification = getIntent().getBooleanExtra("data", false) || Utils.parseIntent(getIntent());
                LogSystem.e(getLogTag(), "getNotification::isNotification = " + isNotification);

                if (isNotification) {
                    processNotification(false);
                }
                else {
                    parseDeepLink(getIntent());
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRootDetectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Yes continues to the spy-app check despite root; No blocks the app as rooted. The dialog
        // cannot be cancelled, so one of the two always runs.
        builder.setMessage(getString(R.string.error_description_root_detected))
                .setTitle(R.string.error_title_root_detected)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        checkSpyApps();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        blockedRootApp();
                    }
                });
        builder.create().show();

    }


    public void showChecksumError() {

        // Posts to the UI thread so that it can be called from SDK callbacks that may run on
        // another thread; the dialog offers only a close button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.error_checksum_invalid))
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }


    public void showAntivirusesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The only button proceeds through dismissAntivirusesDialog, and then checks a saved deep
        // link if the main fragment exists. The dialog is a warning, not a block.
        builder.setMessage(getString(R.string.error_antivirus_not_detected))
                .setTitle(R.string.error_attention)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismissAntivirusesDialog();

                        if (FragmentSystem.getMainFragment() != null) {
                            DeepLink deepLink = getSharedSystem().getDeepLink();
                            if (deepLink != null) {
                                FragmentSystem.getMainFragment().checkDeepLink();
                            }
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void showSpyAppsDialog(final HashMap<String,String> apps) {
        // Numbers entries from 1 in the map's iteration order, each as "n. name - package".
        // Example: two apps give "\n1. A - a.pkg\n2. B - b.pkg", which is inserted into the
        // message format.
        StringBuilder list = new StringBuilder();
        int i = 1;
        for (String packageName : apps.keySet()) {
            list.append("\n")
                    .append(i).append(". ")
                    .append(apps.get(packageName))
                    .append(" - ")
                    .append(packageName);
            i++;
        }

        String message = String.format(getString(R.string.error_description_spy_detected),
                list.toString());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle(R.string.error_title_spy_detected)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSpyApps(apps);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        blockedSpyApp();
                    }
                });
        Dialog dialog = builder.create();
        dialog.show();

        // The message view exists only after show(), which is why scrolling is set up here. A long
        // list then scrolls inside the dialog.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setScroller(new Scroller(this));
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(new ScrollingMovementMethod());
    }


    public void blockedApp(boolean isRoot) {
        if (FragmentSystem.getMainFragment() != null) {
            // The main fragment, if present, shows the blocked state. System notifications are
            // cleared in every case.
            FragmentSystem.getMainFragment().blockedApp(isRoot);
        }
        // Скрываем все уведомления в панели уведомлений
        PayControlMessagingService.hideAllNotifications(this);
    }

    // region *** theme ***

    private ThemeLoadListener listener = new ThemeLoadListener() {
        // Each successful theme load continues the queue by taking the next key in
        // processDownloadSkin. Theme removals are ignored.
        @Override
        public void onLoadSuccess(AppTheme instance, boolean isNeedInitTheme) {
            processDownloadSkin();
        }

        @Override
        public void removeThemeSuccess(AppTheme appTheme) {

        }
    };


    public void downloadSkins() {
        LogSystem.i(getLogTag(), "downloadSkins started");

        // Skips while offline and while either the registration queue or the skin queue still
        // holds keys, so a second pass never rebuilds a queue that is being worked through.
        if (!isOnline()) {
            LogSystem.i(getLogTag(), "we are offline, skipping");
            return;
        }

        if (!unsuccessKeys.isEmpty() || !downloadKeysSkins.isEmpty()) {
            // registration by some reason is going on. Don't mess.
            LogSystem.i(getLogTag(), "by some reason we have some keys to update. Finishing.");
            return;
        }

        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {

                downloadKeysSkins = new ArrayList<>();

                for (KeyInfo keyInfo : keyInfos) {
                    LogSystem.i(getLogTag(), "listKeys finished. Keys count is " + keyInfos.length);

                    // Queues a key only when it has a non-empty interaction URL, no key of the
                    // same system is queued yet, and no theme exists for its systemId.
                    // processDownloadSkin then starts with the first entry.
                    if (keyInfo.getInteractionExternalURL() != null &&
                            !keyInfo.getInteractionExternalURL().isEmpty() &&
                            !containKey(keyInfo) &&
                            !getThemeHelper().isExistTheme(keyInfo.getSystemId())) {

                        downloadKeysSkins.add(keyInfo);
                    }
                }

                LogSystem.i(getLogTag(), "Keys list for Download skins update ready. Count is " + downloadKeysSkins.size());

                processDownloadSkin();
            }

            // Compares system ids ignoring case. Example: two keys of the same system produce one
            // queued download, since their theme is shared.
            private boolean containKey(KeyInfo key) {

                for (KeyInfo queuedKey : downloadKeysSkins) {
                    if (queuedKey.getSystemId().equalsIgnoreCase(key.getSystemId())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void error(PCError pcError) {
                LogSystem.i(getLogTag(), "error in listKeys. finishing");
            }
        });
    }

    /**
     * Drained from the front by processDownloadSkin, one key per successful theme load. It stays
     * empty between passes, which downloadSkins relies on.
     */
    private ArrayList<KeyInfo> downloadKeysSkins = new ArrayList<>();

    /**
     * Stops while the app is blocked. An empty queue ends the pass: with multiple keys the current
     * theme id is cleared, and the listener is removed so that later loads do not restart the
     * chain.
     */
    public void processDownloadSkin() {

        if (SharedUtils.getInstance().isBlockApp()) {
            return;
        }

        LogSystem.i(getLogTag(), "processDownloadSkin started");

        if (downloadKeysSkins.isEmpty()) {
            LogSystem.i(getLogTag(), "list to be updated is empty. skipping");

            if (getThemeHelper().isMultipleKeys()) {
                getThemeHelper().setCurrentThemeId(null);
            }
            getThemeHelper().removeLoadListener(listener);
            return;
        }

        // The listener is added before the download starts, so its success callback can pick the
        // next key. The head is removed first, so each key is tried once per pass.
        getThemeHelper().addLoadListener(listener);
        KeyInfo keyInfo = downloadKeysSkins.remove(0);
        LogSystem.i(getLogTag(), "get key with systemId "+keyInfo.getSystemId());
        downloadSkin(keyInfo);
    }


    public void downloadSkin(KeyInfo keyInfo) {

        // Starts loading the theme for the key's system from its interaction URL. A successful
        // load calls listener.onLoadSuccess, which moves the chain to the next queued key.
        downloadTheme(keyInfo.getSystemId(), keyInfo.getInteractionExternalURL());
    }

    // endregion *** theme ***



}
