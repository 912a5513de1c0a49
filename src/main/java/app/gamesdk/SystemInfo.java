/*
 * Returns the device's Android release version string from Build.VERSION.RELEASE.
 */
package app.gamesdk;

import android.os.Build;

public class SystemInfo {

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }
}
