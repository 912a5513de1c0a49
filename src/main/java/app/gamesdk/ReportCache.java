package app.gamesdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app-monitor queue on disk, one record a line, in the file load was given.
 */
public class ReportCache {
    private static String cachePath;

    /**
     * Reads the queue from the path, {{packageName}} replaced (FileUtils.localPath); an empty list
     * when the file is not there.
     */
    public static List<String> load(String path) {
        cachePath = FileUtils.localPath(path);
        List<String> records = new ArrayList<String>();
        File file = new File(cachePath);
        if (!file.exists()) {
            return records;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    records.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Rewrites the file loaded last with the whole list.
     */
    public static synchronized void save(List<String> records) {
        if (cachePath == null || FileUtils.createFile(cachePath) == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(cachePath), StandardCharsets.UTF_8)) {
            for (String record : new ArrayList<String>(records)) {
                writer.write(record + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
