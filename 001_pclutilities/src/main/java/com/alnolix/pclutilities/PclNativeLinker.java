/*
 * Loads the given native libraries through System.loadLibrary, one per name, in reverse order.
 */
package com.alnolix.pclutilities;

import android.content.Context;

/**
 * Loads the native libraries that PclUtilities needs.
 */
/*package*/ class PclNativeLinker {

    private PclNativeLinker() {
    }

    /**
     * Loads the libraries from the last named to the first, so that each one loads after those it
     * depends on. A library that can't be loaded throws UnsatisfiedLinkError, so that no native
     * call runs without it. Loading a library again is harmless.
     */
    static void load(Context context, String... libraries) {
        // For load(context, "a", "b") this loads b first, then a; with no names nothing is loaded.
        for (int i = libraries.length - 1; i >= 0; i--) {
            System.loadLibrary(libraries[i]);
        }
    }
}
