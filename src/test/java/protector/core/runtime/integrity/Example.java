/*
 * Runs the checker the way a host app would, with Robolectric playing the device, and prints what
 * a user would see. It reads a JSON file whose keys and lookup(n) values are turned into config
 * names and values through IntegrityChecker.lookup. It then starts the checker through Host on a
 * set-up Activity, and prints any toast and message notification. If a dialog is showing, it
 * clicks OK and prints the shown flag stored for it. A check that asks the process to exit has its
 * notification printed at that moment, and the exit is refused.
 */
package protector.core.runtime.integrity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's example: does the host app's part under Robolectric, which plays the device.
 * mvn -q test -Dtest=Example -Dconfig=example/config.json
 * The file's keys are lookup numbers, and a value "lookup(n)" stands for lookup(n).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The path comes from the config system property, and the whole file is read as UTF-8 and
        // parsed as one JSON object.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), StandardCharsets.UTF_8));
        JSONObject config = new JSONObject();
        for (Iterator<String> keys = file.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = file.get(key);
            // The whole string must match, so lookup(12) matches and stripping the non-digits
            // leaves 12. Any other value, including numbers and booleans, is put as it stands.
            if (value.toString().matches("lookup\\(\\d+\\)")) {
                value = IntegrityChecker.lookup(Integer.parseInt(value.toString().replaceAll("\\D", "")));
            }
            // Each key must be a decimal number and is replaced by the name lookup gives for it. A
            // non-numeric key throws NumberFormatException and ends the run.
            config.put(IntegrityChecker.lookup(Integer.parseInt(key)), value);
        }

        // checkExit calls this hook before it refuses the exit, so the check notification is
        // printed while the check that asked for the exit is still running.
        Host host = new Host() {
            @Override
            void exitStopped(int status) {
                print("check notification", shadowOf(notifications).getNotification(1621363246));
                System.out.println("process exit(" + status + ") asked for: stopped");
            }
        };
        // The context is a fully set-up Activity, the same kind the dialog test uses to show a
        // dialog message.
        IntegrityChecker checker = host.start(Robolectric.buildActivity(Activity.class).setup().get(), config);

        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The message notification is read under its own id, separate from the check notification,
        // and print skips it when none was posted.
        print("message notification", shadowOf(notifications).getNotification(4534513));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
            // Clicking only queues the button's handler on the main looper. Idling the looper runs
            // it, so the flag is read after OK has taken effect.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The flag is read from default shared preferences under the checker's key, and reads
            // as false when it was never written.
            System.out.println("shown flag after OK: "
                    + PreferenceManager.getDefaultSharedPreferences(app).getBoolean(checker.prefKey, false));
        }
    }

    /**
     * Prints the title and text extras, and prints nothing for a null notification.
     */
    private static void print(String what, Notification notification) {
        if (notification != null) {
            System.out.println(what + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
