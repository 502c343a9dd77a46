/*
 * Replacement for the serial-port library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package android_serialport_api.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A serial device file, opened for reading and writing. Reads and writes go through channels of
 * their own, so that a blocked read holds up no write, and close() ends a blocked read.
 */
public class SerialPort {

    private final FileChannel mInput;
    private final FileChannel mOutput;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    /**
     * Opens the device and sets its line to raw at the given baud rate.
     *
     * @throws SecurityException when the file can't be read and written
     * @throws IOException when it can't be opened or set up
     */
    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        // An unreadable or unwritable file throws at once here, while the library first tries to
        // make the device readable and writable through su before giving up.
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Can't read and write " + device);
        }
        setLine(device, baudrate);
        // The flags argument is ignored here, whereas the library's native open passes it on to
        // open().
        mInput = FileChannel.open(device.toPath(), StandardOpenOption.READ);
        try {
            mOutput = FileChannel.open(device.toPath(), StandardOpenOption.WRITE);
        } catch (IOException e) {
            mInput.close();
            throw e;
        }
        mInputStream = Channels.newInputStream(mInput);
        mOutputStream = Channels.newOutputStream(mOutput);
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
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInput.close();
        } catch (IOException e) {
            // already released
        }
        try {
            mOutput.close();
        } catch (IOException e) {
            // already released
        }
    }
}
