package ru.zaltevio.mydss.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for the listener's runtime permissions with request code 100. The activity forwards the
 * answer to onPermissionResult.
 */
public class PermissionSystem {
    public static final int REQUEST_CODE = 100;

    private PermissionListener listener;

    public void requestPermission(Activity activity, PermissionListener listener) {
        this.listener = listener;
        List<String> needed = new ArrayList<>();
        for (String permission : listener.getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                needed.add(permission);
        }
        if (needed.isEmpty())
            listener.startFunction(false);
        else
            ActivityCompat.requestPermissions(activity, needed.toArray(new String[needed.size()]), REQUEST_CODE);
    }

    /**
     * An empty answer means the request was interrupted and counts as denied.
     */
    public void onPermissionResult(Activity activity, String[] permissions, int[] grantResults) {
        if (listener == null)
            return;
        Map<String, Integer> perms = new HashMap<>();
        boolean granted = grantResults.length > 0;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }
        if (granted)
            listener.startFunction(true);
        else
            listener.permissionDenied(perms);
    }

    public interface PermissionListener {
        /**
         * @param isPermResult true after a request answered with all granted, false when nothing
         *                     had to be asked
         */
        void startFunction(boolean isPermResult);

        void permissionDenied(Map<String, Integer> perms);

        String[] getPermissions();
    }
}
