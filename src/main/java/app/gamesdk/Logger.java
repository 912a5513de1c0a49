/*
 * A static logger that filters each message by a level threshold, echoes it to logcat when console
 * output is on, and appends it to a per-day text file when file logging is on. Each public method
 * compares logLevel with its own rank (debug 4, info 3, warn 2, error 1) and then calls
 * writeToFile, which first makes sure the log folder under StorageUtil.getSdcardPath exists. Both
 * switches and the level are private, start at the values shown and are not assigned anywhere in
 * the class.
 */
package app.gamesdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static boolean consoleEnabled = false; //控制台输出开关
    private static boolean fileLogEnabled = false; //文件日志开关
    private static String defaultTag = "YX3X_SDK";//默认的日志标记
    private static String logFileSuffix = "_vsg_sdk_log.txt"; //日志文件后缀
    private static String logDirName = "/VSG_SDK/log/";//日志文件目录
    /**
     * timestampFormat prefixes each entry, while dateFormat names the file, so each calendar day
     * gets its own file.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //时间戳格式化
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //日期格式化
    /**
     * A message passes when logLevel is at least its rank, so 4 keeps every level and 1 keeps only
     * errors.
     */
    private static int logLevel = 4;//日志等级  1错误  2警告  3信息  4调试

    // 调试消息
    public static void debug(String message) {
        debugWithTag(defaultTag, message);
    }

    // 调试消息
    public static void debugWithTag(String tag, String message) {
        if (logLevel >= 4) {
            if (consoleEnabled) {
                Log.d(tag, message); // 控制台输出
            }
            writeToFile("Debug", tag, message);
        }
    }

    // 写入文件日志
    private static void writeToFile(String level, String tag, String message) {
        // The file switch is checked separately from the console switch; when it is off, this
        // returns before any storage access.
        if (!fileLogEnabled) { //未开启日志
            return;
        }
        if (!ensureLogDir()) {
            return;//SD卡不存在
        }
        Date curTime = new Date();
        String todayDateStr = dateFormat.format(curTime);
        // The fields are joined by four spaces in this order: timestamp, level word such as Debug,
        // tag, message.
        String logMessage = timestampFormat.format(curTime) + "    " + level + "    " + tag + "    " + message;
        String saveDirPath = new File(StorageUtil.getSdcardPath(), logDirName).getAbsolutePath();
        // Every write on the same day appends to the same file, and the next day starts a new
        // file.
        File logFile = new File(saveDirPath, todayDateStr + logFileSuffix);
        // Append mode keeps earlier entries, and try-with-resources closes both writers, which
        // flushes the line.
        try (FileWriter fileWriter = new FileWriter(logFile, true);
             BufferedWriter writer = new BufferedWriter(fileWriter)) {
            writer.write(logMessage);
            writer.newLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 创建日志目录
    private static boolean ensureLogDir() {
        String sdcardPath = StorageUtil.getSdcardPath();
        // An empty path from StorageUtil means there is no storage, and file output is skipped for
        // this call.
        if (!sdcardPath.equals("")) {
            // SD卡存在时执行
            // 构建日志目录
            File file = new File(sdcardPath, logDirName);
            // true is returned whenever the path is non-empty, whether or not mkdirs succeeded. A
            // folder that could not be created shows up later as an IOException printed by
            // writeToFile.
            if (!file.exists() || !file.isDirectory()) {
                Log.d(defaultTag, "创建Log目录");
                try {
                    file.mkdirs();
                } catch (Exception e1) {
                    Log.d("_tag", e1.toString());
                }
            }
            return true; // 执行成功
        } else {
            Log.d(defaultTag, "SD卡不存在");
            return false; // SD卡不存在
        }
    }

    // 普通消息
    public static void info(String message) {
        infoWithTag(defaultTag, message);
    }

    // 普通消息
    public static void infoWithTag(String tag, String message) {
        if (logLevel >= 3) {
            if (consoleEnabled) {
                Log.i(tag, message);
            }
            writeToFile("Info", tag, message);
        }
    }

    // 警告消息
    public static void warn(String message) {
        warnWithTag(defaultTag, message);
    }

    // 警告消息
    public static void warnWithTag(String tag, String message) {
        if (logLevel >= 2) {
            if (consoleEnabled) {
                Log.w(tag, message); // 控制台输出
            }
            writeToFile("Warn", tag, message);
        }
    }

    // 输出错误
    public static void error(String tag, String err) {
        if (logLevel >= 1) {
            if (consoleEnabled) {
                Log.e(tag, err); // 控制台输出
            }
            writeToFile("Error", tag, err); // 写入文件日志
        }
    }
}
