/*
 * Drives the library end to end under Robolectric, with main running the single test through
 * JUnitCore and turning its result into the exit status. The test first fills the simulated
 * system: the Bluetooth permission, an enabled adapter with two bonded devices, one attached USB
 * device and a thread sending network discovery answers. Only then is PclUtilities built and asked
 * for its Bluetooth, USB and IP terminals, whose names are printed. The network sender is stopped
 * before the last step activates one Bluetooth companion by its address.
 */
package com.alnolix.pclutilities.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbManager;

import com.alnolix.pclutilities.IngenicoUsbId;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.stubs.NetworkTerminal;
import com.alnolix.pclutilities.stubs.UsbTerminals;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * What an app does with the library, under Robolectric (the host of Android code here): two paired
 * Bluetooth terminals, a USB terminal and a terminal on the network, played by the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    public static void main(String[] args) {
        // Running the test class through JUnitCore lets it start as a plain program; any failure
        // prints its trace to stderr and makes the exit status 1.
        Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's user grants the Bluetooth permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The two devices are added to a set, and that set becomes the adapter's whole bonded list
        // in this environment.
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(bluetoothDevice("54:7F:54:12:34:56", "Move5000"));
        paired.add(bluetoothDevice("00:03:81:65:43:21", "iCT250"));
        shadowOf(adapter).setBondedDevices(paired);

        UsbManager usbManager = app.getSystemService(UsbManager.class);
        shadowOf(usbManager).addOrUpdateUsbDevice(UsbTerminals.device("/dev/bus/usb/001/002",
                IngenicoUsbId.VENDOR_INGENICO, IngenicoUsbId.INGENICO_DESK3xxx, "Desk3500"), true);

        // The sender thread starts here, before PclUtilities is built, so answers for "Lane3000"
        // with MAC 00:03:81:0A:0B:0C reach port 65003 every 50 ms while getIPTerminals runs.
        NetworkTerminal network = new NetworkTerminal(NetworkTerminal.answer("Lane3000",
                new byte[] {0x00, 0x03, (byte) 0x81, 0x0A, 0x0B, 0x0C})).start();

        PclUtilities pclUtilities = new PclUtilities(app, app.getPackageName(), "companion.txt");
        for (PclUtilities.BluetoothCompanion companion : pclUtilities.GetPairedCompanions()) {
            System.out.println("Bluetooth: " + companion.getName() + " " + companion.getBluetoothDevice().getAddress());
        }
        for (PclUtilities.UsbCompanion companion : pclUtilities.getUsbCompanions()) {
            System.out.println("USB: " + companion.getName() + " " + companion.getUsbDevice().getDeviceName());
        }
        try {
            for (PclUtilities.IpTerminal terminal : pclUtilities.getIPTerminals()) {
                System.out.println("IP: " + terminal);
            }
        } finally {
            // stop() interrupts and joins the sender, and the finally block ends it even when
            // getIPTerminals throws.
            network.stop();
        }

        // The address is the "Move5000" device paired above.
        System.out.println("ActivateCompanion(54:7F:54:12:34:56): " + pclUtilities.ActivateCompanion("54:7F:54:12:34:56"));
        System.out.println("Activated companion: " + pclUtilities.getActivatedCompanion());
    }

    private static BluetoothDevice bluetoothDevice(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }
}
