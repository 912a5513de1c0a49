package app.gamesdk;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * A path of ApiUrls with its {{packageName}} replaced by the app's package name, as Downloader
     * does.
     */
    public static String localPath(String template) {
        return template.replaceAll("(\\{\\{packageName\\}\\})", SdkApplication.packageName);
    }

    /**
     * Creates the file and its parent folders; null when that fails.
     */
    public static File createFile(String path) {
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                return null;
            }
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.exists() && file.delete();
    }
}
