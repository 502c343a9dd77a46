/*
 * Polls a condition every 20 ms for up to 10 seconds, then asserts it, so tests can wait on a
 * writer thread or a child process.
 */
package com.alnolix.pclutilities;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits for what another thread or process does. */
final class Poll {

    private Poll() {
    }

    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
