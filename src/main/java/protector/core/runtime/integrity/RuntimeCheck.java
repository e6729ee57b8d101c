package protector.core.runtime.integrity;

import android.os.Debug;

public final class RuntimeCheck {

    private RuntimeCheck() {
    }

    /** True while a debugger is attached to the process. */
    public static boolean isDetected() {
        return Debug.isDebuggerConnected();
    }
}
