package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android_serialport_api.lib.SerialPortFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Set;

/** Job 8: a terminal on a serial line, played by the stand-in on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortCompanionTest {

    private Process mTerminal;
    private String mPath;
    private PclUtilities mPclUtilities;

    @Before
    public void setUp() throws Exception {
        File script = new File(System.getProperty("user.dir"), "../stubs/serial_terminal.py");
        mTerminal = new ProcessBuilder("python3", script.getPath(), "iSMP4").start();
        mPath = new BufferedReader(new InputStreamReader(mTerminal.getInputStream())).readLine();
        Application app = RuntimeEnvironment.getApplication();
        mPclUtilities = new PclUtilities(app, app.getPackageName(), "companion.txt");
    }

    @After
    public void tearDown() {
        mTerminal.destroy();
    }

    @Test
    public void terminalIsNamedFromItsAnswerAndActivated() {
        PclUtilities.SerialPortCompanion companion = mPclUtilities.getSerialPortCompanion(mPath);
        assertEquals("iSMP4", companion.getName());
        assertEquals(mPath, companion.getDeviceName());
        assertFalse(companion.isActivated());
        // The companion holds its port open until the app is done with it.
        companion.getSerialPortDevice().close();

        assertEquals(0, mPclUtilities.activateSerialPortCompanion(mPath, "iSMP4"));
        assertEquals(mPath + " iSMP4", mPclUtilities.getActivatedCompanion());
        assertTrue(mPclUtilities.getSerialPortCompanion(mPath).isActivated());
    }

    @Test
    public void missingPortGivesNothingAndStoresNothing() {
        assertNull(mPclUtilities.getSerialPortCompanion("/dev/no-such-port"));
        assertEquals(1, mPclUtilities.activateSerialPortCompanion("/dev/no-such-port", "iSMP4"));
        assertEquals("", mPclUtilities.getActivatedCompanion());
    }

    @Test
    public void serialPortDevicesAreTheFindersList() {
        assertEquals(Set.of(new SerialPortFinder().getAllDevicesPath()), mPclUtilities.getSerialPortDevices());
    }
}
