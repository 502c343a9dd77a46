/*
 * Checks USB companions on Robolectric's UsbManager. attach adds a UsbDevice with a given vendor,
 * product, product name and permission, and getUsbCompanions and getUsbCompanion probe the listed
 * devices and name each one from its answer. UsbError reports denied or silent devices to
 * registered listeners on the main looper. The tests also cover activation, the reuse of an opened
 * companion, and adding a vendor and product id at run time.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alnolix.pclutilities.stubs.UsbTerminals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** USB companions, answered by the terminal stand-in, and USB errors. */
@RunWith(RobolectricTestRunner.class)
public class UsbCompanionTest {

    /** UsbError drops an event equal to the last one, so each device gets a name of its own. */
    private static int sDeviceNumber = 0;

    private UsbManager mUsbManager;
    private PclUtilities mPclUtilities;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        mUsbManager = app.getSystemService(UsbManager.class);
        mPclUtilities = new PclUtilities(app, app.getPackageName(), "companion.txt");
    }

    private UsbDevice attach(int vendorId, int productId, String productName, boolean permission) {
        // Each call uses a new path under /dev/bus/usb/001, so no two devices share a name and no
        // error event is dropped as equal to the last.
        UsbDevice device = UsbTerminals.device("/dev/bus/usb/001/" + (++sDeviceNumber), vendorId, productId, productName);
        // The flag decides whether the app holds permission for the device.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private static Set<String> names(Set<? extends PclUtilities.Companion> companions) {
        Set<String> names = new HashSet<>();
        for (PclUtilities.Companion companion : companions) {
            names.add(companion.getName());
        }
        return names;
    }

    @Test
    public void listedTerminalsAreFoundByTheirAnswers() {
        UsbDevice desk = attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500", true);
        UsbDevice telium = attach(IngenicoUsbId.VENDOR_SAGEM, IngenicoUsbId.SAGEM_TELIUM, "EFT930", true);
        // A device with an unlisted vendor id is not probed, even with a known product id.
        attach(0x1234, IngenicoUsbId.INGENICO_DESK3xxx, "Other", true);

        assertEquals(Set.of("Desk3500", "EFT930"), names(mPclUtilities.getUsbCompanions()));
        // getUsbDevices lists only the devices whose ids are in the table.
        assertEquals(Set.of(desk, telium), mPclUtilities.getUsbDevices());
    }

    @Test
    public void activatedCompanionIsStoredAndMarked() {
        UsbDevice desk = attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500", true);
        assertFalse(mPclUtilities.getUsbCompanion(desk).isActivated());

        assertEquals(0, mPclUtilities.activateUsbCompanion("Desk3500"));
        assertEquals("Desk3500", mPclUtilities.getActivatedCompanion());
        assertTrue(mPclUtilities.getUsbCompanion(desk).isActivated());
        // A name that no attached companion has gives 1.
        assertEquals(1, mPclUtilities.activateUsbCompanion("Unknown"));
    }

    @Test
    public void errorsReachListenersOnTheMainLooper() {
        List<UsbError.Event> events = new ArrayList<>();
        UsbError.EventListener listener = new UsbError.EventListener() {
            @Override
            protected void onUsbErrorEvent(UsbError.Event event) {
                // Fails the test if an event is delivered off the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                events.add(event);
            }
        };
        mPclUtilities.addUsbErrorEventListener(listener);
        try {
            UsbDevice denied = attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500", false);
            assertTrue(mPclUtilities.getUsbCompanions().isEmpty());
            // Events are posted rather than delivered during getUsbCompanions, so none arrive
            // before the looper is idled.
            assertTrue(events.isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, events.size());
            assertEquals(UsbError.Type.USB_HAS_NOT_PERMISSION, events.get(0).getType());
            assertEquals(denied, events.get(0).getDevice());

            // A null product name makes the device give no answer, so getUsbCompanion returns null
            // and reports USB_NO_RESPONSE.
            UsbDevice silent = attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, null, true);
            assertNull(mPclUtilities.getUsbCompanion(silent));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, events.size());
            assertEquals(UsbError.Type.USB_NO_RESPONSE, events.get(1).getType());
            assertEquals(silent, events.get(1).getDevice());
        } finally {
            mPclUtilities.removeUsbErrorEventListener(listener);
        }
        // After removal, a denied device adds no event to the list.
        mPclUtilities.getUsbCompanion(attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
    }

    @Test
    public void openedCompanionIsReturnedWithoutProbingUntilClosed() {
        UsbDevice desk = attach(IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500", true);
        PclUtilities.UsbCompanion companion = mPclUtilities.getUsbCompanion(desk);
        assertNotNull(companion.openDevice());
        try {
            // While the device is open, both calls return the same object instead of probing
            // again.
            assertSame(companion, mPclUtilities.getUsbCompanion(desk));
            assertSame(companion, mPclUtilities.getConnectedUsbCompanion(desk));
        } finally {
            companion.closeDevice();
        }
        // After closeDevice each call probes again and builds a new companion.
        assertNotSame(companion, mPclUtilities.getUsbCompanion(desk));
        PclUtilities.UsbCompanion probed = mPclUtilities.getConnectedUsbCompanion(desk);
        assertNotSame(companion, probed);
        assertEquals("Desk3500", probed.getName());
    }

    @Test
    public void addAuthorizedVidPidMakesAProductProbeable() {
        UsbDevice device = attach(IngenicoUsbId.VENDOR_INGENICO, 0x0FF1, "Desk1600", true);
        // Product 0x0FF1 is not in the table, so there is no serial port and no companion.
        assertNull(mPclUtilities.getUsbSerialPort(device));
        assertTrue(mPclUtilities.getUsbCompanions().isEmpty());

        // Adding the pair returns true and makes the device probeable without attaching it again.
        assertTrue(mPclUtilities.AddAuthorizedVidPid(IngenicoUsbId.VENDOR_INGENICO, 0x0FF1));
        assertNotNull(mPclUtilities.getUsbSerialPort(device));
        assertEquals("Desk1600", mPclUtilities.getUsbCompanion(device).getName());
    }
}
