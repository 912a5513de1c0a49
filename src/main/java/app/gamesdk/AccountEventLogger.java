/*
 * Keeps a file of account name to icon URL as a java.util.Properties map at the path from
 * ApiUrls.accountToUrlFile. Every change loads the whole map, edits one entry and writes the whole
 * map back. Also saves a bitmap to a given path as a JPEG.
 */
package app.gamesdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Keeps which icon URL belongs to which account, in ApiUrls.accountToUrlFile, and writes bitmaps.
 */
public class AccountEventLogger {

    public static void onLogin(String name, String iconUrl) {
        Properties map = load();
        map.setProperty(name, iconUrl);
        save(map);
    }

    /**
     * The new name takes over the icon of the old one.
     */
    public static void onAccountSwitched(String oldName, String newName) {
        Properties map = load();
        // A null oldName, or one without an entry, leaves iconUrl null, and the new name then gets
        // ApiUrls.userIconUrl; with {a=x}, switching a to b gives {b=x}.
        String iconUrl = oldName == null ? null : (String) map.remove(oldName);
        map.setProperty(newName, iconUrl == null ? ApiUrls.userIconUrl : iconUrl);
        save(map);
    }

    /**
     * Writes the bitmap as a JPEG; false when it cannot.
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap, String path) {
        // createFile makes the parent folders and an empty file first; null from it ends here with
        // false.
        if (FileUtils.createFile(path) == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100; the result is whatever compress reports.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String mapPath() {
        return FileUtils.localPath(ApiUrls.accountToUrlFile);
    }

    private static Properties load() {
        Properties map = new Properties();
        // A missing or unreadable file leaves the map empty, so the first onLogin starts a new
        // map.
        try (java.io.FileInputStream in = new java.io.FileInputStream(mapPath())) {
            map.load(in);
        } catch (IOException e) {
            // no map yet
        }
        return map;
    }

    private static void save(Properties map) {
        // The whole file is rewritten each time; failures are only printed, so callers are not
        // told.
        if (FileUtils.createFile(mapPath()) == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(mapPath())) {
            map.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
