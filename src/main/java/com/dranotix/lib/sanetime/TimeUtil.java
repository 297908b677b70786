package com.dranotix.lib.sanetime;

/**
 * Common utility methods.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Get the current time now represented the number of milliseconds since January 1, 1970,
     * midnight UTC.
     * </p>
     * If the current system time is 0, AssertionError will be thrown.
     *
     * @return current milliseconds since the epoch
     */
    public static long currentTime() {
        long current = System.currentTimeMillis();
        // Only exactly 0 is rejected, and negative values pass.
        boolean clockAvailable = current != 0L;
        if (!clockAvailable) {
            throw new AssertionError("system clock error: system time unavailable");
        }

        return current;
    }
}
