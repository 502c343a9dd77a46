/*
 * Checks, on Robolectric's shadowed Bluetooth adapter, which bonded devices PclUtilities reports
 * as companions, how the authorized address prefixes filter them, and how an activated companion
 * is stored and shown as activated. Each test starts with Bluetooth on, BLUETOOTH_CONNECT granted
 * and two bonded devices, of which only TERMINAL's prefix is authorized by default.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Paired Bluetooth companions and the stored companion. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCompanionTest {

    private static final String TERMINAL = "00:03:81:AA:BB:01";
    private static final String PHONE = "7A:7B:7C:00:00:01";

    private Application mApp;
    private BluetoothAdapter mAdapter;
    private PclUtilities mPclUtilities;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Without this permission GetPairedCompanions returns null, as the last test shows.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mAdapter).setBondedDevices(Set.of(device(TERMINAL, "iCT250"), device(PHONE, "Phone")));
        // The package name must be the app's own for an activated companion to be stored, as
        // anotherPackageStoresNothing shows.
        mPclUtilities = new PclUtilities(mApp, mApp.getPackageName(), "companion.txt");
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Keys companions by address, so the assertions do not depend on set order.
     */
    private static Map<String, PclUtilities.BluetoothCompanion> byAddress(Set<PclUtilities.BluetoothCompanion> companions) {
        Map<String, PclUtilities.BluetoothCompanion> byAddress = new HashMap<>();
        for (PclUtilities.BluetoothCompanion companion : companions) {
            byAddress.put(companion.getBluetoothDevice().getAddress(), companion);
        }
        return byAddress;
    }

    @Test
    public void pairedDevicesAreFilteredOnAuthorizedPrefixes() {
        Map<String, PclUtilities.BluetoothCompanion> filtered = byAddress(mPclUtilities.GetPairedCompanions());
        assertEquals(Set.of(TERMINAL), filtered.keySet());
        assertEquals("iCT250", filtered.get(TERMINAL).getName());
        // Passing false skips the prefix filter and lists every bonded device.
        assertEquals(Set.of(TERMINAL, PHONE), byAddress(mPclUtilities.GetPairedCompanions(false)).keySet());

        assertFalse(PclUtilities.isIngenicoBtDevice(PHONE));
        // A full address is not accepted as a prefix, while its first three bytes are, and after
        // that PHONE passes the filter too.
        assertFalse(mPclUtilities.AddAuthorizedBTAddr(PHONE));
        assertTrue(mPclUtilities.AddAuthorizedBTAddr("7A:7B:7C"));
        assertTrue(PclUtilities.isIngenicoBtDevice(PHONE));
        assertEquals(Set.of(TERMINAL, PHONE), byAddress(mPclUtilities.GetPairedCompanions()).keySet());
    }

    @Test
    public void activatedCompanionIsStoredAndMarked() {
        // Before any activation the stored companion reads as an empty string.
        assertEquals("", mPclUtilities.getActivatedCompanion());
        assertEquals(0, mPclUtilities.ActivateCompanion(TERMINAL));
        assertEquals(TERMINAL, mPclUtilities.getActivatedCompanion());
        assertTrue(byAddress(mPclUtilities.GetPairedCompanions()).get(TERMINAL).isActivated());

        // An address that is not bonded gives 1 and leaves the stored companion as it was.
        assertEquals(1, mPclUtilities.ActivateCompanion("00:03:81:00:00:99"));
        assertEquals(TERMINAL, mPclUtilities.getActivatedCompanion());
    }

    @Test
    public void noCompanionsWithoutPermissionOrWithBluetoothOff() {
        // With the adapter turned off the result is also null rather than an empty set.
        shadowOf(mAdapter).setEnabled(false);
        assertNull(mPclUtilities.GetPairedCompanions());
        shadowOf(mAdapter).setEnabled(true);
        shadowOf(mApp).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertNull(mPclUtilities.GetPairedCompanions());
    }

    @Test
    public void anotherPackageStoresNothing() {
        // With another package name, activation returns 1 and nothing is stored.
        PclUtilities other = new PclUtilities(mApp, "com.example.other", "companion.txt");
        assertEquals(1, other.ActivateCompanion(TERMINAL));
        assertEquals("", other.getActivatedCompanion());
    }
}
