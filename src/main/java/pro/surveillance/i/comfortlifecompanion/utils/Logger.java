/*
 * Wraps android.util.Log. Each level logs to logcat and then, when AppOptions.WRITE_LOGS_TO_FILE
 * holds, appends a timestamped line to AppOptions.LOG_FILE_PATH. logDebug logs at debug level
 * under its own tag and also adds the text to LoginActivity's log when that screen is the current
 * one.
 */
package pro.surveillance.i.comfortlifecompanion.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.time.ZonedDateTime;

import pro.surveillance.i.comfortlifecompanion.AppOptions;
import pro.surveillance.i.comfortlifecompanion.activities.LoginActivity;

/**
 * Logs to logcat, to AppOptions.LOG_FILE_PATH when AppOptions.WRITE_LOGS_TO_FILE, and (logDebug)
 * to the login screen's debug log.
 */
public abstract class Logger {

    private static final String TAG = "Logger";

    public static void d(String tag, String message) {
        Log.d(tag, message);
        writeToFile("D", tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
        writeToFile("I", tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
        writeToFile("W", tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
        writeToFile("E", tag, message);
    }

    public static void logDebug(String message) {
        d(TAG, message);
        LoginActivity loginActivity = LoginActivity.getAsCurrentActivity();
        if (loginActivity != null) {
            loginActivity.addLog(message);
        }
    }

    /**
     * Synchronized so that lines from several threads, such as the UDP listener and the main
     * thread, don't interleave. The file is opened in append mode and closed for each line, which
     * looks like "<ZonedDateTime> E/CLAPI: message".
     */
    private static synchronized void writeToFile(String level, String tag, String message) {
        if (!AppOptions.WRITE_LOGS_TO_FILE) {
            return;
        }
        try (FileWriter writer = new FileWriter(AppOptions.LOG_FILE_PATH, true)) {
            writer.write(ZonedDateTime.now() + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            // Goes only to logcat, through Log rather than Logger, so a failing file write cannot
            // call writeToFile again.
            Log.e(TAG, "writeToFile -- " + e.getMessage());
        }
    }
}
