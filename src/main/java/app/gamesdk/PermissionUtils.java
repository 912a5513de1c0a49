package app.gamesdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the SDK needs before initData runs: phone state and storage.
 */
public class PermissionUtils {
    private static final int REQUEST_CODE = 20180101;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static PermissionUtils instance;
    private static boolean ready = false;
    private Activity activity;
    private boolean requested = false;

    public static PermissionUtils get(Activity activity) {
        if (instance == null) {
            instance = new PermissionUtils();
        }
        if (activity != null) {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * True when every permission is granted; otherwise asks for the missing ones.
     */
    public boolean hasPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            ready = true;
            return true;
        }
        requested = true;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * The answer to this class's request runs initData once, whatever the answer.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE && requested) {
            requested = false;
            ready = true;
            SdkImpl.getInstance().initData();
        }
    }

    /**
     * Whether initData ran.
     */
    public static boolean isReady() {
        return ready;
    }
}
