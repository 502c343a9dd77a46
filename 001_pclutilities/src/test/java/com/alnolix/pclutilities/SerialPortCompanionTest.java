/*
 * Checks serial-port companions against serial_terminal.py, a Python process that opens a
 * pseudo-terminal, prints its path and answers with the name it was given. getSerialPortCompanion
 * probes a port and names the companion from the answer. The tests also cover activation, a
 * missing port, a terminal that gives no name, and the list of devices.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android_serialport_api.lib.SerialPort;
import android_serialport_api.lib.SerialPortFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** A terminal on a serial line, played by the stand-in on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortCompanionTest {

    private final List<Process> mTerminals = new ArrayList<>();
    private String mPath;
    private PclUtilities mPclUtilities;

    /** Starts a terminal that answers with the given name, and gives the path of its port. */
    private String startTerminal(String name) throws IOException {
        // Resolved from the test's working directory, in stubs one level up.
        File script = new File(System.getProperty("user.dir"), "../stubs/serial_terminal.py");
        Process terminal = new ProcessBuilder("python3", script.getPath(), name).start();
        mTerminals.add(terminal);
        // Reads only the first line of the process's output, the port path, and blocks until the
        // process prints it.
        return new BufferedReader(new InputStreamReader(terminal.getInputStream())).readLine();
    }

    @Before
    public void setUp() throws Exception {
        mPath = startTerminal("iSMP4");
        Application app = RuntimeEnvironment.getApplication();
        mPclUtilities = new PclUtilities(app, app.getPackageName(), "companion.txt");
    }

    @After
    public void tearDown() {
        // Destroys every terminal that was started, including those started inside a test.
        mTerminals.forEach(Process::destroy);
    }

    /** How many files of this process are open on the given path. */
    private static long openFiles(String path) throws IOException {
        // Each entry in /proc/self/fd is a link to what that descriptor has open, so counting the
        // links equal to path counts the open files on it; this works only on Linux.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(path);
                } catch (IOException e) {
                    // A descriptor that closed during the listing, or is not a link, is not
                    // counted.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void terminalIsNamedFromItsAnswerAndActivated() throws Exception {
        PclUtilities.SerialPortCompanion companion = mPclUtilities.getSerialPortCompanion(mPath);
        assertEquals("iSMP4", companion.getName());
        assertEquals(mPath, companion.getDeviceName());
        assertFalse(companion.isActivated());
        // The companion holds its port open until the app is done with it, and what the terminal
        // sends next reaches the app.
        SerialPort port = companion.getSerialPortDevice();
        // The read runs on another thread, so get can stop waiting after 2 seconds if no answer
        // comes.
        ExecutorService app = Executors.newSingleThreadExecutor();
        try {
            port.getOutputStream().write("ATI\r".getBytes());
            byte[] answer = new byte[64];
            int read = app.submit(() -> port.getInputStream().read(answer)).get(2, TimeUnit.SECONDS);
            // The terminal answers ATI with CR LF followed by its name.
            assertTrue(new String(answer, 0, read).startsWith("\r\niSMP4"));
        } finally {
            port.close();
            app.shutdownNow();
        }

        assertEquals(0, mPclUtilities.activateSerialPortCompanion(mPath, "iSMP4"));
        // Stored as the path and the name, separated by a space.
        assertEquals(mPath + " iSMP4", mPclUtilities.getActivatedCompanion());
        assertTrue(mPclUtilities.getSerialPortCompanion(mPath).isActivated());
    }

    @Test
    public void missingPortGivesNothingAndStoresNothing() {
        assertNull(mPclUtilities.getSerialPortCompanion("/dev/no-such-port"));
        // A port that can't be opened gives null, and activating it returns 1 and stores nothing.
        assertEquals(1, mPclUtilities.activateSerialPortCompanion("/dev/no-such-port", "iSMP4"));
        assertEquals("", mPclUtilities.getActivatedCompanion());
    }

    @Test
    public void terminalThatGivesNoNameIsNoCompanionAndItsPortIsClosed() throws Exception {
        String path = startTerminal("");
        assertNull(mPclUtilities.getSerialPortCompanion(path));
        // Zero means the probe closed the port after the empty answer.
        assertEquals(0, openFiles(path));
    }

    @Test
    public void serialPortDevicesAreTheFindersList() {
        // Both sides are turned into sets, so order and duplicates don't matter.
        assertEquals(Set.of(new SerialPortFinder().getAllDevicesPath()), mPclUtilities.getSerialPortDevices());
    }
}
