package com.pelvaro;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each call goes to android.util.Log and, once {@link #initialize(Context)} has run,
 * is also appended to LOG_FILE in the LOG_DIR folder of the app's files dir (the file the support
 * bundle zips).
 */
public final class Log {
    public static final String LOG_DIR = "logs";
    public static final String LOG_FILE = "app.log";

    private static File logFile;

    private Log() {
    }

    /**
     * Starts the file log under the app's files dir; calls made before this go to logcat only.
     */
    public static synchronized void initialize(Context context) {
        File dir = new File(context.getFilesDir(), LOG_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            android.util.Log.w("Log", "Cannot create log folder " + dir);
            return;
        }
        logFile = new File(dir, LOG_FILE);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        write("V", tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        write("D", tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        if (logFile == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer out = new FileWriter(logFile, true)) {
            out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            if (tr != null) {
                out.write(getStackTraceString(tr) + "\n");
            }
        } catch (IOException e) {
            android.util.Log.w("Log", "Cannot write " + logFile, e);
        }
    }
}
