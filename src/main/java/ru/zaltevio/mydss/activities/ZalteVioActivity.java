/*
 * Base activity that gives every screen the same setup, lifecycle bookkeeping and theming.
 * onCreate runs in a fixed order: setAttr, then setContentView with contentLayoutId, then
 * initInterface, then registering as a theme listener, then applyTheme, and finally scheduling a
 * job on newer versions. The lifecycle callbacks keep the app visibility flag, the paused flag,
 * FragmentSystem and PayControl in step, and start or stop MyJobService. Theme load and removal
 * results arrive through the ThemeLoadListener callbacks and are applied on the content view's
 * queue. A static field holds the most recently created activity.
 */
package ru.zaltevio.mydss.activities;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.altatro.paycontrol.sdk.PayControl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.MyJobService;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.AppTheme;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;
import ru.zaltevio.mydss.utils.theme.ThemeLoadListener;
import ru.zaltevio.mydss.utils.theme.skins.FontSkin;

public abstract class ZalteVioActivity extends AppCompatActivity implements ThemeLoadListener {

    /**
     * Set in each onCreate and not cleared here, so it refers to the most recently created
     * activity.
     */
    private static ZalteVioActivity instance;

    public static ZalteVioActivity getActivity() {
        return instance;
    }

    private boolean mPaused = false;
    /**
     * Stays zero until a subclass calls setContentLayoutId, which has to happen in setAttr because
     * onCreate passes this value to setContentView.
     */
    private int contentLayoutId = 0;

    private String logTag = ZalteVioActivity.class.getSimpleName();

    private MyEnums.Type type;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setAttr runs first so a subclass can set the layout id and the log tag before they are
        // used below.
        setAttr();

        // for getting hashcode
        logSignatureHashes();

        instance = this;
        // R.string.type must hold an integer, which MyEnums maps to a device type; parseInt throws
        // if it is not a number. Phones are locked to portrait, and tablets leave orientation to
        // the system.
        type = MyEnums.convertIntToType(Integer.parseInt(getString(R.string.type)));
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LogSystem.w(logTag, "onCreate()");
        setContentView(contentLayoutId);
        wasPortrait();
        // initInterface runs after the layout is set, so subclasses can look up views.
        initInterface();
        // Registered before applyTheme and removed again in onDestroy, so a destroyed activity
        // stops receiving theme callbacks.
        getThemeHelper().addLoadListener(this);
        applyTheme();
        if (AndroidVersionUtil.isGreaterThanM())
            scheduleJob();
    }

    @Override
    protected void onDestroy() {
        getThemeHelper().removeLoadListener(this);
        super.onDestroy();
    }

    protected abstract void setAttr();

    protected abstract void initInterface();

    public void setStatusBarColor(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // colorId is a color resource id, not a color value; ContextCompat resolves it.
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorId));
        }
    }
    public boolean isOnline() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that is still connecting counts as online; no active network gives false.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            // Any exception, for example from a null ConnectivityManager, is reported as online.
            return true;
        }
    }

    @Override
    protected void onStop() {
        // MyJobService is stopped whenever the activity leaves the screen, and onStart starts it
        // again.
        if (AndroidVersionUtil.isGreaterThanM()) {
            Intent intent = new Intent(this, MyJobService.class);
            stopService(intent);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AndroidVersionUtil.isGreaterThanM())
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(ZalteVioActivity.this, MyJobService.class);
                        startService(intent);
                    } catch (Exception e) {
                        LogSystem.e("ZalteVioActivity", "Cannot start service", e);
                    }
                }
            }, 300);
    }

    private void scheduleJob() {

        mServiceComponent = new ComponentName(this, MyJobService.class);
        // Every activity uses job id 0, so each schedule call replaces the pending job with that
        // id instead of adding another. The job waits for any network connection.
        JobInfo.Builder builder = new JobInfo.Builder(0, mServiceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null)
            jobScheduler.schedule(builder.build());
    }

    private ComponentName mServiceComponent;

    public PayControl getPayControl() {
        return ((MyApplication) getApplication()).getPayControl();
    }

    public ThemeHelper getThemeHelper() {
        return ((MyApplication) getApplication()).getThemeHelper();
    }

    private void wasPortrait() {
    }

    /**
     * onBackClick, onBackPressed and onCancel all end here, so the caller gets RESULT_CANCELED.
     */
    protected void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onBackClick(View v) {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    public void onCancel(View v) {
        cancel();
    }

    public void setOrientation(int orientation) {
        LogSystem.e(getLogTag(), "setOrientation::orientation = " + orientation);
        setRequestedOrientation(orientation);
    }

    protected void orientationChanged() {

    }

    public boolean isTablet() {
        return type == MyEnums.Type.Tablet;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only tablets react, since phones stay in portrait; Utils is notified before the subclass
        // hook runs.
        if (isTablet()) {
            Utils.orientationChanged();
            orientationChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    public MyEnums.Type getType() {
        return type;
    }

    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // BigInteger with signum 1 reads the bytes as unsigned. The width is two hex digits per
        // byte with leading zeros kept: a 20-byte digest gives the format "%040X", so a digest
        // starting with 0x0A prints as "0A…" rather than "A…".
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Returns one uppercase hex SHA-1 fingerprint for each signing certificate, in the order the
     * package lists them. It returns null if the context is null or any lookup fails.
     */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        try {
            if (context == null || context.getPackageManager() == null)
                return null;
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            String[] fingerprints = new String[pInfo.signatures.length];
            int i = 0;
            for (Signature sig : pInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                fingerprints[i] = toHex(md.digest());
                i++;
            }
            return fingerprints;
        } catch (Exception e) {
            return null;
        }
    }

    private void logSignatureHashes() {
        //hash get
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            // For each signature, this logs the Base64 digest and then the hex fingerprint of the
            // first certificate. Every exception is logged and swallowed, so onCreate carries on.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogSystem.e("hash key", Base64.encodeToString(md.digest(), Base64.DEFAULT));

                String[] hash;
                hash = getCertificateFingerprint(this, getPackageName());
                LogSystem.e("hash key", hash.length > 0 ? hash[0] : "");
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogSystem.e("name not found", e.toString());

        } catch (NoSuchAlgorithmException e) {
            LogSystem.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            LogSystem.e("exception", e.toString());
        }
    }


    /**
     * Only the "data" serializable entry of the bundle is copied into the intent. A requestCode of
     * -1 starts without expecting a result; any other value returns the result to onActivityResult
     * with that code.
     */
    public void openActivity(Class<?> openedClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, openedClass);
        if (bundle != null) {
            intent.putExtra("data", bundle.getSerializable("data"));
        }
        if (requestCode == -1)
            startActivity(intent);
        else
            startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogSystem.w(logTag, "onPause()");
        // The steps run in order: visibility is cleared, the subclass pause hook runs, the paused
        // flag is set, then FragmentSystem and PayControl are paused.
        MyApplication.setIsVisible(false);
        pause();
        mPaused = true;
        FragmentSystem.getInstance().onPause();
        getPayControl().pause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // FragmentSystem resumes in onPostResume, after onResume's own work has finished.
        FragmentSystem.getInstance().onResume(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // All of the app's notifications are cleared each time an activity comes to the front.
        clearAllNotification();
        LogSystem.w(logTag, "onResume()");
        mPaused = false;
        MyApplication.setIsVisible(true);
        // updateUI runs after mPaused has been reset, so it sees the activity as active.
        updateUI();
        getPayControl().resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This fixed entry keeps the saved-state bundle non-empty on every save.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * @return true if the activity has been paused.
     */
    protected boolean isPaused() {
        return mPaused;
    }

    /**
     * @param paused set whether or not the activity has been paused.
     */
    protected void setPaused(boolean paused) {
        this.mPaused = paused;
    }

    protected int getContentLayoutId() {
        return contentLayoutId;
    }

    protected void setContentLayoutId(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    protected String getLogTag() {
        return logTag;
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Ignores messages; it is used only to post runnables, such as the delayed service start in
     * onStart.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Applies the same enabled state to each view given; with no views it does nothing.
     */
    public void enableButtons(boolean enable, View... buttons) {
        for (View button : buttons)
            button.setEnabled(enable);
    }


    private void clearAllNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null)
            nm.cancelAll();
    }

    public void removeTheme() {
        MyApplication.getApplication().getThemeHelper().removeTheme();
    }

    /**
     * Themes the fragment that FragmentSystem reports as current, with the last two flags set to
     * false and true; the overload below lets the caller pick the fragment and the last flag.
     */
    public void applyTheme() {
        ThemeHelper themeHelper =
                MyApplication.getApplication().getThemeHelper();
        themeHelper.applyTheme(
                FragmentSystem.getCurrentFragment(),
                findViewById(android.R.id.content),
                getWindow(), false, true);
    }

    public void applyTheme(CPFragment cpFragment, boolean isMultiKeyColor) {
        ThemeHelper themeHelper = MyApplication.getApplication().getThemeHelper();
        themeHelper.applyTheme(
                cpFragment,
                findViewById(android.R.id.content),
                getWindow(), false, isMultiKeyColor);
    }

    public void applyDefaultTheme() {
        ThemeHelper themeHelper =
                MyApplication.getApplication().getThemeHelper();
        themeHelper.applyDefaultTheme(
                findViewById(android.R.id.content),
                getWindow(), false);
    }

    public void applyThemeForTextView(TextView editText, boolean isAdditional) {
        // The text color is left alone for the default theme, or when the theme has no edit-text
        // skin.
        if (getThemeHelper().isDefaultTheme())
            return;

        FontSkin fontSkin = getThemeHelper().getCurrentTheme().getEditTextSkin();
        if (fontSkin == null)
            return;

        int newColor;
        if (isAdditional) {
            // An empty skin color string falls back to the skin's default color resource;
            // otherwise the string is parsed, for example "#FF0000", and Color.parseColor throws
            // on a malformed value.
            newColor = !fontSkin.toAdditionalColor().isEmpty()?
                    Color.parseColor(fontSkin.getAdditionalColor()):
                    ContextCompat.getColor(this, fontSkin.getDefaultAdditionalColor());
        }
        else {
            newColor = !fontSkin.toColor().isEmpty()?
                    Color.parseColor(fontSkin.getColor()):
                    ContextCompat.getColor(this, fontSkin.getDefaultColor());
        }

        editText.setTextColor(newColor);
    }

    protected void downloadTheme(String name, String interactionURL) {
        if (name == null || interactionURL == null)
            return;
        // For example, base "base" and name "dark" give "base/skin/dark"; a null for either does
        // nothing.
        getThemeHelper().downloadTheme(interactionURL + "/" + "skin" + "/" + name, name);
    }

    @Override
    public void onLoadSuccess(final AppTheme appTheme, boolean isNew) {
        LogSystem.e(getLogTag(), "Theme::onLoadSuccess:: " + appTheme.getFilename());

        // Only a newly loaded theme is applied; an already known one is just logged.
        if (!isNew)
            return;

        final ViewGroup vg = findViewById(android.R.id.content);
        // After a 250 ms wait on the content view's queue, which runs on the UI thread, the loaded
        // file becomes the current theme and is applied.
        vg.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication.getApplication().getThemeHelper().setCurrentThemeId(appTheme.getFilename());
                MyApplication.getApplication().getThemeHelper().applyTheme(
                        FragmentSystem.getCurrentFragment(), vg,
                        getWindow(), true, true);
            }
        }, 250);
    }

    @Override
    public void removeThemeSuccess(final AppTheme appTheme) {
        LogSystem.e(getLogTag(), "Theme::removeThemeSuccess");
        final ViewGroup vg = findViewById(android.R.id.content);
        vg.post(new Runnable() {
            @Override
            public void run() {
                // A null theme means the default theme is applied; otherwise the returned theme
                // becomes current and is applied.
                if (appTheme == null)
                        MyApplication.getApplication().getThemeHelper().applyDefaultTheme(vg,
                                getWindow(), false);
                else {
                    MyApplication.getApplication().getThemeHelper().setCurrentThemeId(appTheme.getFilename());
                    MyApplication.getApplication().getThemeHelper().applyTheme(
                            FragmentSystem.getCurrentFragment(), vg,
                            getWindow(), false, true);
                }
            }
        });
    }

    /**
     * Implement in your Activity to react to the activity being paused.
     * Called from {@link #onPause}.
     */
    protected abstract void pause();

    /**
     * Implement in your Activity to handle the results of lifecycle calls
     * such as {@link #onResume}. The implementation will be called
     * during the synchronous handling of the activity lifecycle state.
     * onResume() {
     * ...
     * updateUI();
     * ...
     * }
     */
    protected abstract void updateUI();
}
