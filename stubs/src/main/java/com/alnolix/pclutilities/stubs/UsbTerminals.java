/*
 * Stand-in for payment terminals on USB (devices): builds a UsbDevice that
 * ShadowUsbTerminalConnection answers for, to attach to Robolectric's UsbManager.
 */
package com.alnolix.pclutilities.stubs;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

public final class UsbTerminals {

    private UsbTerminals() {
    }

    /**
     * A device with one configuration, whose one CDC data interface holds a bulk IN and a bulk
     * OUT endpoint. A null productName makes a terminal that never answers.
     */
    public static UsbDevice device(String deviceName, int vendorId, int productId, String productName) {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "terminal", 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        return new UsbDevice.Builder(deviceName, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                "stand-in", productName, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return deviceName;
                    }
                });
    }
}
