package com.alnolix.pclutilities;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proxy of android.util.Log
 * Formats log messages and sends them to the registered listener when logging is enabled.
 */
public class PclLog {

    // Replaces EXCEPTION_KEY in messages below error level
    static final String EXCEPTION_TAG = " - Internal:";
    /**
     * Below ERR, every occurrence of this text in a message is replaced by EXCEPTION_TAG. For
     * example, "IOException: x" becomes "IO - Internal:: x".
     */
    static final String EXCEPTION_KEY = "Exception";

    public enum Level {
        VRB(android.util.Log.VERBOSE),/*!< Verbose level */
        DBG(android.util.Log.DEBUG),/*!< Debug level */
        INF(android.util.Log.INFO),/*!< Information level */
        WRN(android.util.Log.WARN),/*!< Warning level */
        ERR(android.util.Log.ERROR);/*!< Error level */
        private final int mValue;

        Level(int value) {
            mValue = value;
        }

        int getValue() {
            return mValue;
        }

        /**
         * An unmatched value falls back to VRB, so an unexpected int level is logged as verbose
         * and never fails.
         */
        static Level getLevel(int value) {
            for (Level level : Level.values()) {
                if (level.getValue() == value) {
                    return level;
                }
            }
            return VRB;
        }

    }

    public static class Log implements Serializable {
        /**
         * Each Log has its own formatter, because SimpleDateFormat is not thread-safe. The pattern
         * has no year.
         */
        private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        Level mLevel;
        Date mDate;
        String mTag;
        String mMessage;

        public Log(@Nullable String tag, @Nullable Date date, @Nullable Level level, @Nullable String message) {
            mLevel = level;
            mDate = date;
            mMessage = message;
            mTag = tag;
        }

        public String getTag() {
            return mTag;
        }

        public Date getDate() {
            return mDate;
        }

        public String getMessage() {
            // Requires a non-null message and level. Each CRLF pair becomes one space, so a
            // multi-line stack trace fits on a single line.
            String message = mMessage.replace("\r\n", " ");
            // ERR messages keep their original text, including the word "Exception".
            if (mLevel.getValue() < Level.ERR.getValue()) {
                return message.replace(EXCEPTION_KEY, EXCEPTION_TAG);
            }
            return message;
        }

        public Level getLevel() {
            return mLevel;
        }

        @Override
        public String toString() {
            // Also requires a non-null date.
            return String.format("%1s %2s %3s %4s", mSimpleDateFormat.format(mDate), mLevel.name(), mTag, getMessage());
        }
    }


    public static abstract class Listener {
        /**
         * Set to true by remove() and back to false by load(). Subclasses read it to know whether
         * they are still registered.
         */
        protected AtomicBoolean mRemoved = new AtomicBoolean(false);

        public abstract void onLogEvent(Log log) throws InterruptedException;

        void load() {
            mRemoved.set(false);
        }

        void remove() {
            mRemoved.set(true);
        }
    }


    /**
     * Send a log message to the listener if log is enable
     *
     * @param level  the VERBOSE, INFO, DEBUG, WARNING, ERROR log level
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string, sent as it is when args is empty
     * @param args   a @NonNull Object array containing format arguments
     */
    private static void sendLog(PclLog.Level level, String tag, String format, Object... args) {

        // The enabled flag is checked before String.format, so disabled logging does no formatting
        // work.
        if (PclLogManager.isLog()) {
            Date date = Calendar.getInstance().getTime();
            String msg = args.length == 0 ? format : String.format(format, args);
            PclLogManager.log(level, tag, msg, date);
        }
    }

    public static void v(String tag, Exception e) {
        sendLog(Level.VRB, tag, android.util.Log.getStackTraceString(e));
    }

    /**
     * Send a verbose level log message.
     * The message is formatted only if logging is enabled.
     *
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string
     * @param args   a @NonNull Object array containing format arguments
     */
    public static void v(String tag, String format, Object... args) {
        sendLog(Level.VRB, tag, format, args);
    }

    public static void d(String tag, Exception e) {
        sendLog(Level.DBG, tag, android.util.Log.getStackTraceString(e));
    }

    /**
     * Send a debug level log message
     * The message is formatted only if logging is enabled.
     *
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string
     * @param args   a @NonNull Object array containing format arguments
     */
    public static void d(String tag, String format, Object... args) {
        sendLog(Level.DBG, tag, format, args);
    }


    public static void i(String tag, Exception e) {
        sendLog(Level.INF, tag, android.util.Log.getStackTraceString(e));
    }

    /**
     * Send an information level log message
     * The message is formatted only if logging is enabled.
     *
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string
     * @param args   a @NonNull Object array containing format arguments
     */
    public static void i(String tag, String format, Object... args) {
        sendLog(Level.INF, tag, format, args);
    }

    public static void w(String tag, Exception e) {
        sendLog(Level.WRN, tag, android.util.Log.getStackTraceString(e));
    }

    /**
     * Send a warning level log message
     * The message is formatted only if logging is enabled.
     *
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string
     * @param args   a @NonNull Object array containing format arguments
     */
    public static void w(String tag, String format, Object... args) {
        sendLog(Level.WRN, tag, format, args);
    }

    public static void e(String tag, Exception e) {
        sendLog(Level.ERR, tag, android.util.Log.getStackTraceString(e));
    }

    /**
     * Send a error level log message
     * The message is formatted only if logging is enabled.
     *
     * @param tag    a @NonNull constant string identifying the source of a log message
     * @param format a @NonNull constant containing a formatted string
     * @param args   a @NonNull Object array containing format arguments
     */
    public static void e(String tag, String format, Object... args) {
        sendLog(PclLog.Level.ERR, tag, format, args);
    }

    /**
     * Send a log message given as bytes
     *
     * @param level   the log level
     * @param tag     a @NonNull constant string identifying the source of a log message
     * @param message a @NonNull constant containing array of bytes
     */
    public static void logMessage(int level, String tag, byte[] message) {
        // Bytes are decoded with the platform default charset. The int level goes through
        // Level.getLevel, so unknown levels log as VRB.
        sendLog(PclLog.Level.getLevel(level), tag, new String(message));
    }


    /**
     * Register the log listener and enable logging
     *
     * @param listener the listener to add
     */
    public static void addListener(Listener listener) {
        // The listener is set before logging is switched on.
        PclLogManager.setLogListener(listener);
        PclLogManager.setLog(true);
    }


    /**
     * Clears the listener only if it is the registered instance. The logging flag is left as it
     * is, and the listener's own remove() is not called here.
     */
    public static void removeListener(Listener listener) {
        Listener l = PclLogManager.getLogListener();
        if (l == listener) {
            PclLogManager.setLogListener(null);
        }
    }

}
