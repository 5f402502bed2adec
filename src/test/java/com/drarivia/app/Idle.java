/*
 * Polls a condition while running the main looper, so callbacks posted when server answers arrive
 * on other threads can run between checks.
 */
package com.drarivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds: the servers answer on other threads. */
public final class Idle {
    public static void until(BooleanSupplier condition) {
        // Fails after 15 s, so a condition that never holds ends the test instead of hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more run after the condition holds lets work posted by the last answer finish; if
        // the condition is true at once, this is the only run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Idle() {
    }
}
