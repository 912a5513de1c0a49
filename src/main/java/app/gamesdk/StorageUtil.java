package app.gamesdk;

import android.os.Environment;

public class StorageUtil {

    /**
     * The external storage root while it is mounted, else "".
     */
    public static String getSdcardPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return "";
    }
}
