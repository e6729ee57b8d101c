/*
 * Reads an encoded JSON config and runs a set of app and device integrity checks while the object
 * is being constructed. Each failed check raises a system notification, and an optional message
 * can be shown once. Every config key, message text, file path and class name comes from lookup,
 * which turns a numeric key into a string by XOR-ing a stored byte array. The constructor stores
 * the context in appContext, which every instance method then uses, and calls the check methods in
 * a fixed order; most checks report through showNotification. showMessage and onClick share
 * prefKey and message so that a message, once shown or acknowledged, is remembered in the default
 * shared preferences and not shown again.
 */
package protector.core.runtime.integrity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Base64;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrityChecker implements DialogInterface.OnClickListener {

    /**
     * Set first in the constructor and used by every instance method for package info,
     * preferences, system services and UI, so those methods throw if it is null.
     */
    public Context appContext;
    /**
     * Preference key of the message last passed to showMessage. onClick writes true under whatever
     * key is here, so showMessage must set it before onClick runs.
     */
    public String prefKey;
    /**
     * Raw text of the last message passed to showMessage, parsed as HTML when shown.
     * showUpdateNotification reads it from here rather than taking it as a parameter.
     */
    public String message;


    /**
     * Decodes config with ProtectionUtils.decode(config, Base64.NO_WRAP), parses it as JSON and
     * runs each enabled check in the fixed order below. Every flag and value is read with a
     * throwing getter, so a missing or mistyped key ends the constructor at the single catch. That
     * check and every later one are then skipped, and the constructor itself never throws.
     */
    public IntegrityChecker(Context context, String config) {
        try {
            appContext = context;
            // Fetched once, before any check, for the version comparison further down. If it
            // throws, the catch below skips every check.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // A config that fails to decode or to parse as a JSON object throws here, so no check
            // runs at all.
            JSONObject json = new JSONObject(ProtectionUtils.decode(config, Base64.NO_WRAP));

            // Replaces the process-wide default handler for uncaught exceptions in every thread,
            // not only for this class, and it stays installed after the constructor returns.
            if(json.getBoolean(lookup(365))) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
            }

            // This one title is used for every notification raised by the constructor's own
            // checks; the identifier checks pass their own titles instead.
            String title = json.getString(lookup(396));

            boolean apkCheck = json.getBoolean(lookup(407));
            if(apkCheck) {
                CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
                // The label and the package name are tested together, and a mismatch in either
                // raises one notification.
                if (!appName.equals(json.getString(lookup(441)))  || !context.getPackageName().equals(json.getString(lookup(460)))) {
                    showNotification(title, lookup(473));
                }

                // versionName and versionCode are tested together. A null versionName throws here,
                // and the outer catch then skips every later check.
                if (!packageInfo.versionName.equals(json.getString(lookup(494))) || packageInfo.versionCode != json.getInt(lookup(512))) {
                    showNotification(title, lookup(524));
                }
            }

            boolean signatureCheck = json.getBoolean(lookup(539));
            if(signatureCheck) {
                // The config string is the receiver of equals, so a null from AppIdentity.get
                // counts as a mismatch and raises a notification instead of throwing.
                if(!json.getString(lookup(550)).equals(AppIdentity.get(context)))
                    showNotification(title, lookup(571));
            }

            boolean rootCheck = json.getBoolean(lookup(584));
            if(rootCheck) {
                // isRooted calls isEmulator itself, so emulator detection shapes this result even
                // when emulatorCheck is off.
                if(isRooted())
                    showNotification(title, lookup(602));
            }

            boolean debugCheck = json.getBoolean(lookup(615));
            if(debugCheck) {
                if(RuntimeCheck.isDetected())
                    showNotification(title, lookup(635));
            }

            boolean suCheck = json.getBoolean(lookup(648));
            if(suCheck) {
                if(hasSuFiles())
                    showNotification(title, lookup(666));
            }

            boolean installCheck = json.getBoolean(lookup(679));
            if(installCheck) {
                // Negated: hasStoreInstaller returns false for a null installer and on any
                // exception, so both cases fail this check.
                if(!hasStoreInstaller())
                    showNotification(title, lookup(698));
            }

            boolean emulatorCheck = json.getBoolean(lookup(711));
            if(emulatorCheck) {
                // isEmulator is static and also runs inside isRooted, so with both checks enabled
                // the Build fields are tested twice.
                if(isEmulator())
                    showNotification(title, lookup(729));
            }

            boolean identifierMismatchCheck = json.getBoolean(lookup(742));
            if(identifierMismatchCheck) {
                // The two config strings are the identifier kind and the expected value. The
                // method raises notifications with its own titles and catches its own exceptions,
                // so a failure inside it does not skip the later checks.
                checkDeviceIdentifierMismatch(json.getString(lookup(754)),json.getString(lookup(762)));
            }

            boolean identifierMatchCheck = json.getBoolean(lookup(776));
            if(identifierMatchCheck) {
                // This variant notifies when a device value equals the configured one, the
                // opposite of the call above, and both can be enabled together.
                checkDeviceIdentifierMatch(json.getString(lookup(788)),json.getString(lookup(796)));
            }

            boolean vpnCheck = json.getBoolean(lookup(810));
            if(vpnCheck) {
                if(hasVirtualInterface())
                    showNotification(title, lookup(828));
            }

            boolean packageCheck = json.getBoolean(lookup(842));
            if(packageCheck) {
                // getJSONArray throws if the key holds anything other than an array, which ends
                // the constructor at this point.
                JSONArray names = json.getJSONArray(lookup(858));
                for (int i = 0; i < names.length(); i++) {
                    // The loop stops at the first installed name, so at most one notification
                    // comes from the list even if several names match; an empty array raises none.
                    if (isPackageInstalled(names.getString(i))) {
                        showNotification(title, lookup(913) + names.getString(i));
                        break;
                    }
                }
            }

            boolean messageCheck = json.getBoolean(lookup(942));
            if(messageCheck) {
                // Runs after every notification check. The type picks a dialog, a toast or a
                // notification inside showMessage, and a type matching none of them shows nothing.
                showMessage(json.getString(lookup(954)), json.getString(lookup(962)));
            }

        } catch (Throwable e) {
            // Execution stops at the step that threw: notifications already posted stay, and every
            // remaining check is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Returns the string stored under key i, or null for any key not listed. The key is also the
     * XOR mask, but the compound ^= on a byte keeps only the low eight bits of i. For example, 365
     * is 0x16D, so each byte is XOR-ed with 0x6D. The switch builds a fresh array on every call,
     * so the XOR never runs twice on the same bytes. The method is static, so it works without an
     * instance.
     */
    public static String lookup(int i) {
        try {
            byte[] b;
            switch(i) {
                case 365 : b = new byte[] { 46, 31, 12, 30, 5, 46, 12, 25, 14, 5, 8, 31 }; break;
                case 396 : b = new byte[] { -40, -27, -8, -32, -23, -62, -29, -8, -27, -22, -27, -17, -19, -8, -27, -29, -30 }; break;
                case 407 : b = new byte[] { -42, -7, -29, -2, -38, -8, -13 }; break;
                case 441 : b = new byte[] { -9, -40, -44, -36 }; break;
                case 460 : b = new byte[] { -100, -83, -81, -89, -83, -85, -87 }; break;
                case 473 : b = new byte[] { -99, -68, -83, -68, -70, -83, -68, -67, -7, -104, -119, -110, -7, -108, -74, -67, -80, -65, -80, -68, -67, -7, -99, -72, -83, -72, -8 }; break;
                case 494 : b = new byte[] { -72, -96, -113, -125, -117 }; break;
                case 512 : b = new byte[] { 86, 67, 111, 100, 101 }; break;
                case 524 : b = new byte[] { 72, 105, 120, 105, 111, 120, 105, 104, 44, 77, 92, 71, 44, 65, 99, 104, 101, 106, 101, 105, 104, 44, 72, 109, 120, 109, 45 }; break;
                case 539 : b = new byte[] { 72, 114, 124, 117, 88, 115, 126, 120, 112, 126, 105 }; break;
                case 550 : b = new byte[] { 117, 79, 65, 72, 71, 82, 83, 84, 67 }; break;
                case 571 : b = new byte[] { 127, 94, 79, 94, 88, 79, 94, 95, 27, 122, 107, 112, 27, 72, 82, 92, 85, 90, 79, 78, 73, 94, 27, 95, 84, 94, 72, 27, 85, 84, 79, 27, 86, 90, 79, 88, 83, 26 }; break;
                case 584 : b = new byte[] { 26, 39, 39, 60, 11, 32, 45, 43, 35, 45, 58 }; break;
                case 602 : b = new byte[] { 30, 63, 46, 63, 57, 46, 63, 62, 122, 8, 21, 21, 14, 123 }; break;
                case 615 : b = new byte[] { 63, 23, 8, 20, 2, 3, 36, 15, 2, 4, 12, 2, 21 }; break;
                case 635 : b = new byte[] { 63, 30, 15, 30, 24, 15, 30, 31, 91, 35, 11, 20, 8, 30, 31, 90 }; break;
                case 648 : b = new byte[] { -59, -23, -17, -31, -5, -29, -53, -32, -19, -21, -29, -19, -6 }; break;
                case 666 : b = new byte[] { -34, -1, -18, -1, -7, -18, -1, -2, -70, -41, -5, -3, -13, -23, -15, -69 }; break;
                case 679 : b = new byte[] { -18, -55, -44, -45, -58, -53, -53, -62, -43, -28, -49, -62, -60, -52, -62, -43 }; break;
                case 698 : b = new byte[] { -22, -42, -33, -37, -55, -33, -102, -45, -44, -55, -50, -37, -42, -42, -102, -37, -54, -47, -102, -43, -44, -102, -3, -43, -43, -35, -42, -33, -102, -22, -42, -37, -61, -101 }; break;
                case 711 : b = new byte[] { -126, -86, -78, -124, -81, -94, -92, -84, -94, -75 }; break;
                case 729 : b = new byte[] { -99, -68, -83, -68, -70, -83, -68, -67, -7, -104, -119, -110, -7, -117, -84, -73, -73, -80, -73, -66, -7, -80, -73, -7, -68, -76, -84, -75, -72, -83, -74, -85, -8 }; break;
                case 742 : b = new byte[] { -126, -125, -112, -113, -123, -125, -92, -113, -120, -126, -113, -120, -127, -92, -119, -119, -118, -125, -121, -120 }; break;
                case 754 : b = new byte[] { -106, -105, -124, -101, -111, -105, -80, -101, -100, -106, -101, -100, -107, -69, -100, -122 }; break;
                case 762 : b = new byte[] { -98, -97, -116, -109, -103, -97, -72, -109, -108, -98, -109, -108, -99, -87, -114, -120, -109, -108, -99 }; break;
                case 776 : b = new byte[] { 108, 109, 126, 97, 107, 109, 68, 103, 107, 99, 74, 103, 103, 100, 109, 105, 102 }; break;
                case 788 : b = new byte[] { 112, 113, 98, 125, 119, 113, 88, 123, 119, 127, 93, 122, 96 }; break;
                case 796 : b = new byte[] { 120, 121, 106, 117, 127, 121, 80, 115, 127, 119, 79, 104, 110, 117, 114, 123 }; break;
                case 810 : b = new byte[] { 73, 66, 79, 73, 65, 124, 122, 100, 104, 69, 69, 70, 79, 75, 68 }; break;
                case 828 : b = new byte[] { 120, 89, 72, 89, 95, 72, 89, 88, 28, 106, 108, 114, 29 }; break;
                case 842 : b = new byte[] { 2, 37, 37, 33, 9, 34, 47, 41, 33, 47, 56 }; break;
                case 858 : b = new byte[] { 18, 53, 53, 49, 41 }; break;
                case 913 : b = new byte[] { -43, -12, -27, -12, -14, -27, -12, -11, -79, -63, -8, -29, -16, -27, -12, -79, -48, -31, -31, -85, -101, -79 }; break;
                case 942 : b = new byte[] { -7, -53, -62, -51, -63, -61, -53 }; break;
                case 954 : b = new byte[] { -19, -33, -42, -39, -43, -41, -33, -9, -43, -34, -33 }; break;
                case 962 : b = new byte[] { -107, -89, -82, -95, -83, -81, -89, -113, -79, -91 }; break;
                case 1014 : b = new byte[] {  }; break;
                case 1068 : b = new byte[] { 88, 89, 66 }; break;
                case 1078 : b = new byte[] { 70, 70, 70 }; break;
                case 1088 : b = new byte[] { 48, 48, 52, 48 }; break;
                case 1169 : b = new byte[] { -43, -12, -25, -8, -14, -12, -35, -2, -14, -6, -34, -3, -11 }; break;
                case 1196 : b = new byte[] { -19, -36, -57, -4, -34, -61, -40, -55, -49, -40, -61, -34, -116, -1, -55, -49, -39, -34, -59, -40, -43 }; break;
                case 1199 : b = new byte[] { -21, -54, -39, -58, -52, -54, -113, -29, -64, -52, -60, -114 }; break;
                case 1208 : b = new byte[] { -51, -42, -45, -42, -41, -49, -42 }; break;
                case 1237 : b = new byte[] { -76, -69, -79, -89, -70, -68, -79, -118, -68, -79 }; break;
                case 1246 : b = new byte[] { -97, -82, -75, -114, -84, -79, -86, -69, -67, -86, -79, -84, -2, -115, -69, -67, -85, -84, -73, -86, -89 }; break;
                case 1249 : b = new byte[] { -91, -124, -105, -120, -126, -124, -63, -83, -114, -126, -118, -64 }; break;
                case 1262 : b = new byte[] { -86, -117, -104, -121, -115, -117, -94, -127, -115, -123, -96, -117, -103 }; break;
                case 1311 : b = new byte[] { 94, 111, 116, 79, 109, 112, 107, 122, 124, 107, 112, 109, 63, 76, 122, 124, 106, 109, 118, 107, 102 }; break;
                case 1314 : b = new byte[] { 102, 71, 84, 75, 65, 71, 2, 110, 77, 65, 73, 3 }; break;
                case 1342 : b = new byte[] { 127, 78, 85, 110, 76, 81, 74, 91, 93, 74, 81, 76, 30, 109, 91, 93, 75, 76, 87, 74, 71 }; break;
                case 1345 : b = new byte[] { 5, 36, 55, 40, 34, 36, 97, 13, 46, 34, 42, 96 }; break;
                case 1356 : b = new byte[] { 57, 34, 39, 34, 35, 59, 34 }; break;
                case 1419 : b = new byte[] { -54, -5, -32, -37, -7, -28, -1, -18, -24, -1, -28, -7, -85, -40, -18, -24, -2, -7, -30, -1, -14 }; break;
                case 1422 : b = new byte[] { -54, -21, -8, -25, -19, -21, -82, -62, -31, -19, -27, -81 }; break;
                case 1491 : b = new byte[] { -110, -93, -72, -125, -95, -68, -89, -74, -80, -89, -68, -95, -13, -128, -74, -80, -90, -95, -70, -89, -86 }; break;
                case 1494 : b = new byte[] { -110, -77, -96, -65, -75, -77, -10, -102, -71, -75, -67, -9 }; break;
                case 1538 : b = new byte[] { 67, 114, 105, 82, 112, 109, 118, 103, 97, 118, 109, 112, 34, 81, 103, 97, 119, 112, 107, 118, 123 }; break;
                case 1541 : b = new byte[] { 65, 96, 115, 108, 102, 96, 37, 73, 106, 102, 110, 36 }; break;
                case 1613 : b = new byte[] { 9, 40, 59, 36, 46, 40, 15, 36, 35, 41, 36, 35, 42, 2, 33, 41 }; break;
                case 1640 : b = new byte[] { 41, 24, 3, 56, 26, 7, 28, 13, 11, 28, 7, 26, 72, 59, 13, 11, 29, 26, 1, 28, 17 }; break;
                case 1643 : b = new byte[] { 47, 14, 29, 2, 8, 14, 75, 41, 2, 5, 15, 2, 5, 12, 75, 39, 4, 8, 0, 74 }; break;
                case 1652 : b = new byte[] { 1, 26, 31, 26, 27, 3, 26 }; break;
                case 1686 : b = new byte[] { -9, -8, -14, -28, -7, -1, -14, -55, -1, -14 }; break;
                case 1695 : b = new byte[] { -34, -17, -12, -49, -19, -16, -21, -6, -4, -21, -16, -19, -65, -52, -6, -4, -22, -19, -10, -21, -26 }; break;
                case 1698 : b = new byte[] { -26, -57, -44, -53, -63, -57, -126, -32, -53, -52, -58, -53, -52, -59, -126, -18, -51, -63, -55, -125 }; break;
                case 1711 : b = new byte[] { -21, -54, -39, -58, -52, -54, -19, -58, -63, -53, -58, -63, -56, -31, -54, -40 }; break;
                case 1765 : b = new byte[] { -92, -107, -114, -75, -105, -118, -111, -128, -122, -111, -118, -105, -59, -74, -128, -122, -112, -105, -116, -111, -100 }; break;
                case 1768 : b = new byte[] { -84, -115, -98, -127, -117, -115, -56, -86, -127, -122, -116, -127, -122, -113, -56, -92, -121, -117, -125, -55 }; break;
                case 1797 : b = new byte[] { 68, 117, 110, 85, 119, 106, 113, 96, 102, 113, 106, 119, 37, 86, 96, 102, 112, 119, 108, 113, 124 }; break;
                case 1800 : b = new byte[] { 76, 109, 126, 97, 107, 109, 40, 74, 97, 102, 108, 97, 102, 111, 40, 68, 103, 107, 99, 41 }; break;
                case 1811 : b = new byte[] { 102, 125, 120, 125, 124, 100, 125 }; break;
                case 1875 : b = new byte[] { 18, 35, 56, 3, 33, 60, 39, 54, 48, 39, 60, 33, 115, 0, 54, 48, 38, 33, 58, 39, 42 }; break;
                case 1878 : b = new byte[] { 18, 51, 32, 63, 53, 51, 118, 20, 63, 56, 50, 63, 56, 49, 118, 26, 57, 53, 61, 119 }; break;
                case 1948 : b = new byte[] { -35, -20, -9, -52, -18, -13, -24, -7, -1, -24, -13, -18, -68, -49, -7, -1, -23, -18, -11, -24, -27 }; break;
                case 1951 : b = new byte[] { -37, -6, -23, -10, -4, -6, -65, -35, -10, -15, -5, -10, -15, -8, -65, -45, -16, -4, -12, -66 }; break;
                case 1996 : b = new byte[] { -115, -68, -89, -100, -66, -93, -72, -87, -81, -72, -93, -66, -20, -97, -87, -81, -71, -66, -91, -72, -75 }; break;
                case 1999 : b = new byte[] { -117, -86, -71, -90, -84, -86, -17, -115, -90, -95, -85, -90, -95, -88, -17, -125, -96, -84, -92, -18 }; break;
                case 2064 : b = new byte[] { 119, 117, 126, 117, 98, 121, 115 }; break;
                case 2076 : b = new byte[] { 105, 114, 119, 114, 115, 107, 114 }; break;
                case 2091 : b = new byte[] { 76, 68, 68, 76, 71, 78, 116, 88, 79, 64 }; break;
                case 2103 : b = new byte[] { 114, 90, 66, 91, 86, 67, 88, 69 }; break;
                case 2115 : b = new byte[] { 2, 45, 39, 49, 44, 42, 39, 99, 16, 7, 8, 99, 33, 54, 42, 47, 55, 99, 37, 44, 49, 99, 59, 123, 117 }; break;
                case 2127 : b = new byte[] { 8, 42, 33, 54, 34, 32, 59, 38, 32, 33 }; break;
                case 2141 : b = new byte[] { 58, 56, 51, 56, 47, 52, 62 }; break;
                case 2153 : b = new byte[] { 14, 12, 7, 12, 27, 0, 10 }; break;
                case 2160 : b = new byte[] { 23, 31, 31, 23, 28, 21, 47, 3, 20, 27 }; break;
                case 2466 : b = new byte[] { -52, -51, -42, -53, -60, -53, -63, -61, -42, -53, -51, -52 }; break;
                case 2616 : b = new byte[] { 86, 87, 76, 81, 94, 81, 91, 89, 76, 81, 87, 86 }; break;
                case 2705 : b = new byte[] { -5, -16, -25, -16, -65, -3, -16, -1, -10, -65, -62, -24, -30, -27, -12, -4 }; break;
                case 2719 : b = new byte[] { -6, -25, -10, -21 }; break;
                case 2887 : b = new byte[] { 24, 24, 48, 34, 43, 36, 40, 42, 34, 24, 42, 34, 52, 52, 38, 32, 34, 24, 52, 47, 40, 48, 41, 24 }; break;
                case 2933 : b = new byte[] { 49, 60, 52, 57, 58, 50 }; break;
                case 2956 : b = new byte[] { -40, -61, -51, -33, -40 }; break;
                case 2979 : b = new byte[] { -19, -20, -9, -22, -27, -22, -32, -30, -9, -22, -20, -19 }; break;
                case 3080 : b = new byte[] { 124, 109, 123, 124, 37, 99, 109, 113, 123 }; break;
                case 3091 : b = new byte[] { 60, 96, 106, 96, 103, 118, 126, 60, 114, 99, 99, 60, 64, 102, 99, 118, 97, 102, 96, 118, 97, 61, 114, 99, 120 }; break;
                case 3120 : b = new byte[] { 31, 67, 73, 67, 68, 85, 93, 31, 72, 82, 89, 94, 31, 67, 69 }; break;
                case 3176 : b = new byte[] { 71, 27, 17, 27, 28, 13, 5, 71, 16, 10, 1, 6, 71, 27, 29 }; break;
                case 3190 : b = new byte[] { 89, 5, 20, 31, 24, 89, 5, 3 }; break;
                case 3204 : b = new byte[] { -85, -9, -26, -19, -22, -85, -9, -15 }; break;
                case 3218 : b = new byte[] { -67, -31, -16, -5, -4, -67, -1, -13, -11, -5, -31, -7 }; break;
                case 3232 : b = new byte[] { -113, -45, -62, -55, -50, -113, -51, -63, -57, -55, -45, -53, -114, -62, -55, -50 }; break;
                case 3246 : b = new byte[] { -127, -35, -52, -57, -64, -127, -61, -49, -55, -57, -35, -59, -58, -57, -54, -53 }; break;
                case 3260 : b = new byte[] { -109, -49, -34, -43, -46, -109, -47, -35, -37, -43, -49, -41, -43, -46, -43, -56 }; break;
                case 3274 : b = new byte[] { -27, -71, -88, -93, -92, -27, -89, -85, -83, -93, -71, -95, -70, -91, -90, -93, -87, -77 }; break;
                case 3289 : b = new byte[] { -10, -86, -96, -86, -83, -68, -76, -10, -72, -67, -67, -74, -73, -9, -67, -10, -32, -32, -12, -76, -72, -66, -80, -86, -78, -9, -86, -79 }; break;
                case 3303 : b = new byte[] { -56, -124, -122, -124, -113, -126, -56, -118, -122, -128, -114, -108, -116, -55, -117, -120, -128 }; break;
                case 3391 : b = new byte[] { 92, 80, 82, 17, 94, 81, 91, 77, 80, 86, 91, 17, 73, 90, 81, 91, 86, 81, 88 }; break;
                default   : return null;
            }
            // Each byte is XOR-ed with the lookup key
            for (int j = 0; j < b.length; j++) {
                b[j] ^= i;
            }
            // Charset-based decoding replaces byte sequences that are not valid UTF-8 instead of
            // throwing.
            return new String(b, StandardCharsets.UTF_8);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Static test over Build fields, stopping at the first condition that holds. Because && binds
     * tighter than ||, the BRAND prefix counts only when the DEVICE prefix also matches. The
     * PRODUCT test calls equals on the looked-up string, so a null PRODUCT just gives false
     * instead of throwing.
     */
    public static boolean isEmulator() {
        try {
            if (Build.FINGERPRINT.startsWith(lookup(2064))
                    || Build.FINGERPRINT.startsWith(lookup(2076))
                    || Build.MODEL.contains(lookup(2091))
                    || Build.MODEL.contains(lookup(2103))
                    || Build.MODEL.contains(lookup(2115))
                    || Build.MANUFACTURER.contains(lookup(2127))
                    || Build.BRAND.startsWith(lookup(2141)) && Build.DEVICE.startsWith(lookup(2153))
                    || lookup(2160).equals(Build.PRODUCT)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False covers both "no match" and "a Build field threw".
        return false;
    }

    /**
     * Static. Returns true as soon as a tested name contains any of three looked-up substrings,
     * and false when none match or when listing the interfaces throws.
     */
    public static boolean hasVirtualInterface() {
        try {
            // Take the name of the last interface that is up.
            String ifname = lookup(1014);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    ifname = ni.getName();
                }

                // Check the interface name against the known names.
                if (ifname.contains(lookup(1068)) || ifname.contains(lookup(1078)) || ifname.contains(lookup(1088))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This is the only place the "shown" flag is written: by the dialog's OK button, or by
     * showMessage once a toast or notification is out. It uses prefKey, which belongs to the most
     * recent showMessage call, so it marks that message only.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getBoolean right after this sees true. The dialog and which
            // arguments are ignored, which lets showMessage call onClick(null, ...) directly.
            PreferenceManager.getDefaultSharedPreferences(appContext)
                    .edit()
                    .putBoolean(prefKey, true)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses one of two identifier kinds by comparing identifier with two looked-up keys, then
     * raises a notification for each device value that equals value; an identifier matching
     * neither key does nothing. Any throwable, such as a SecurityException from reading hardware
     * identifiers without permission, is caught and ends the method early.
     */
    @SuppressLint({"MissingPermission","HardwareIds", "NewApi"})
    public final void checkDeviceIdentifierMatch(String identifier, String value) {
        try {
            if (lookup(1169).equals(identifier)) {
                if (value.equals(Build.SERIAL)) {
                    showNotification(lookup(1196), lookup(1199));
                }
                // The constant is tested first, so the secure setting is read only when value is
                // that constant, and the notification fires only when the setting holds that same
                // constant.
                if (lookup(1208).equals(value) && value.equals(Settings.Secure.getString(appContext.getContentResolver(), lookup(1237)))) {
                    showNotification(lookup(1246), lookup(1249));
                }
            }
            if (lookup(1262).equals(identifier)) {
                // Check for Serial Number
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (value.equals(Build.getSerial())) {
                        showNotification(lookup(1311), lookup(1314));
                    }
                } else {
                    if (value.equals(Build.SERIAL)) {
                        showNotification(lookup(1342), lookup(1345));
                    }
                }
                // Check for the device ID
                if (lookup(1356).equals(value)) {
                    // From Android Q the device ID is ANDROID_ID. Below Q,
                    // TelephonyManager.getDeviceId is tried first, and ANDROID_ID is used only
                    // when it returns null. A null TelephonyManager throws and is caught.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (value.equals(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID))) {
                            showNotification(lookup(1419), lookup(1422));
                        }
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager.getDeviceId() != null) {
                            if (value.equals(telephonyManager.getDeviceId())) {
                                showNotification(lookup(1491), lookup(1494));
                            }
                        } else {
                            if (value.equals(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID))) {
                                showNotification(lookup(1538), lookup(1541));
                            }
                        }
                    }
                }
            }
        }   catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts under the fixed ID 1621363246, so each call replaces the previous notification from
     * this method and only the latest text stays visible. A null NotificationManager throws to the
     * caller. After posting, the method finds a one-int method by name in a class named by lookup,
     * makes it accessible and invokes it with 0 on a new Object(). Only the four listed reflection
     * exceptions are caught here; anything else reaches the caller.
     */
    @SuppressLint("ObsoleteSdkInt")
    public final void showNotification(String title, String text) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(lookup(2616));

        Notification.Builder notificationBuilder = new Notification.Builder(appContext).setContentTitle(title)
                .setContentText(text).setWhen(System.currentTimeMillis());

        ProtectionUtils.configureNotification(notificationBuilder, true);

        // getNotification builds the notification from the builder, whose time was set to the
        // current clock above.
        notificationManager.notify(1621363246, notificationBuilder.getNotification());
        try {
            Method method = Class.forName(lookup(2705)).getDeclaredMethod(lookup(2719), int.class);
            method.setAccessible(true);

            method.invoke(new Object(), 0);
        } catch(ClassNotFoundException
                | NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any throwable, including a null message reaching hashCode, is caught at the end, and no flag
     * is written.
     */
    public final void showMessage(String type, String message) {
        try {
            // The key is a looked-up prefix plus message.hashCode(), so messages with equal text
            // share one flag. For the message "a" (hash 97) the key is the prefix followed by
            // "97", and a negative hash adds a minus sign. Both fields are set before the flag
            // check because onClick and showUpdateNotification read them later.
            prefKey = lookup(2887) + message.hashCode();
            this.message = message;

            // The default is false, so a key that was never written counts as not yet shown.
            boolean hasBeenShown = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(prefKey, false);
            if (!hasBeenShown) {
                // Each type is compared by calling equals on the looked-up string, so a null type
                // matches none. An unknown type shows nothing and leaves the flag unset.
                if (lookup(2933).equals(type)) {
                    try {
                        // Built on the context handed in, which must be an activity: an
                        // application context has no window token. Any exception from show is
                        // caught and printed, and the flag is left unset.
                        new AlertDialog.Builder(appContext)
                                .setMessage(Html.fromHtml(this.message))
                                .setPositiveButton(android.R.string.ok, this)
                                .create()
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (lookup(2956).equals(type)) {
                    // Toast messages
                    try {
                        Toast.makeText(appContext,
                          Html.fromHtml(this.message),
                          Toast.LENGTH_LONG).show();
                        // Marks the toast as shown at once, because a toast has no button that
                        // could call onClick.
                        onClick(null, DialogInterface.BUTTON_POSITIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (lookup(2979).equals(type)) {
                    // Notification message
                    showUpdateNotification(appContext);
                    // Runs even if showUpdateNotification caught an error or found no manager, so
                    // the flag is set whether or not anything was posted.
                    onClick(null, DialogInterface.BUTTON_POSITIVE);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the installer package name reported for this app starts with a
     * looked-up prefix. A null installer or any exception gives false.
     */
    public final boolean hasStoreInstaller() {
        try {
            String installer = appContext.getPackageManager()
                    .getInstallerPackageName(appContext.getPackageName());
            return (installer != null && installer.startsWith(lookup(3391)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Combines three tests. The build tags must contain a key, which is skipped on emulators and
     * when TAGS is null. A first path must exist, which is tested on every device. A second path
     * must exist, which is skipped on emulators. result stays false if anything throws, so an
     * error counts as not rooted.
     */
    public final boolean isRooted() {
        boolean result = false;
        try {
            // Computed once and reused for both emulator gates below.
            boolean emulator = isEmulator();
            String buildTags = Build.TAGS;
            if ((!emulator && buildTags != null && buildTags.contains(lookup(3080)))
                    || new File(lookup(3091)).exists()) {
                return true;
            }
            if (!emulator) {
                result = new File(lookup(3120)).exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same structure as checkDeviceIdentifierMatch, but each notification fires when the device
     * value differs from value. Under the first kind, the secure setting is read through
     * ProtectionUtils.getContext() rather than through appContext.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final void checkDeviceIdentifierMismatch(String identifier, String value) {
        try {
            if (lookup(1613).equals(identifier)) {
                // value is the receiver, so a null device value never equals it; that counts as a
                // mismatch and raises a notification.
                if (!value.equals(Build.SERIAL)) {
                    showNotification(lookup(1640), lookup(1643));
                }
                if (lookup(1652).equals(value)) {
                    if (!value.equals(Settings.Secure.getString(ProtectionUtils.getContext()
                            .getContentResolver(), lookup(1686)))) {
                        showNotification(lookup(1695), lookup(1698));
                    }
                }
            }
            if (lookup(1711).equals(identifier)) {
                // Check for Serial Number
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!value.equals(Build.getSerial())) {
                        showNotification(lookup(1765), lookup(1768));
                    }
                } else {
                    if (!value.equals(Build.SERIAL)) {
                        showNotification(lookup(1797), lookup(1800));
                    }
                }
                // Check for the device ID
                if (lookup(1811).equals(value)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (!value.equals(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID))) {
                            showNotification(lookup(1875), lookup(1878));
                        }
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // getDeviceId is called twice, once for the null test and once for the
                        // comparison.
                        if (telephonyManager.getDeviceId() != null) {
                            if (!value.equals(telephonyManager.getDeviceId())) {
                                showNotification(lookup(1948), lookup(1951));
                            }
                        } else {
                            if (!value.equals(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID))) {
                                showNotification(lookup(1996), lookup(1999));
                            }
                        }
                    }
                }
            }
        }   catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the package manager for the named package, and success means it is installed. Only
     * NameNotFoundException maps to false. Any other exception reaches the caller, where the
     * constructor's catch ends all remaining checks.
     */
    @SuppressLint("WrongConstant")
    public final boolean isPackageInstalled(String packageName) {
        try {
            appContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts this.message under the fixed ID 4534513. That differs from showNotification's ID, so
     * the two never replace each other. It depends on showMessage having set message first, and
     * setWhen(0) stamps the notification with time zero.
     */
    public final void showUpdateNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(lookup(2466));
            // A null manager silently skips posting, yet showMessage still marks the message as
            // shown afterwards.
            if (notificationManager != null) {
                Notification.Builder notificationBuilder = new Notification.Builder(context)
                        .setContentTitle(ProtectionUtils.getNotificationTitle(context))
                        .setContentText(Html.fromHtml(this.message))
                        .setWhen(0);

                ProtectionUtils.configureNotification(notificationBuilder, false);

                notificationManager.notify(4534513, notificationBuilder.getNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests ten looked-up paths in order and stops at the first one that exists. Any exception
     * gives false, for example a SecurityException from exists or a null from lookup reaching the
     * File constructor.
     */
    public final boolean hasSuFiles() {
        try {
            return new File(lookup(3176)).exists()
                   || new File(lookup(3190)).exists()
                   || new File(lookup(3204)).exists()
                   || new File(lookup(3218)).exists()
                   || new File(lookup(3232)).exists()
                   || new File(lookup(3246)).exists()
                   || new File(lookup(3260)).exists()
                   || new File(lookup(3274)).exists()
                   || new File(lookup(3289)).exists()
                   || new File(lookup(3303)).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
