/*
 * Reads the package's signing certificates, hashes the first one with SHA-256 and returns the
 * digest as uppercase hex pairs joined by colons.
 */
package protector.core.runtime.integrity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** The app's signing identity: the SHA-256 of its first signing certificate, as keytool prints it. */
public final class AppIdentity {

    private AppIdentity() {
    }

    public static String get(Context context) throws Exception {
        Signature[] signatures = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        StringBuilder text = new StringBuilder();
        // Only the first certificate counts, so an app with several signers is identified by that
        // one alone.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) {
            // A colon goes before every pair except the first, so the 32-byte digest becomes 95
            // characters, starting like 03:90 for the bytes 0x03, 0x90.
            text.append(text.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        return text.toString();
    }
}
