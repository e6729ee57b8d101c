package protector.core.runtime.integrity;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.json.JSONObject;

/**
 * Does the host app's part for the tests and the example: ships the config as Base64 (NO_WRAP) and
 * creates IntegrityChecker. The process exit that showNotification asks for is stopped and counted,
 * so the test JVM goes on.
 */
class Host extends SecurityManager {

    int exits;

    IntegrityChecker start(Context context, JSONObject config) {
        return start(context, Base64.encodeToString(config.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    IntegrityChecker start(Context context, String config) {
        System.setSecurityManager(this);
        try {
            return new IntegrityChecker(context, config);
        } finally {
            System.setSecurityManager(null);
        }
    }

    void exitStopped(int status) {
    }

    @Override
    public void checkExit(int status) {
        exits++;
        exitStopped(status);
        throw new SecurityException("exit(" + status + ") stopped");
    }

    @Override
    public void checkPermission(Permission permission) {
    }
}
