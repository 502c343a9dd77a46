/*
 * Replacement for the USB-serial driver library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    /** Opens the port on a connection to its device; close() releases both. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Reads into dest, waiting at most timeoutMs; gives 0 when nothing came in time. */
    int read(byte[] dest, int timeoutMs) throws IOException;

    /** Writes src, waiting at most timeoutMs; gives the count of bytes written. */
    int write(byte[] src, int timeoutMs) throws IOException;

    void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;

    void close() throws IOException;
}
