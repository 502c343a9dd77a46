/*
 * Writes PCL logs to a file by launching a logcat process the first time an event arrives while a
 * path is set, then leaving the capture to logcat. remove stops that process.
 */
package com.alnolix.pclutilities;

/**
 * Log listener that starts a logcat process writing the PCL related tags
 * into the log file path.
 */

/*package*/ class LogcatPclLogListener extends FilePclLogListener {

    private Process mLogcatProcess = null;

    @Override
    public void onLogEvent(PclLog.Log log) {
        // Starts at most one process; later events do nothing here while it runs.
        if (mLogcatProcess == null && mPath.get() != null) {
            try {
                String filter = " PCLUTIL_2.20.00:V PCLUTIL_2.20.00:V PCLNET_2.20.00:V PCLSERVICE-C_2.20.00:V Cp21xxSerialDriver:V FtdiSerialDriver:V ProlificSerialDriver:V SerialInputOutputManager:V SerialPort:V CdcAcmSerialDriver:V PCL_FILE_SHARING:V PCLUTIL_2.20.00_BitmapConvertor:V PCLTESTAPP:V PCL_FILE_SHARING_SAMPLE:V PCL_AUTO_TEST_APP:V SPICE:V *:E";
                String command = "logcat -f " + mPath.get() + " -n " + 2 + " -r " + 1048576L + filter;
                mLogcatProcess = Runtime.getRuntime().exec(command);
            } catch (Exception e) {
                // Any failure, such as exec being refused, surfaces as a SecurityException
                // carrying only the message.
                throw new SecurityException(e.getMessage());
            }
        }
    }

    @Override
    void remove() {
        super.remove();

        if (mLogcatProcess != null) {
            mLogcatProcess.destroy();
            mLogcatProcess = null;
        }
    }


}
