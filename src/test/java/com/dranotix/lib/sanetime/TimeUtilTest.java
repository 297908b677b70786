/*
 * Checks that TimeUtil.currentTime reads the wall clock by bracketing it between two
 * System.currentTimeMillis calls.
 */
package com.dranotix.lib.sanetime;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void currentTimeIsTheClockNow() {
        long before = System.currentTimeMillis();
        long now = TimeUtil.currentTime();
        assertTrue(before <= now && now <= System.currentTimeMillis());
    }
}
