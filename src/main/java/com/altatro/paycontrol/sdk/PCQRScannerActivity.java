/*
 * Runs a full-screen portrait QR scanner that decodes either live camera preview frames or an
 * image picked from the gallery, using ZXing. onCreate builds the whole UI in code through
 * ScannerView and puts a SurfaceView in its overlay. onResume and surfaceCreated then open the
 * camera through CameraManager once the surface exists and camera permission is held, and ask for
 * permission through dialogs otherwise. Each frame is decoded on a Recognizer thread, and the
 * isProcessQR flag keeps camera frames from starting a second decode while one is in flight.
 * Decoded text goes to ScanResultDispatcher, whose callback either finishes with the text as the
 * result or shows an error and requests the next frame.
 */
package com.altatro.paycontrol.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.altatro.paycontrol.sdk.camera.CameraManager;
import com.altatro.paycontrol.sdk.camera.PlanarYUVLuminanceSource;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The activity also implements the surface callbacks itself, so the camera can only be opened once
 * the SurfaceView's holder reports a surface; until then onResume just registers this as the
 * callback.
 */
public class PCQRScannerActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = PCQRScannerActivity.class.getSimpleName();
    /**
     * Intent extra keys. QR_TITLE and QR_TEXT are read in onCreate for the toolbar title and the
     * hint under the preview. QR_SCAN_RESULT and QR_SCAN_KEY are written by finishActivity into
     * the result intent.
     */
    protected final static String QR_TITLE = "qr_title";
    protected final static String QR_TEXT = "qr_text";
    protected final static String QR_SCAN_RESULT = "qr_scan_result";
    protected final static String QR_SCAN_KEY = "qr_scan_key";
    /**
     * Request codes that let onRequestPermissionsResult and onActivityResult tell this activity's
     * own camera-permission and gallery-pick results apart from any others.
     */
    protected final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 15002;
    protected final static int REQUEST_CODE_IMAGE_PICK = 15003;
    /**
     * Extra holding newline-separated KEY=value overrides for the message table;
     * parseLocalizationMsgs reads it.
     */
    protected final static String QR_LOCALIZATION_MSG = "localizationMsgs";
    /**
     * Set while a decode is running or its result is being handled, so camera frames that arrive
     * meanwhile are dropped. Each failure path in Recognizer clears it before requesting the next
     * frame; a successful scan leaves it set.
     */
    private boolean isProcessQR;
    private SurfaceView surfaceView;
    private TextView txt_scan_info;
    /**
     * Written by the Recognizer thread and read back in the Runnable that thread posts to the UI
     * thread.
     */
    private Result rawResult;
    private String qrText;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
     * once instead of waiting for the callback.
     */
    private boolean hasSurface;
    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * Message 0 is posted 500 ms after a rejected code; it puts the hint text back and hides the
     * error icon. Exceptions raised while doing so are ignored.
     */
    private Handler activity_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                DebugLog.debug(TAG, "== handleMessage");
                txt_scan_info.setText(qrText);
                errorView.setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
        }
    };
    private boolean isAskingPermission;
    private View errorView;
    private ProgressBar progressBar;
    private CameraManager cameraManager;
    /**
     * Static reference to the instance on screen. onCreate sets it; cancel, finishActivity and
     * closeQRScanner clear it, and openFilePicker starts the picker through it.
     */
    private static Activity activity;
    /**
     * Cached default display; onCreate resets it and getSizes fills it lazily.
     */
    private static Display display;
    private ScannerView scannerView;
    /**
     * Filled lazily by getLocalizationMsgs; index i holds the text for the LocalizationMsgEnum
     * constant whose ordinal is i.
     */
    private String[] localizationMsgs = null;
    /**
     * Ordinals index the message arrays in getLocalizationMsgs, so the order of constants must
     * match the order of strings there. The constant names are the keys accepted in the
     * QR_LOCALIZATION_MSG extra.
     */
    public enum LocalizationMsgEnum {
        MSG_OK,
        MSG_CANCEL,
        MSG_CLOSE,
        MSG_PERMISSION_NOT_GRANTED,
        MSG_REQUEST_CAMERA_PERMISSION,
        MSG_QR_CODE_NOT_VALID,
        MSG_FILE_NOT_FOUND,
        MSG_BITMAP_NOT_VALID
    }

    /**
     * True below API 23, where Android has no runtime permission requests; the flag is handed to
     * CameraManager.checkPermission.
     */
    private boolean isOldCamera() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Counts as a tablet only at exactly density 1 with the shorter side at least 600 px, or
     * density 2 with the shorter side at least 1600 px. A 1200x1920 screen at density 2 gives 1200
     * < 1600, so it returns false. Other densities always return false.
     */
    protected boolean isTablet() {
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if ((dm.density == 1 && Math.min(dm.widthPixels, dm.heightPixels) >= 600)
                || (dm.density == 2 && Math.min(dm.widthPixels, dm.heightPixels) >= 1600)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the raw display size as {width, height} in the current orientation. It uses
     * Display.getSize from API 13 on and the older getWidth/getHeight before that.
     */
    protected int[] getSizes() {
        int[] sizes = new int[2];

        if (display == null) display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point screen_size = new Point();
            display.getSize(screen_size);
            sizes[0] = screen_size.x;
            sizes[1] = screen_size.y;
        } else {
            sizes[0] = display.getWidth();
            sizes[1] = display.getHeight();
        }
        return sizes;
    }

    protected boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In landscape the indices are swapped, so the pair always describes the portrait shape. On a
     * 1920x1080 landscape display getWidth returns 1080 and getHeight returns 1920.
     */
    public int getWidth() {
        return getSizes()[isLandscape() ? 1 : 0];
    }

    public int getHeight() {
        return getSizes()[!isLandscape() ? 1 : 0];
    }

    /**
     * Lets other code close the open scanner without holding a reference to it. It returns true
     * only if an instance was registered, and it skips finish when that instance is already
     * finishing.
     */
    protected static boolean closeQRScanner() {
        if (activity != null) {
            if (!activity.isFinishing()) activity.finish();
            activity = null;
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first so closeQRScanner and openFilePicker can reach this instance.
        activity = this;
        isAskingPermission = false;
        // Drops any display cached by an earlier instance; getSizes fetches it again.
        display = null;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        scannerView = new ScannerView(this);
        setContentView(scannerView);
        // A missing extras bundle leaves the title and hint empty and the override string null. A
        // bundle without a key yields null from getString.
        String qr_title = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_TITLE) : "";
        qrText = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_TEXT) : "";
        String localizationMsg = getIntent().getExtras() != null ? getIntent().getExtras().getString(QR_LOCALIZATION_MSG) : null;

        // Parsed before any message is shown, so overrides reach every later hint and dialog.
        parseLocalizationMsgs(localizationMsg);
        txt_scan_info = scannerView.getScanInfoText();
        txt_scan_info.setText(qrText);
        scannerView.getTitleText().setText(qr_title);
        errorView = scannerView.getErrorView();
        progressBar = scannerView.getProgressBar();
        scannerView.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        scannerView.getOpenFileButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });
        // The camera surface goes into the overlay, which is ScannerView's first child. The hint,
        // error icon, progress bar and toolbar, added after it, are therefore drawn on top.
        FrameLayout overlay = scannerView.getOverlayLayout();
        surfaceView = new SurfaceView(this);
        FrameLayout.LayoutParams svlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(svlp);
        overlay.addView(surfaceView);
        // The camera is not opened here; that waits for surfaceCreated or, if the surface already
        // exists, for onResume.
        hasSurface = false;
        DebugLog.debug(TAG, "== onCreate");
    }

    /**
     * Clears the static reference before finishing, so a later closeQRScanner returns false
     * instead of finishing an instance that is already closing.
     */
    protected void cancel() {
        setResult(RESULT_CANCELED);
        activity = null;
        finish();
    }

    /**
     * Opens the system image picker for a single image; the answer returns to onActivityResult
     * under REQUEST_CODE_IMAGE_PICK. EXTRA_ALLOW_MULTIPLE is only set from API 18, the level that
     * defines it.
     */
    private void openFilePicker() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        activity.startActivityForResult(photoPickerIntent, REQUEST_CODE_IMAGE_PICK);
    }

    /**
     * A pick counts as empty when there is no intent, or when the intent carries neither a data
     * URI nor clip data.
     */
    private boolean isPickEmpty(Intent data) {
        return data == null || (data.getData() == null && data.getClipData() == null);
    }

    /**
     * Only a successful gallery pick is handled. The image is opened through the content resolver,
     * decoded to a bitmap, copied to an ARGB int array and handed to the RGB decode path. A
     * missing URI, an undecodable file or any exception shows a message in the hint line.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_IMAGE_PICK) {
                if (!isPickEmpty(data)) {
                    Uri url = onPictureReturnedFromGallery(data);
                    if (url == null) {
                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_FILE_NOT_FOUND));
                        return;
                    }
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(url);
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        if (inputStream != null) inputStream.close();
                        if (bmp != null) {
                            int startWidth = bmp.getWidth();
                            int startHeight = bmp.getHeight();
                            int[] pixels = new int[startWidth * startHeight];
                            DebugLog.info("QR", "size = " + pixels.length);
                            // The spinner appears only above one million pixels, because the test
                            // is strict: 1200x900 = 1,080,000 shows it, while 1000x1000 does not.
                            // The Recognizer hides it again.
                            if (pixels.length > 1000000) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            // Copies the pixels row by row with the width as stride, so the bitmap
                            // can be recycled right after; from then on only the array feeds the
                            // decoder.
                            bmp.getPixels(pixels, 0, startWidth, 0, 0, startWidth, startHeight);
                            bmp.recycle();
                            onPreviewFrame(pixels, new Point(startWidth, startHeight));
                        } else {
                            txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_BITMAP_NOT_VALID));
                    }
                }
            }
        }
    }

    /**
     * Prefers the first clip data item and falls back to the plain data URI. Any exception is
     * printed and gives null, which the caller reports as file not found.
     */
    private Uri onPictureReturnedFromGallery(@Nullable Intent data) {
        Uri uri = null;
        try {
            ClipData clipData = data.getClipData();
            if (clipData == null) {
                uri = data.getData();
            } else if (clipData.getItemCount() > 0) {
                uri = clipData.getItemAt(0).getUri();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uri;
    }

    /**
     * Routes to cancel, as the back key and onCancel do.
     */
    protected void onBackClick(View v) {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    protected void onCancel(View view) {
        cancel();
    }

    /**
     * A new CameraManager is built on every resume, because onPause closes the previous one's
     * driver. If the surface survived the pause, the camera opens at once; otherwise this
     * registers for surfaceCreated.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
        DebugLog.debug(TAG, "== onResume");
    }

    /**
     * Stops the preview and releases the camera before the activity leaves the foreground. The
     * callback is removed only when no surface ever arrived; with a live surface, hasSurface stays
     * true and the next onResume opens the camera directly.
     */
    @Override
    protected void onPause() {
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
        super.onPause();
        DebugLog.debug(TAG, "== onPause");
    }

    /**
     * Skips the post when the hint's shown state already matches. isShown also turns false when an
     * ancestor is hidden, so the check follows the whole view chain. The change is posted to the
     * UI thread because camera and decode callbacks may call this from other threads.
     */
    public void scannerVisible(final boolean visible) {
        if (scannerView.getScanInfoText().isShown() != visible) PCQRScannerActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                scannerView.setScanUiVisible(visible);
            }
        });
    }

    /**
     * Called from onResume or surfaceCreated. It opens the camera driver on the holder, starts the
     * preview and asks for one frame, or shows the permission dialog when checkPermission says no.
     * IO and runtime errors are logged and swallowed, which leaves the camera unopened.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Both onResume and the surface callback can reach this method; a second call only
        // restores the scan UI.
        if (cameraManager.isOpen()) {
            scannerVisible(true);
            DebugLog.debug(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            if (cameraManager.checkPermission(surfaceHolder, this, isOldCamera())) {
                cameraManager.openDriver(surfaceHolder);
                cameraManager.startPreview();
                cameraManager.requestPreviewFrame(this);
            } else {
                showDialogForPermission();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            DebugLog.info(TAG, ioe.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            DebugLog.error(TAG, "Unexpected error initializing camera", e);
        }
    }

    /**
     * Size changes are not acted on; the camera keeps the setup from initCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * hasSurface makes only the first creation open the camera; a repeat call while the surface is
     * alive does nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * Cleared so the next onResume waits for a fresh surfaceCreated instead of using a dead
     * holder.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    /**
     * Entry point for camera frames requested through requestPreviewFrame. A frame is dropped
     * while another decode is running. A null array still starts a Recognizer, which then just
     * requests the next frame.
     */
    public void onPreviewFrame(byte[] bytes, Point point) {
        if (!isProcessQR) {
            isProcessQR = true;
            if (bytes != null)
                scannerVisible(true);
            Recognizer recognizer = new Recognizer(bytes, point);
            recognizer.start();
        }
    }

    /**
     * Gallery entry point. It is not gated by the flag, but it sets the flag so camera frames are
     * ignored while the picked image is decoded.
     */
    public void onPreviewFrame(int[] rgb, Point point) {
        isProcessQR = true;
        Recognizer recognizer = new Recognizer(rgb, point);
        recognizer.start();
    }

    /**
     * Stores the text and key flag in the activity's own launch intent and returns that intent as
     * the RESULT_OK data. Before that it tells the listener of ScanResultDispatcher, but only when
     * both the PayControl instance and the listener exist.
     */
    private void finishActivity(String qr_text, boolean isMPKeyQR) {
        Intent intent = getIntent();
        intent.putExtra(QR_SCAN_RESULT, qr_text);
        intent.putExtra(QR_SCAN_KEY, isMPKeyQR);
        if (PayControl.getInstance() != null && ScanResultDispatcher.getListener() != null) ScanResultDispatcher.getListener().successCodeHasBeenScanned(qr_text, isMPKeyQR);
        setResult(RESULT_OK, intent);
        activity = null;
        finish();
    }

    /**
     * Shows an OK/Cancel explanation with the scan UI hidden. OK requests the camera permission,
     * and the answer arrives in onRequestPermissionsResult, which clears the flag. Cancel shows a
     * not-granted notice whose Close button clears the flag and cancels the scanner.
     */
    public void showDialogForPermission() {
        // isAskingPermission keeps a second explanation dialog from stacking while one is open or a
        // request is pending.
        if (!isAskingPermission) {
            scannerVisible(false);
            isAskingPermission = true;
            showMessageOKCancel(getLocalizationMsg(LocalizationMsgEnum.MSG_REQUEST_CAMERA_PERMISSION), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(PCQRScannerActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isAskingPermission = false;
                            cancel();
                        }
                    });
                }
            });
        }
    }

    /**
     * Handles only this activity's camera request and passes any other code to the superclass.
     * When permission is granted it opens the camera without a holder, starts the preview and asks
     * for a frame, and exceptions there are only printed. When it is denied, a notice is shown
     * whose Close button cancels the scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        DebugLog.debug(TAG, "== onRequestPermissionsResult");
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                isAskingPermission = false;
                // CAMERA is pre-seeded with its current state, so an empty result, as from an
                // interrupted request, opens the camera only if it is granted.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CAMERA, ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA));
                // grantResults runs parallel to permissions, so each reported result overwrites
                // the pre-seeded CAMERA state.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        cameraManager.openDriver();
                        cameraManager.startPreview();
                        cameraManager.requestPreviewFrame(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showMessageDenied(getLocalizationMsg(LocalizationMsgEnum.MSG_PERMISSION_NOT_GRANTED), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancel();
                        }
                    });
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Not cancelable, so the back key cannot dismiss it; it closes only through its single Close
     * button, whose listener decides what follows.
     */
    private void showMessageDenied(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CLOSE), onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Not cancelable either; the user must choose OK or Cancel, and each button runs its own
     * listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(PCQRScannerActivity.this)
                .setMessage(message)
                .setPositiveButton(getLocalizationMsg(LocalizationMsgEnum.MSG_OK), okListener)
                .setNegativeButton(getLocalizationMsg(LocalizationMsgEnum.MSG_CANCEL), cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Decodes one frame off the UI thread. Exactly one of bytes or rgb is set by the constructor
     * that was used, and cameraResolution gives the frame's width and height in pixels. Every UI
     * change is posted back with runOnUiThread.
     */
    public class Recognizer extends Thread {
        public Recognizer(byte[] bytes, Point point) {
            this.bytes = bytes;
            cameraResolution = point;
        }

        public Recognizer(int[] rgb, Point point) {
            this.rgb = rgb;
            cameraResolution = point;
        }

        @Override
        public void run() {
            LuminanceSource luminanceSource = null;
            try {
                // Camera bytes are read as a planar YUV frame cropped to the full frame. Gallery
                // pixels are read as packed ARGB ints.
                if (bytes != null)
                    luminanceSource = new PlanarYUVLuminanceSource(bytes, cameraResolution.x,
                            cameraResolution.y, 0, 0,
                            cameraResolution.x, cameraResolution.y, false);
                else if (rgb != null)
                    luminanceSource = new RGBLuminanceSource(cameraResolution.x, cameraResolution.y, rgb);

                if (luminanceSource != null) {
                    // Restricts ZXing to QR codes, so other barcode formats in the picture are not
                    // reported.
                    Map<DecodeHintType, Object> hints = new HashMap<>();
                    Vector<BarcodeFormat> vector = new Vector<>(1);
                    vector.add(BarcodeFormat.QR_CODE);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, vector);
                    MultiFormatReader multipleReader = new MultiFormatReader();
                    multipleReader.setHints(hints);
                    BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(luminanceSource));
                    // ZXing's decodeWithState throws NotFoundException when no QR code is found. A
                    // frame without a code therefore leaves through the catch block below, which
                    // is the usual retry path.
                    rawResult = multipleReader.decodeWithState(bb);
                    if (rawResult != null) {
                        DebugLog.debug(TAG, "== " + rawResult.getText());
                        PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                final String text = rawResult.getText();
                                // The dispatcher decides whether the text is an accepted code.
                                // Both callbacks change views, which is why they are reached from
                                // the UI-thread Runnable.
                                ScanResultDispatcher.processQR(text, new PCQRScanResultCallback() {
                                    @Override
                                    public void successFromQR(String deviceName, boolean isDeviceNameKey) {
                                        activity_handler.removeMessages(0);
                                        finishActivity(text, isDeviceNameKey);
                                        // Kept true after finishing so late camera frames start no
                                        // new decode.
                                        isProcessQR = true;
                                    }
                                    @Override
                                    public void error(PCError pcError) {
                                        // A rejected code shows the error icon and message for 500
                                        // ms, after which activity_handler restores the hint. Any
                                        // pending restore is removed first so the timer starts
                                        // over. Scanning then resumes with the next frame, and the
                                        // listener is told about the wrong code.
                                        txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                        errorView.setVisibility(View.VISIBLE);
                                        activity_handler.removeMessages(0);
                                        activity_handler.sendEmptyMessageDelayed(0, 500);
                                        isProcessQR = false;
                                        if (cameraManager != null)
                                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                                        if (PayControl.getInstance() != null && ScanResultDispatcher.getListener() != null) ScanResultDispatcher.getListener().wrongCodeHasBeenScanned();
                                    }
                                });
                            }
                        });
                    } else {
                        // No result: frees the flag and asks the camera for another frame. Only a
                        // gallery image gets a visible message, because camera frames are retried
                        // silently.
                        isProcessQR = false;
                        if (cameraManager != null)
                            cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                        if (rgb != null) {
                            PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                } else {
                    // Neither array was given, for example a null camera frame, so the method only
                    // asks for the next frame.
                    isProcessQR = false;
                    if (cameraManager != null)
                        cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                }
            } catch (Exception e) {
                // Same recovery as a failed decode. For a picked image it also shows the
                // invalid-code message and hides the spinner.
                isProcessQR = false;
                if (cameraManager != null)
                    cameraManager.requestPreviewFrame(PCQRScannerActivity.this);
                if (rgb != null) {
                    PCQRScannerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txt_scan_info.setText(getLocalizationMsg(LocalizationMsgEnum.MSG_QR_CODE_NOT_VALID));
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }

        /**
         * Set by the constructors only; exactly one of bytes and rgb is non-null for a given
         * thread.
         */
        private byte[] bytes;
        private Point cameraResolution;
        private int[] rgb;
    }

    /**
     * Builds the scanner screen in code: a black overlay that later holds the camera surface, a
     * centered error icon and spinner, a hint text at the bottom, and a toolbar on top with back,
     * title and open-file controls. Icons are decoded from Base64 strings in IconResources.
     */
    private static class ScannerView extends FrameLayout {

        private android.widget.ImageView errorIcon;
        private android.widget.ProgressBar progressBar;

        private android.widget.FrameLayout overlay;

        protected android.widget.ImageView getBackButton() {
            return backButton;
        }

        private android.widget.ImageView backButton;

        private android.widget.TextView titleText;

        protected android.widget.ImageView getOpenFileButton() {
            return openFileButton;
        }

        private android.widget.ImageView openFileButton;

        protected android.widget.TextView getTitleText() {
            return titleText;
        }

        protected android.widget.TextView getScanInfoText() {
            return scanInfoText;
        }

        protected android.view.View getErrorView() {
            return errorIcon;
        }

        protected android.widget.FrameLayout getOverlayLayout() {
            return overlay;
        }

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        private android.widget.TextView scanInfoText;

        /**
         * Uses INVISIBLE rather than GONE, so the views keep their space and the layout does not
         * shift. bringToFront lifts the hint above the other children of this FrameLayout.
         */
        protected void setScanUiVisible(boolean visible) {
            scanInfoText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            scanInfoText.bringToFront();
            titleText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            openFileButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The context must be a PCQRScannerActivity, because isTablet is called on it. Tablets get
         * larger sizes: a 78 dp toolbar against 56, 56 dp icons against 48, and 24 sp text against
         * 18.
         */
        protected ScannerView(Context context) {
            super(context);
            final int TOOLBAR_HEIGHT = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 78 : 56, context);
            final int TOOLBAR_ITEM_MARGIN = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 16 : 8, context);
            final int TITLE_ITEM_MARGIN = convertDpToPixels(8, context);
            final int ICON_ITEM_MARGIN = convertDpToPixels(4, context);

            final int ICON_ITEM_SIZE = convertDpToPixels(((PCQRScannerActivity) getContext()).isTablet() ? 56 : 48, context);
            final int TEXT_SIZE = ((PCQRScannerActivity) getContext()).isTablet() ? 24 : 18;

                // Added first so it sits at the bottom of the z-order; onCreate places the camera
                // SurfaceView inside it.
                overlay = new android.widget.FrameLayout(context);
                android.widget.FrameLayout.LayoutParams overlayLayoutParams = new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                overlay.setLayoutParams(overlayLayoutParams);
                overlay.setBackgroundColor(Color.BLACK);
                addView(overlay);

                errorIcon  = new android.widget.ImageView(context);
                android.widget.FrameLayout.LayoutParams crossLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                errorIcon .setLayoutParams(crossLayoutParams);
                byte[] decodedString = Base64.decode(IconResources.ERROR_ICON, Base64.DEFAULT);
                errorIcon .setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                addView(errorIcon );
                // Set after addView, but on the same params object, so the centering still applies
                // at the first layout.
                crossLayoutParams.gravity = Gravity.CENTER;
                errorIcon .setVisibility(View.GONE);
                scanInfoText = new TextView(context);
                FrameLayout.LayoutParams scanInfoTextLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                scanInfoTextLayoutParams.setMargins(0, 0, 0, TOOLBAR_ITEM_MARGIN);
                scanInfoTextLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                scanInfoText.setLayoutParams(scanInfoTextLayoutParams);
                scanInfoText.setGravity(Gravity.CENTER);
                scanInfoText.setTextColor(Color.WHITE);
                scanInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
                addView(scanInfoText);
                progressBar = new android.widget.ProgressBar(context);
                android.widget.FrameLayout.LayoutParams progressBarLayoutParams = new android.widget.FrameLayout.LayoutParams(
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
                progressBarLayoutParams.gravity = Gravity.CENTER;
                progressBar.setLayoutParams(progressBarLayoutParams);
                progressBar.setVisibility(View.GONE);
                // Tints the spinner white so it shows against the black overlay.
                progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                addView(progressBar);
                
                // Added last, so the toolbar is drawn above the camera surface and the other
                // overlays at the top edge.
                android.widget.RelativeLayout toolbar = new android.widget.RelativeLayout(context);
                android.widget.RelativeLayout.LayoutParams toolbarLayoutParams = new RelativeLayout.LayoutParams(
                        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                        TOOLBAR_HEIGHT);
                toolbar.setPadding(TOOLBAR_ITEM_MARGIN, 0, TOOLBAR_ITEM_MARGIN, 0);
                toolbar.setLayoutParams(toolbarLayoutParams);
                addView(toolbar);

                backButton = new android.widget.ImageView(context);
                android.widget.RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(
                        ICON_ITEM_SIZE,
                        ICON_ITEM_SIZE);
                backButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                backButton.setPadding(ICON_ITEM_MARGIN, ICON_ITEM_MARGIN, ICON_ITEM_MARGIN, ICON_ITEM_MARGIN);
                // The fixed id lets the title's RIGHT_OF rule place the title next to the back
                // button.
                backButton.setId(BTN_BACK_ID);
                backButton.setLayoutParams(backButtonLayoutParams);
                backButton.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                decodedString = Base64.decode(IconResources.BACK_ICON, Base64.DEFAULT);
                backButton.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                toolbar.addView(backButton);

                titleText = new android.widget.TextView(context);
                android.widget.RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                titleTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, BTN_BACK_ID);
                titleTextLayoutParams.setMargins(TITLE_ITEM_MARGIN, 0, 0, 0);
                titleText.setLayoutParams(titleTextLayoutParams);
                titleText.setTextColor(Color.WHITE);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
                toolbar.addView(titleText);

                openFileButton = new android.widget.ImageView(context);
                android.widget.RelativeLayout.LayoutParams openFileButtonLayoutParams = new RelativeLayout.LayoutParams(
                        ICON_ITEM_SIZE,
                        ICON_ITEM_SIZE);
                openFileButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                openFileButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                openFileButton.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                openFileButton.setPadding(ICON_ITEM_MARGIN, ICON_ITEM_MARGIN, ICON_ITEM_MARGIN, ICON_ITEM_MARGIN);
                openFileButton.setLayoutParams(openFileButtonLayoutParams);
                decodedString = Base64.decode(IconResources.OPEN_FILE_ICON, Base64.DEFAULT);
                openFileButton.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));

                // The open-file button is only attached from API 16. Below that it stays outside
                // the view tree, though setScanUiVisible still sets its visibility.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    toolbar.addView(openFileButton);
                }
        }
    }

    /**
     * Id for the back button; it only needs to be unique inside the toolbar's RelativeLayout.
     */
    protected static final int BTN_BACK_ID = 1;
    
    /**
     * Builds the default table once, choosing the Russian or the English set from
     * LocaleCheck.isRussianLocale. Both sets hold eight strings, one per LocalizationMsgEnum
     * constant, in ordinal order. The same array is then reused and changed in place by
     * setLocalizationMsg.
     */
    private String[] getLocalizationMsgs() {
        if (localizationMsgs != null) return localizationMsgs;
        if (LocaleCheck.isRussianLocale()) {
            localizationMsgs = new String[] {"Хорошо", "Отмена", "Закрыть", "Нет разрешения на использование камеры", "Для корректной работы приложения необходимо дать свое разрешение на использование камеры", "Код не может быть использован", "Файл не найден", "Файл не является изображением"};
        } else {
            localizationMsgs = new String[] {"Ok", "Cancel", "Close", "There is no permission to use camera", "We need permission to use the camera to scan QR-Code. Now we will ask you about it", "This code can not be used", "File not found", "File is not an image"};
        }
        return localizationMsgs;
    }

    /**
     * Looks up by ordinal and returns an empty string for a null constant or one past the table's
     * end.
     */
    private String getLocalizationMsg(LocalizationMsgEnum msg) {
        return msg != null && msg.ordinal() < getLocalizationMsgs().length ? getLocalizationMsgs()[msg.ordinal()] : "";
    }

    /**
     * Accepts an override only if it is shorter than four times the text it replaces. For MSG_OK
     * with "Ok" (2 chars) the limit is under 8, so "Accept" (6) is taken and "Confirm now" (11) is
     * not. Later overrides are measured against the replaced text.
     */
    private void setLocalizationMsg(LocalizationMsgEnum msg, String newMsg) {
        if (msg != null && msg.ordinal() < getLocalizationMsgs().length && newMsg.length() < getLocalizationMsg(msg).length()*4) {
            getLocalizationMsgs()[msg.ordinal()] = newMsg;
        }
    }

    /**
     * Expects lines such as "MSG_CLOSE=Done\nMSG_CANCEL=Back". Each line must split on '=' into
     * exactly two parts, with a key that is an exact LocalizationMsgEnum name. Lines that fail
     * either rule are skipped silently.
     */
    private void parseLocalizationMsgs(String msgs) {
        if (msgs != null && !msgs.isEmpty()) {
            String[] msgslist = msgs.split("\n");
            if (msgslist != null && msgslist.length>0) {
                for (String str : msgslist) {
                    // A value containing '=' yields more than two parts, and "MSG_OK=" yields one
                    // because split drops trailing empty strings; both lines are ignored.
                    String[] keyval = str.split("=");
                    if (keyval != null && keyval.length==2) {
                        String key = keyval[0];
                        String value = keyval[1];
                        try {
                            // valueOf throws IllegalArgumentException for an unknown key, and the
                            // empty catch skips that line.
                            LocalizationMsgEnum msg = LocalizationMsgEnum.valueOf(key);
                            setLocalizationMsg(msg, value);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Scales by densityDpi / 160 and rounds: at 480 dpi, 56 dp becomes 56 * 3 = 168 px, and 4 dp
     * at 240 dpi becomes 6 px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources r = context.getResources();
        float px = dp * (r.getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
}
