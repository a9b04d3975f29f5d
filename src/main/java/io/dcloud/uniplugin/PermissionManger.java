package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for one runtime permission. A permission already held is granted at once; otherwise the
 * answer arrives when the host's activity hands its permission result to onRequestPermissionsResult.
 */
public class PermissionManger {
    private static final String TAG = "PermissionManger";
    private static final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    private static int nextRequestCode = 1000;

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);
        Log.i(TAG, "requestPermission: " + permission + " requestCode: " + requestCode);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /** The host's activity calls this from its own onRequestPermissionsResult. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
    }
}
