package protector.core.runtime.integrity;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception under the app's package name, in place of the default handler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;

    public CrashHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(context.getPackageName(), "Uncaught exception in thread " + thread.getName(), throwable);
    }
}
