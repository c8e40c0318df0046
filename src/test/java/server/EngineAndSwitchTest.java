/*
 * Builds the server's Engine and Switch objects directly and checks two things: the range and
 * toggle rules they enforce, and the UDP frame each accepted command sends to the station. A
 * rejected value throws with a fixed message and leaves the stored value as it was. Each test
 * first calls station.clear, so frames from construction or earlier tests do not reach its next
 * call.
 */
package server;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.frame;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.FakeStation;

/** The rules that the server's commands rest on, with the test's station on loopback. */
class EngineAndSwitchTest {

    /**
     * Static and created once, because the station binds the fixed UDP port 15731, which cannot be
     * bound a second time.
     */
    static FakeStation station;

    @BeforeAll
    static void startStation() throws Exception {
        station = new FakeStation();
    }

    @Test
    void speedStaysWithin0To1000() throws Exception {
        Engine engine = new Engine(0x4100, 1, 500);
        station.clear();
        for (int speed : new int[] {1001, -1}) {
            Exception ex = assertThrows(Exception.class, () -> engine.setEngineSpeed(speed));
            assertEquals("No viable speed value!", ex.getMessage());
            assertEquals(500, engine.getEngineSpeed());
        }
        engine.setEngineSpeed(1000);
        // 1000 = 0x03E8 is sent big-endian in data bytes 9 and 10 of a command 0x08 frame.
        assertArrayEquals(frame(0x08, 0x4100, 0x03, 0xE8), station.next());
    }

    @Test
    void fasterAndSlowerStopAtTheBounds() throws Exception {
        Engine engine = new Engine(0x4101, 1, 980);
        station.clear();
        // 980 plus one step passes 1000, so the first call is clamped to 1000. The second call
        // stays at 1000 and still sends a frame, which is why two identical frames are expected.
        engine.increaseEngineSpeed();
        engine.increaseEngineSpeed();
        assertEquals(1000, engine.getEngineSpeed());
        assertArrayEquals(frame(0x08, 0x4101, 0x03, 0xE8), station.next());
        assertArrayEquals(frame(0x08, 0x4101, 0x03, 0xE8), station.next());
        engine.setEngineSpeed(30);
        // 30 minus one step would be negative, so the speed is clamped to 0.
        engine.decreaseEngineSpeed();
        assertEquals(0, engine.getEngineSpeed());
    }

    @Test
    void directionIsOneTwoOrToggle() throws Exception {
        Engine engine = new Engine(0x4102, 1, 0);
        station.clear();
        engine.setEngineDirection(2);
        assertArrayEquals(frame(0x0A, 0x4102, 2), station.next());
        // Direction 3 toggles, here from 2 to 1 and then back to 2. Direction 4 is rejected.
        engine.setEngineDirection(3);
        assertEquals(1, engine.getEngineDirection());
        engine.setEngineDirection(3);
        assertEquals(2, engine.getEngineDirection());
        Exception ex = assertThrows(Exception.class, () -> engine.setEngineDirection(4));
        assertEquals("No viable direction!", ex.getMessage());
        assertEquals(2, engine.getEngineDirection());
    }

    @Test
    void switchDirectionIsZeroOrOneAndToggles() throws Exception {
        Switch turnout = new Switch(0x3100, 1);
        station.clear();
        turnout.setSwitchDirection(0);
        // Command 0x16 carries the direction and then a 1 as its two data bytes.
        assertArrayEquals(frame(0x16, 0x3100, 0, 1), station.next());
        // Each call flips between 0 and 1. The rejected value 2 leaves 0 in place.
        turnout.changeSwitchDirection();
        assertEquals(1, turnout.getSwitchDirection());
        turnout.changeSwitchDirection();
        assertEquals(0, turnout.getSwitchDirection());
        Exception ex = assertThrows(Exception.class, () -> turnout.setSwitchDirection(2));
        assertEquals("No viable switch direction!", ex.getMessage());
        assertEquals(0, turnout.getSwitchDirection());
    }
}
