// Stand-in for the outside SDK: opens the back camera (android.hardware.Camera), shows its preview
// on the scanner's surface and hands single preview frames to PCQRScannerActivity.
package com.altatro.paycontrol.sdk.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Process;
import android.view.SurfaceHolder;

import com.altatro.paycontrol.sdk.PCQRScannerActivity;

import java.io.IOException;

public class CameraManager {
    private SurfaceHolder holder;
    private Camera camera;
    private boolean previewing;

    /** The camera itself needs no context; the argument keeps the scanner's call as it is. */
    public CameraManager(Context context) {
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Remembers holder for openDriver(); true when the camera may be used (never asks for it). */
    public boolean checkPermission(SurfaceHolder holder, Activity activity, boolean isOldCamera) {
        this.holder = holder;
        return isOldCamera || activity.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) throw new IOException("No surface for the camera preview");
        this.holder = holder;
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) throw new IOException("No back camera");
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
    }

    public void openDriver() throws IOException {
        openDriver(holder);
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /** Delivers the next preview frame once to activity.onPreviewFrame; does nothing when closed. */
    public synchronized void requestPreviewFrame(final PCQRScannerActivity activity) {
        if (camera == null || !previewing) return;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            final Point resolution = new Point(size.width, size.height);
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    activity.onPreviewFrame(data, resolution);
                }
            });
        } catch (RuntimeException ignored) {
            // the camera was released meanwhile
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }
}
