/*
 * Keeps file I/O off the logging callers. onLogEvent only queues an event, and one daemon thread
 * per listener, started by load and stopped by remove, takes events from the queue and appends
 * each one to the file under a lock shared by all instances. The path comes from
 * FilePclLogListener's mPath and is read again for every event, so a path change applies to the
 * next line written.
 */
package com.alnolix.pclutilities;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Log listener that writes each event as a line "date level tag message" into the log file, on
 * a thread of its own. Past 1 MiB the file is copied over a second file, PclUtilitiesLog0.txt
 * beside it, and emptied.
 */
/*package*/ class ThreadFilePclLogListener extends FilePclLogListener {

    private static final String FILE_NAME_0 = "PclUtilitiesLog0.txt";
    /** Serializes the writers of every listener on the file. */
    private static final Object mFileLock = new Object();

    /**
     * Unbounded, so in practice put does not block and callers of PclLogManager.log are not held
     * up by disk writes.
     */
    private final BlockingQueue<PclLog.Log> mQueue = new LinkedBlockingQueue<>();
    /**
     * Guarded by this listener's monitor through the synchronized load and remove.
     */
    private Thread mThread = null;

    /**
     * Without a path the event is dropped.
     */
    @Override
    public void onLogEvent(PclLog.Log log) throws InterruptedException {
        if (mPath.get() != null) {
            mQueue.put(log);
        }
    }

    @Override
    synchronized void load() {
        super.load();
        // Calling load again while the thread runs starts no second writer.
        if (mThread == null) {
            mThread = new Thread(this::writeEvents, "PclLogFileWriter");
            // A daemon thread, so a running writer does not keep the process alive.
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    /**
     * Ends the thread once it has written the events that came before.
     */
    @Override
    synchronized void remove() {
        super.remove();
        if (mThread != null) {
            // The interrupt wakes the writer if it is blocked in take, so it can check mRemoved
            // again.
            mThread.interrupt();
            mThread = null;
        }
    }

    private void writeEvents() {
        // Runs until mRemoved is set and the queue is empty, so events queued before remove are
        // still written.
        while (!mRemoved.get() || !mQueue.isEmpty()) {
            try {
                logToFile(mQueue.take());
            } catch (InterruptedException e) {
                // removed: what is left in the queue is still written
            }
        }
    }

    private void logToFile(PclLog.Log log) {

        /** Prevent from having a too huge file **/
        final long MAX_FILE_LENGTH = 1024L*1024L;

        // The path is read once, so the write and the size check below use the same file.
        String path = mPath.get();
        if (path == null) {
            return;
        }

        // The lock is static, so an old listener that is still draining and its replacement can
        // share the same file without interleaving lines or a rotation.
        synchronized (mFileLock){
            try {
                /** Create log file if not exists **/
                File logFile = new File(path);
                if(logFile.exists() == false){
                    logFile.createNewFile();
                }

                /** Create second log file if not exists **/
                File logFile0 = new File(logFile.getParentFile(), FILE_NAME_0);
                // The backup is placed in the log file's own folder, whatever the log file is
                // named.
                if(logFile0.exists() == false){
                    logFile0.createNewFile();
                }

                /** Open file to write **/
                BufferedWriter bwriter = new BufferedWriter(new FileWriter(logFile, true));
                bwriter.write(log.toString() + "\r\n");
                // Closing after each line flushes it, so the line is on disk once logToFile
                // returns.
                bwriter.close();

                // The size is checked after writing, so the main file can exceed 1 MiB (1048576
                // bytes) by one line. On rotation the backup is emptied, the main file is copied
                // over it and the main file is truncated, so at most two files of about 1 MiB each
                // are kept.
                if(logFile.length() > MAX_FILE_LENGTH){
                    /** Clear the backup log file **/
                    PrintWriter pwriter = new PrintWriter(logFile0);
                    pwriter.close();

                    /** Copy current to the backup log file **/
                    copyFile(logFile, logFile0);

                    /** Clear the main log file **/
                    pwriter = new PrintWriter(logFile);
                    pwriter.close();
                }

            } catch (IOException e) {
                // A failure is reported only to logcat, which avoids re-entering the log.
                Log.e(log.getTag(), "Unable to log exception to file: " + log.getTag() + " " + log.getMessage());
                e.printStackTrace();
            }
        }
    }

    private static void copyFile(File sourceFile, File destFile) throws IOException {
        if(destFile.exists() == false) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies source.size() bytes starting at position 0. Opening the FileOutputStream has
            // already truncated the destination.
            destination.transferFrom(source, 0, source.size());
        }
        finally {
            // Each channel is closed on its own, so if opening the destination fails, the source
            // is still closed.
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }
}
