/*
 * Replacement for the USB-serial driver library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** A CDC ACM device: one port, carried by bulk transfers on its data interface. */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class CdcAcmSerialPort implements UsbSerialPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            // The data interface is the one that holds a bulk IN and a bulk OUT endpoint.
            for (int i = 0; i < mDevice.getInterfaceCount() && mDataInterface == null; i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            in = endpoint;
                        } else {
                            out = endpoint;
                        }
                    }
                }
                if (in != null && out != null) {
                    mDataInterface = usbInterface;
                    mReadEndpoint = in;
                    mWriteEndpoint = out;
                }
            }
            if (mDataInterface == null) {
                throw new IOException("No bulk data interface on " + mDevice.getDeviceName());
            }
            // Only the data interface is claimed here, whereas the library's CDC ACM port also
            // claims the control interface with its interrupt endpoint.
            if (!connection.claimInterface(mDataInterface, true)) {
                mDataInterface = null;
                throw new IOException("Could not claim the data interface of " + mDevice.getDeviceName());
            }
            mConnection = connection;
        }

        @Override
        public int read(byte[] dest, int timeoutMs) throws IOException {
            checkOpen();
            int read = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMs);
            // A bulk transfer gives -1 when nothing came before the timeout.
            return Math.max(read, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMs) throws IOException {
            checkOpen();
            // The whole array goes out in one bulk transfer here, while the library sends it in
            // chunks of its write buffer's size, looping until all is written.
            int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMs);
            if (written < 0) {
                throw new IOException("Error writing " + src.length + " bytes");
            }
            return written;
        }

        @Override
        public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
            // CDC ACM has no hardware buffers to purge.
            checkOpen();
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            try {
                mConnection.releaseInterface(mDataInterface);
                mConnection.close();
            } finally {
                mConnection = null;
                mDataInterface = null;
            }
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
