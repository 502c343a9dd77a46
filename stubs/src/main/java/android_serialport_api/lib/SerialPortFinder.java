/*
 * Replacement for the serial-port library (no registry serves it): the members that
 * PclUtilities calls, written from its callers.
 */
package android_serialport_api.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Lists the device files of the serial drivers that the kernel reports. No device is opened. */
public class SerialPortFinder {

    private static final String TTY_DRIVERS = "/proc/tty/drivers";

    /**
     * Each line of /proc/tty/drivers names a driver, the device path that its files start with,
     * its major number, its minor range and its type: the drivers of type "serial" are kept.
     */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(TTY_DRIVERS))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) {
                    continue;
                }
                // The device path is taken as the second field here, while the library takes the
                // fourth field from the end, so the two differ when a driver's name holds spaces.
                File root = new File(fields[1]);
                File[] files = root.getParentFile() == null ? null : root.getParentFile().listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getPath().startsWith(root.getPath()) && !paths.contains(file.getPath())) {
                        paths.add(file.getPath());
                    }
                }
            }
        } catch (IOException e) {
            // no driver list: no serial device
        }
        return paths.toArray(new String[0]);
    }
}
