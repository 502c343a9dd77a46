/*
 * Stand-in for libpcltools, a native library of the terminal maker that PclUtilities loads and
 * that nothing here calls into: it is empty, so that the library loads.
 */
