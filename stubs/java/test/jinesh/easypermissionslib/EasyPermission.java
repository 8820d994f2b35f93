/*
 * Stand-in for the easypermissionslib helper: requestPermission answers at once through the
 * activity's OnPermissionResult when the permission is held, else asks Android;
 * onRequestPermissionsResult hands Android's answer to that same callback.
 */
package test.jinesh.easypermissionslib;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class EasyPermission {
    private static final int REQUEST_CODE = 0xEA5;

    public interface OnPermissionResult {
        void onPermissionResult(String permission, boolean isGranted);
    }

    private OnPermissionResult callback;

    public void requestPermission(Activity activity, String permission) {
        callback = (OnPermissionResult) activity;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionResult(permission, true);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            callback.onPermissionResult(permissions[i],
                    i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
