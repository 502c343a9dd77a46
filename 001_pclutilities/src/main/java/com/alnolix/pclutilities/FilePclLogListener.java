/*
 * Gives the file-writing log listeners a shared, thread-safe path slot, which PclLogManager fills
 * when it registers the listener or changes the log path.
 */
package com.alnolix.pclutilities;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the log listeners that log into a file. PclLogManager sets the file's path.
 */
/*package*/ abstract class FilePclLogListener extends PclLog.Listener {

    /** Path of the log file, null until PclLogManager sets it. */
    protected final AtomicReference<String> mPath = new AtomicReference<>();

    FilePclLogListener() {
    }
}
