/*
 * Checks that the login schedule admits one login per interval even when the nanosecond clock
 * wraps past Long.MAX_VALUE.
 */
package fr.renrenix.rp.network;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoginAdmissionScheduleTest {
    @Test
    void admitsOneLoginPerInterval() {
        LoginAdmissionSchedule schedule = new LoginAdmissionSchedule();
        long interval = LoginAdmissionSchedule.ADMISSION_INTERVAL_NANOS;
        assertTrue(schedule.tryAcquire(Long.MAX_VALUE - 10));
        // Only 10 ns after the first admission, a second login is refused.
        assertFalse(schedule.tryAcquire(Long.MAX_VALUE));
        // MAX_VALUE − 10 + interval overflows to a negative number, yet it is admitted, so elapsed
        // time must survive the wrap.
        assertTrue(schedule.tryAcquire(Long.MAX_VALUE - 10 + interval), "nanoTime may wrap around");
    }
}
