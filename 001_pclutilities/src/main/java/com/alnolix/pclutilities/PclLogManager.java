/*
 * Keeps the library-wide logging state in static volatile fields and routes each event. log first
 * prints the event to android.util.Log, then hands it to the one registered listener.
 * setLogListener and setLogPath are synchronized together, so a file listener always receives the
 * path that is current when it is registered or when the path changes.
 */
package com.alnolix.pclutilities;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * Holds the logging state shared by the whole library: whether logging is on, the log file's
 * path and the listener that the log events go to.
 */
/*package*/ class PclLogManager {

    private static final String FILE_NAME = "PclUtilitiesLog.txt";

    /**
     * Volatile, so a change made on one thread is seen by the log writer and by other callers
     * without locking.
     */
    private static volatile boolean mLogEnabled = true;
    private static volatile PclLog.Listener mLogListener = null;
    private static volatile String mLogPath = null;

    private PclLogManager() {
    }

    static void setLog(boolean yes) {
        mLogEnabled = yes;
    }

    static boolean isLog() {
        return mLogEnabled;
    }

    /**
     * A listener that replaces another removes it, and is given the log path and loaded. Null only
     * clears the registered listener.
     */
    static synchronized void setLogListener(PclLog.Listener listener) {
        PclLog.Listener old = mLogListener;
        if (listener != null) {
            // Registering the same listener again does not remove it, so its thread and state
            // survive.
            if (old != null && old != listener) {
                old.remove();
            }
            // The path is copied in before load, so a file listener never starts without the
            // current path, which may still be null.
            if (listener instanceof FilePclLogListener) {
                ((FilePclLogListener) listener).mPath.set(mLogPath);
            }
            listener.load();
        }
        mLogListener = listener;
    }

    static PclLog.Listener getLogListener() {
        return mLogListener;
    }

    static boolean isLogcat() {
        return mLogListener instanceof LogcatPclLogListener;
    }

    /**
     * A null path means PclUtilitiesLog.txt in the application's external files folder.
     */
    static synchronized void setLogPath(Context context, String path) {
        if (path == null) {
            path = new File(context.getExternalFilesDir(null), FILE_NAME).getPath();
        }
        mLogPath = path;
        PclLog.Listener listener = mLogListener;
        if (listener instanceof FilePclLogListener) {
            ((FilePclLogListener) listener).mPath.set(path);
        }
    }

    /**
     * Sends the message to android.util.Log at the level's priority, then to the listener.
     */
    static void log(PclLog.Level level, String tag, String message, Date date) {
        // Logcat always receives the message, whether or not a listener is registered.
        android.util.Log.println(level.getValue(), tag, message);
        PclLog.Listener listener = mLogListener;
        if (listener != null) {
            try {
                listener.onLogEvent(new PclLog.Log(tag, date, level, message));
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the listener's blocking call cleared, so the
                // calling thread can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
