package app.gamesdk;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each operation position the dialogs pass to the operate log file.
 */
public class LogReporter {
    private static final LogReporter instance = new LogReporter();

    public static LogReporter getInstance() {
        return instance;
    }

    /**
     * Appends a line: the time in seconds, the position's enum and its constant.
     */
    public synchronized void log(Enum<?> position) {
        String path = FileUtils.localPath(ApiUrls.operateLogFile);
        if (FileUtils.createFile(path) == null) {
            return;
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            writer.write(DataUtils.currentTimeText() + " " + position.getDeclaringClass().getSimpleName() + " " + position.name() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
