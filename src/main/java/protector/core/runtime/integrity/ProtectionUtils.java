package protector.core.runtime.integrity;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ProtectionUtils {

    private static final String CHANNEL_ID = "integrity";

    private ProtectionUtils() {
    }

    /** Decodes a Base64 text with the given android.util.Base64 flags. */
    public static String decode(String text, int flags) {
        return new String(Base64.decode(text, flags), StandardCharsets.UTF_8);
    }

    /**
     * Gives the notification what SDK 26 and later need to post it: a small icon and a channel,
     * created here if missing. A check alert shows a warning icon, a message an info icon.
     */
    public static void configureNotification(Notification.Builder builder, boolean alert) {
        Context context = getContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getNotificationTitle(context), NotificationManager.IMPORTANCE_HIGH));
        builder.setChannelId(CHANNEL_ID)
                .setSmallIcon(alert ? android.R.drawable.stat_sys_warning : android.R.drawable.ic_dialog_info);
    }

    /** The app's label. */
    public static String getNotificationTitle(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** The application context of the running process. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
