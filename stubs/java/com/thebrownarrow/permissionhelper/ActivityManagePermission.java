/*
 * Stand-in for the permissionhelper library's Activity: askCompactPermissions asks Android for the
 * permissions not yet granted and answers through PermissionResult: granted when all are,
 * denied when one was refused but may be asked again, forever denied otherwise.
 */
package com.thebrownarrow.permissionhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one pending PermissionResult in a field until Android answers, then clears it, so a second
 * request made before that answer replaces the first callback; openSettingsApp opens the app's
 * details page in system settings.
 */
public class ActivityManagePermission extends Activity {
    private static final int REQUEST_CODE = 0x5AF;
    private PermissionResult permissionResult;

    public void askCompactPermissions(String[] permissions, PermissionResult result) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            result.permissionGranted();
        } else {
            permissionResult = result;
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE || permissionResult == null) {
            return;
        }
        PermissionResult result = permissionResult;
        permissionResult = null;
        boolean askAgain = false;
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                askAgain |= shouldShowRequestPermissionRationale(permissions[i]);
            }
        }
        if (allGranted) {
            result.permissionGranted();
        } else if (askAgain) {
            result.permissionDenied();
        } else {
            result.permissionForeverDenied();
        }
    }

    public void openSettingsApp(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
