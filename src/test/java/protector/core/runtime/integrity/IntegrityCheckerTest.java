/*
 * Tests each check by starting IntegrityChecker through Host with a config from config(). That
 * config turns every check off, then applies the pairs a test lists. Robolectric shadows set
 * Build, the package manager, toasts and dialogs before a run. posted() then reads the check
 * notification, and Host's exits counts the process exits that were asked for and refused. Most
 * tests run twice, once with input a check accepts and once with input it reports.
 */
package protector.core.runtime.integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;
import static protector.core.runtime.integrity.IntegrityChecker.lookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {

    /**
     * These are the lookup keys of the check switches that config() sets to false before applying
     * a test's own pairs.
     */
    private static final int[] CHECKS = {365, 407, 539, 584, 615, 648, 679, 711, 742, 776, 810, 842, 942};

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final Host host = new Host();

    /** Every check off, then the given lookup keys set to the values that follow them. */
    private JSONObject config(Object... keysAndValues) throws Exception {
        // Every config starts with lookup(396) set to Title.
        JSONObject config = new JSONObject().put(lookup(396), "Title");
        for (int key : CHECKS) {
            config.put(lookup(key), false);
        }
        // Pairs are read as a lookup number followed by its value, and a later pair overrides the
        // false set above. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(lookup((Integer) keysAndValues[i]), keysAndValues[i + 1]);
        }
        return config;
    }

    private IntegrityChecker run(Object... keysAndValues) throws Exception {
        return host.start(app, config(keysAndValues));
    }

    /** Title and text of the last check notification, or null when none was posted. */
    private String posted(String extra) {
        // The check notification is always read under this id, so each run that reports replaces
        // the one before it.
        Notification notification = shadowOf(notifications).getNotification(1621363246);
        return notification == null ? null : notification.extras.getCharSequence(extra).toString();
    }

    /**
     * Debug.isDebuggerConnected delegates to VMDebug, so shadowing that class makes the debugger
     * check see an attached debugger.
     */
    @Implements(className = "dalvik.system.VMDebug")
    public static class AttachedDebugger {
        @Implementation
        protected static boolean isDebuggerConnected() {
            return true;
        }
    }

    @Test
    public void missingKeyEndsTheRunWithoutThrowing() throws Exception {
        // The APK check is set to fail and the message is switched on, then the lookup(539) key is
        // removed below.
        JSONObject config = config(407, true, 441, "Other", 460, app.getPackageName(), 494, "1.0", 512, 1,
                942, true, 954, lookup(2956), 962, "Hi");
        config.remove(lookup(539));
        host.start(app, config);
        // Neither the config that lacks a key nor text that is not a config makes start throw.
        host.start(app, "not a config");

        // The APK check that comes before the missing key still posted its notification. No toast
        // shows that the message after the missing key never ran.
        assertEquals(lookup(473), posted(Notification.EXTRA_TEXT));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void crashHandlerHandlesTheNextUncaughtException() throws Exception {
        // Switching on check 365 replaces the default handler for the whole JVM, so the handler is
        // restored in finally to keep later tests unaffected.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            run(365, true);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            thread.start();
            // Joining waits until the thread's exception has gone through the handler, so the log
            // is complete when it is read.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // CrashHandler logs under the package name as its tag, with the thrown exception attached.
        assertEquals("crash", ShadowLog.getLogsForTag(app.getPackageName()).get(0).throwable.getMessage());
    }

    @Test
    public void apkCheckComparesLabelPackageAndVersion() throws Exception {
        // The label and package match here but the version does not, which yields lookup(524).
        run(407, true, 441, "Integrity Checker", 460, app.getPackageName(), 494, "2.0", 512, 1);
        assertEquals(lookup(524), posted(Notification.EXTRA_TEXT));

        // A wrong label yields lookup(473) instead. Each failing run asks for one exit, which
        // makes two.
        run(407, true, 441, "Other", 460, app.getPackageName(), 494, "1.0", 512, 1);
        assertEquals(lookup(473), posted(Notification.EXTRA_TEXT));
        assertEquals(2, host.exits);
    }

    @Test
    public void signatureCheckComparesTheSigningIdentity() throws Exception {
        // The package gets one certificate of bytes 1, 2, 3, so its identity is a known value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {1, 2, 3})};
        // The expected value is the digest of those three bytes in AppIdentity's colon format, so
        // nothing is posted.
        run(539, true, 550, "03:90:58:C6:F2:C0:CB:49:2C:53:3B:0A:4D:14:EF:77:CC:0F:78:AB:CC:CE:D5:28:7D:84:A1:A2:01:1C:FB:81");
        assertNull(posted(Notification.EXTRA_TEXT));

        // Any other value, here 00, is reported with lookup(571).
        run(539, true, 550, "00");
        assertEquals(lookup(571), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void rootCheckReadsBuildTagsExceptOnAnEmulator() throws Exception {
        // Root tags together with an emulator fingerprint post nothing, so the root check is
        // skipped on an emulator.
        ShadowBuild.setTags(lookup(3080));
        ShadowBuild.setFingerprint(lookup(2064));
        run(584, true);
        assertNull(posted(Notification.EXTRA_TEXT));

        // With any other fingerprint, the same tags are reported.
        ShadowBuild.setFingerprint("device");
        run(584, true);
        assertEquals(lookup(602), posted(Notification.EXTRA_TEXT));
    }

    @Test
    @Config(shadows = AttachedDebugger.class)
    public void debuggerCheck() throws Exception {
        run(615, true);
        assertEquals(lookup(635), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void suCheckFindsAnSuFile() throws Exception {
        // hasSuFiles reads the host's file system, which no shadow plays: one su path is made
        // for the call (CI runs as root) and removed after it.
        File su = new File(lookup(3303));
        // Climbs to the topmost missing ancestor of the su path, so the cleanup deletes only the
        // directories this test creates.
        File top = su;
        while (top.getParentFile() != null && !top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        try {
            su.getParentFile().mkdirs();
            su.createNewFile();
            run(648, true);
        } finally {
            // Deletes the file and then each directory above it, stopping at the first directory
            // that existed before the test.
            for (File f = su; f != null && !f.equals(top.getParentFile()); f = f.getParentFile()) {
                f.delete();
            }
        }
        assertEquals(lookup(666), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void installerCheckWantsTheStore() throws Exception {
        // An installer of lookup(3391) passes, and any other installer, here adb, is reported with
        // lookup(698).
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), lookup(3391));
        run(679, true);
        assertNull(posted(Notification.EXTRA_TEXT));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "adb");
        run(679, true);
        assertEquals(lookup(698), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void emulatorCheck() throws Exception {
        // The emulator fingerprint alone is enough for the emulator check to report.
        ShadowBuild.setFingerprint(lookup(2064));
        run(711, true);
        assertEquals(lookup(729), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void identifierMismatchReadsTheApplicationContext() throws Exception {
        run(742, true, 754, lookup(1613), 762, lookup(1652));
        // For this check the result is in the notification's title, not its text.
        assertEquals(lookup(1695), posted(Notification.EXTRA_TITLE));
    }

    @Test
    public void identifierMatchComparesTheSerial() throws Exception {
        // The expected value is the device's own Build.SERIAL, so the values match and the match
        // title lookup(1196) is posted.
        run(776, true, 788, lookup(1169), 796, Build.SERIAL);
        assertEquals(lookup(1196), posted(Notification.EXTRA_TITLE));
    }

    @Test
    public void vpnCheckReadsInterfaceNames() throws Exception {
        // The interfaces are the JVM's own, which no shadow plays: they are mocked for the call.
        NetworkInterface tunnel = mock(NetworkInterface.class);
        // The mocked interface is up and has the lookup(1068) name with a 0 suffix.
        when(tunnel.isUp()).thenReturn(true);
        when(tunnel.getName()).thenReturn(lookup(1068) + "0");
        // The static mock holds only inside the try, so getNetworkInterfaces returns this one
        // interface during the run and is restored once the mock closes.
        try (MockedStatic<NetworkInterface> interfaces = mockStatic(NetworkInterface.class)) {
            interfaces.when(NetworkInterface::getNetworkInterfaces)
                    .thenReturn(Collections.enumeration(Collections.singletonList(tunnel)));
            run(810, true);
        }
        assertEquals(lookup(828), posted(Notification.EXTRA_TEXT));
    }

    @Test
    public void packageCheckReportsOnlyTheFirstInstalled() throws Exception {
        // Two packages are installed, and the list puts a package that is not installed before
        // them.
        for (String name : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        run(842, true, 858, new JSONArray().put("com.example.none").put("com.example.one").put("com.example.two"));
        // Only com.example.one is named and the run exits once, so the first installed match ends
        // the check.
        assertEquals(lookup(913) + "com.example.one", posted(Notification.EXTRA_TEXT));
        assertEquals(1, host.exits);
    }

    @Test
    public void messageShowsAToastOrANotification() throws Exception {
        // The bold markup is removed from the toast text.
        run(942, true, 954, lookup(2956), 962, "<b>Toast</b>");
        assertEquals("Toast", ShadowToast.getTextOfLatestToast());
        // Resetting clears the latest toast, so a null afterwards means the second run showed
        // none.
        ShadowToast.reset();
        run(942, true, 954, lookup(2956), 962, "<b>Toast</b>");
        // The same message config shows no toast a second time.
        assertNull(ShadowToast.getLatestToast());

        run(942, true, 954, lookup(2979), 962, "<b>Note</b>");
        Notification note = shadowOf(notifications).getNotification(4534513);
        // The message notification's title is the app label, and its text has the markup removed.
        assertEquals("Integrity Checker", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Note", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Cancelling first means a notification found afterwards could only come from the second
        // run, and none comes.
        notifications.cancelAll();
        run(942, true, 954, lookup(2979), 962, "<b>Note</b>");
        assertNull(shadowOf(notifications).getNotification(4534513));
    }

    @Test
    public void dialogOkMarksTheMessageShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntegrityChecker checker = host.start(activity, config(942, true, 954, lookup(2933), 962, "Dialog"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shown on the Activity carries a window token.
        assertNotNull(dialog.getWindow().getAttributes().token);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(checker.prefKey, false));

        // After OK has stored the flag, a rerun with the same config shows no dialog.
        ShadowAlertDialog.reset();
        run(942, true, 954, lookup(2933), 962, "Dialog");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkNotificationPostsOnAChannelAndItsExitIsStopped() throws Exception {
        // No installer has been set, so the installer check reports. The notification's channel
        // exists and it has a small icon, as ProtectionUtils.configureNotification provides.
        run(679, true);
        Notification notification = shadowOf(notifications).getNotification(1621363246);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.getSmallIcon());
        // The exit that the notification's check asked for was refused once.
        assertEquals(1, host.exits);
    }
}
