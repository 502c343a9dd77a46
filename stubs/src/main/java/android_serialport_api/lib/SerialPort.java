/*
 * Replacement for the serial-port library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A serial device file, opened for reading and writing. */
public class SerialPort {

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    /**
     * Opens the device and sets its line to raw at the given baud rate.
     *
     * @throws SecurityException when the file can't be read and written
     * @throws IOException when it can't be opened or set up
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Can't read and write " + device);
        }
        setLine(device, baudrate);
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
    }

    private static void setLine(File device, int baudrate) throws IOException {
        Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate), "raw", "-echo")
                .redirectErrorStream(true).start();
        try {
            if (stty.waitFor() != 0) {
                throw new IOException("Can't set up the line of " + device);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while setting up " + device, e);
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
        } catch (IOException e) {
            // already closed
        }
        try {
            mFileOutputStream.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
