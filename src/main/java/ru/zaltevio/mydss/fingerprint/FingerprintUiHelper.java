/*
 * Tells whether fingerprint unlock can be offered: a sensor is present, a finger is enrolled and
 * the lock screen is secure.
 */
package ru.zaltevio.mydss.fingerprint;

import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;

public class FingerprintUiHelper {

    /**
     * Both managers are null below API 23, which gives false.
     */
    public static boolean isFingerprintAuthAvailable(FingerprintManager fingerprintManager, KeyguardManager keyguardManager) {
        // Null checks come first so no method is called on a missing manager.
        return fingerprintManager != null && keyguardManager != null
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints()
                && keyguardManager.isKeyguardSecure();
    }
}
