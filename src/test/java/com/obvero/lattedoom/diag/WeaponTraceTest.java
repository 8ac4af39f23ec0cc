/*
 * Drives WeaponTrace's static arm, stamp, log and disarm cycle. The tests share that static state,
 * so each one begins by arming.
 */
package com.obvero.lattedoom.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class WeaponTraceTest {

    @Test
    void armedEventsAreStampedAndFlushedOnDisarm() throws Exception {
        WeaponTrace.arm(60);
        // Lines logged after tic(42) carry the stamp t=42.
        WeaponTrace.tic(42);
        WeaponTrace.engine("fire", "pistol");
        WeaponTrace.client("swing", "fist");
        List<String> log = Files.readAllLines(WeaponTrace.disarm());
        assertEquals(4, log.size());
        assertTrue(log.get(1).startsWith("t=42") && log.get(1).contains("ENGINE fire pistol"));
        assertTrue(log.get(3).contains("disarmed, 3 lines"));

        // Disarmed: events are dropped and a second disarm writes nothing new.
        WeaponTrace.engine("fire", "again");
        assertFalse(WeaponTrace.armed());
        // The size stays at the four flushed lines, so the dropped event is not counted.
        assertEquals(4, WeaponTrace.size());
    }

    @Test
    void armingExpiresAtTheNextCheck() throws Exception {
        // An arm(0) has already lapsed by the armed() check 5 ms later.
        WeaponTrace.arm(0);
        Thread.sleep(5);
        assertFalse(WeaponTrace.armed());
    }
}
