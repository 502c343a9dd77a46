/*
 * Stand-in for libpcl_serial_port, a native library of the terminal maker that PclUtilities loads and
 * that nothing here calls into: it is empty, so that the library loads.
 */
