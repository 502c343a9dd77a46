/*
 * Checks the logging paths end to end through PclUtilities and PclLog: the default file listener,
 * a file at a given path, the logcat listener and a listener added by the app. The logging state
 * is static, so each test relies on tearDown to turn logging back on and restore the file
 * listener. File writes happen on the writer thread, so the tests wait on the file with Poll.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnolix.pclutilities.stubs.UsbTerminals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The library is created, and logs to a file, through logcat or to the app. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static final String TAG = "LoggingTest";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private PclUtilities mPclUtilities;
    private File mLogFile;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPclUtilities = new PclUtilities(mApp, mApp.getPackageName(), "companion.txt");
        // The default path: PclUtilitiesLog.txt in the app's external files folder.
        mLogFile = new File(mApp.getExternalFilesDir(null), "PclUtilitiesLog.txt");
    }

    @After
    public void tearDown() {
        // Back to the default: logging on, into the file.
        mPclUtilities.setLog(true);
        mPclUtilities.setLogCat(false);
    }

    private static String read(File file) {
        try {
            // A file that is not yet created reads as empty text.
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void constructorsLoadLibrariesAndSetUpLoggingAndTables() throws Exception {
        assertTrue(mPclUtilities.isLog());
        assertFalse(mPclUtilities.getLogCatSet());
        assertTrue(PclUtilities.isIngenicoBtDevice("00:03:81:11:22:33"));
        // getUsbSerialPort returns a port here only because the constructor loaded the USB id
        // table.
        assertNotNull(mPclUtilities.getUsbSerialPort(UsbTerminals.device("/dev/bus/usb/009/001",
                IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, null)));

        File path = mFolder.newFile("own.log");
        // Both false arguments start it with logging and logcat off, and the path replaces the
        // default file.
        PclUtilities quiet = new PclUtilities(mApp, mApp.getPackageName(), "companion.txt", false, false, path.getPath());
        assertFalse(quiet.isLog());
        // Written while logging is off, so it must never show up in the file.
        PclLog.i(TAG, "not logged");
        quiet.setLog(true);
        PclLog.i(TAG, "into %s", "the given path");
        // Waits up to 10 seconds, because the line is written on the writer thread, not by
        // PclLog.i.
        Poll.until("a line in the given file", () -> read(path).contains("INF " + TAG + " into the given path\r\n"));
        assertFalse(read(path).contains("not logged"));
    }

    @Test
    public void eachLevelIsWrittenAsDateLevelTagMessage() throws Exception {
        PclLog.i(TAG, "answer %d", 42);
        PclLog.w(TAG, "IOException: cut");
        PclLog.e(TAG, "IOException: kept");
        // A message without arguments is no format: its percent sign stays as it is.
        PclLog.logMessage(42, TAG, "raw 100% bytes".getBytes());
        Poll.until("four lines", () -> read(mLogFile).contains("raw 100% bytes"));
        String log = read(mLogFile);
        // A line starts with a two-digit month and day and the time to milliseconds, then the
        // level, tag and message, ended by CRLF.
        assertTrue(log, log.matches("(?s).*\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INF " + TAG + " answer 42\r\n.*"));
        // A warning whose message starts with "IOException: " has that prefix rewritten to "IO -
        // Internal:: ", while the error below keeps it.
        assertTrue(log, log.contains(" WRN " + TAG + " IO - Internal:: cut\r\n"));
        assertTrue(log, log.contains(" ERR " + TAG + " IOException: kept\r\n"));
        // Level 42 is written as VRB, and the byte array is logged as text.
        assertTrue(log, log.contains(" VRB " + TAG + " raw 100% bytes\r\n"));
    }

    @Test
    public void setLogFalseWritesNothing() throws Exception {
        mPclUtilities.setLog(false);
        assertFalse(mPclUtilities.isLog());
        PclLog.i(TAG, "hidden");
        mPclUtilities.setLog(true);
        PclLog.i(TAG, "shown");
        // Only the later line is awaited; one writer takes events in order, so the earlier line
        // would already be in the file if it had been queued.
        Poll.until("the line logged after setLog(true)", () -> read(mLogFile).contains("shown"));
        assertFalse(read(mLogFile).contains("hidden"));
    }

    @Test
    public void pastOneMebibyteTheFileRotates() throws Exception {
        File logFile0 = new File(mLogFile.getParentFile(), "PclUtilitiesLog0.txt");
        String big = "x".repeat(600_000);
        // Each line is 600,000 characters plus its prefix. After the second line the file is over
        // 1,048,576 bytes, so it is copied to PclUtilitiesLog0.txt and emptied, and the third line
        // starts a new file.
        PclLog.i(TAG, big);
        PclLog.i(TAG, big);
        PclLog.i(TAG, "after rotation");
        Poll.until("the line after rotation", () -> read(mLogFile).contains("after rotation"));
        assertTrue(logFile0.length() > 1024 * 1024);
        assertFalse(read(mLogFile).contains(big));
    }

    /**
     * Finds child processes of this JVM whose command line is logcat writing to the given path.
     */
    private static List<ProcessHandle> logcats(File path) {
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("logcat -f " + path.getPath()))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void logcatStartsOnFirstEventAndStopsWhenReplaced() throws Exception {
        File path = new File(mFolder.getRoot(), "logcat.txt");
        mPclUtilities = new PclUtilities(mApp, mApp.getPackageName(), "companion.txt", true, true, path.getPath());
        assertTrue(mPclUtilities.getLogCatSet());
        // No logcat process runs before the first event.
        assertTrue(logcats(path).isEmpty());
        PclLog.i(TAG, "first event");
        Poll.until("logcat's file", path::exists);
        List<ProcessHandle> logcat = logcats(path);
        assertEquals(1, logcat.size());
        PclLog.i(TAG, "second event");
        // A second event reuses the running process.
        assertEquals(1, logcats(path).size());

        mPclUtilities.setLogCat(false);
        assertFalse(mPclUtilities.getLogCatSet());
        // Replacing the logcat listener stops its process.
        Poll.until("logcat stopped", () -> !logcat.get(0).isAlive());

        mPclUtilities.setLogCat(true);
        PclLog.i(TAG, "event");
        assertEquals(1, logcats(path).size());
        mPclUtilities.setLogCat(false);
        Poll.until("logcat stopped again", () -> logcats(path).isEmpty());
    }

    @Test
    public void appListenerReceivesEventsUntilRemoved() {
        List<PclLog.Log> events = new CopyOnWriteArrayList<>();
        PclLog.Listener listener = new PclLog.Listener() {
            @Override
            public void onLogEvent(PclLog.Log log) {
                events.add(log);
            }
        };
        mPclUtilities.setLog(false);
        PclLog.addListener(listener);
        // Adding a listener turns logging back on.
        assertTrue(mPclUtilities.isLog());
        PclLog.d(TAG, "to the app");
        // Read without polling, because the app listener has already been called when PclLog.d
        // returns.
        PclLog.Log last = events.get(events.size() - 1);
        assertEquals(PclLog.Level.DBG, last.getLevel());
        assertEquals(TAG, last.getTag());
        assertEquals("to the app", last.getMessage());

        // Only the registered listener is removed.
        PclLog.removeListener(new PclLog.Listener() {
            @Override
            public void onLogEvent(PclLog.Log log) {
            }
        });
        PclLog.d(TAG, "still to the app");
        assertEquals("still to the app", events.get(events.size() - 1).getMessage());

        // Once removed, the listener receives nothing more.
        PclLog.removeListener(listener);
        int count = events.size();
        PclLog.d(TAG, "to nobody");
        assertEquals(count, events.size());
    }
}
