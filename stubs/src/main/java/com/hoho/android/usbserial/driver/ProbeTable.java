/*
 * Replacement for the USB-serial driver library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Maps a (vendor id, product id) pair to the driver class that serves it. */
public class ProbeTable {

    private final Map<Long, Class<? extends UsbSerialDriver>> mDrivers = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        synchronized (mDrivers) {
            mDrivers.put(key(vendorId, productId), driverClass);
        }
        return this;
    }

    /**
     * This lookup is package-private here, while the library's findDriver is public.
     */
    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        synchronized (mDrivers) {
            return mDrivers.get(key(vendorId, productId));
        }
    }

    private static Long key(int vendorId, int productId) {
        return ((long) vendorId << 32) | (productId & 0xFFFFFFFFL);
    }
}
