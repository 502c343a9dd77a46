/*
 * Stand-in for a payment terminal on USB (a device): a Robolectric shadow of the connection to
 * it. List it under shadows= in robolectric.properties.
 */
package com.alnolix.pclutilities.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The terminal answers "\r\n" + its product name + "\r\n\r\nOK\r\n" on its bulk IN endpoint
 * when the bytes written to its bulk OUT endpoint end with "ATI\r". A device without a product
 * name stays silent.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbTerminalConnection extends ShadowUsbDeviceConnection {

    private static final String ATI = "ATI\r";

    @RealObject
    private UsbDeviceConnection mRealConnection;

    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receive(buffer, offset, length);
            return length;
        }
        return send(buffer, offset, length, timeout);
    }

    private synchronized void receive(byte[] buffer, int offset, int length) {
        mReceived.write(buffer, offset, length);
        if (mReceived.toString(StandardCharsets.ISO_8859_1).endsWith(ATI)) {
            mReceived.reset();
            String productName = ReflectionHelpers.<UsbDevice>getField(mRealConnection, "mDevice").getProductName();
            if (productName != null) {
                mPending.writeBytes(("\r\n" + productName + "\r\n\r\nOK\r\n").getBytes(StandardCharsets.ISO_8859_1));
                notifyAll();
            }
        }
    }

    /** Gives what is pending, or waits for the timeout and gives 0. */
    private synchronized int send(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (mPending.size() == 0 && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            left = end - System.currentTimeMillis();
        }
        byte[] pending = mPending.toByteArray();
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        mPending.reset();
        mPending.write(pending, count, pending.length - count);
        return count;
    }
}
