/*
 * Runs MainKlasse's main once against the test station and keeps the first three frames it sends.
 * The station's answers, with the answer bit set, update the shared Lok.loks and Weiche.weichen
 * lists. The remaining tests build Lok and Weiche objects directly and check the answer handling
 * and the matching on both uid bytes.
 */
package udp;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.FakeStation;

/** MainKlasse's run against the test's station on loopback, and the rules it rests on. */
class UdpPrototypeTest {

    static FakeStation station;
    static byte[][] mainFrames = new byte[3][];

    @BeforeAll
    static void runMainKlasse() throws Exception {
        station = new FakeStation();
        // main runs on the test thread and returns; the station's answers then arrive on the
        // listener.
        MainKlasse.main(new String[0]);
        for (int i = 0; i < 3; i++) {
            mainFrames[i] = station.next();
        }
    }

    static Lok lok(int uid) {
        // get throws NoSuchElementException if no Lok has this uid.
        return Lok.loks.stream().filter(l -> l.getUid() == uid).findFirst().get();
    }

    @Test
    void mainKlasseCommandsAndTheirAnswersUpdateLokAndWeiche() throws Exception {
        // Direction 3 is sent for 0x4005, and after the answer its direction reads false. Speed 50
        // and the switch 0x3004 with 1,1 follow.
        assertArrayEquals(frame(0x0A, 0x4005, 3), mainFrames[0]);
        assertArrayEquals(frame(0x08, 0x4005, 0, 50), mainFrames[1]);
        assertArrayEquals(frame(0x16, 0x3004, 1, 1), mainFrames[2]);
        Weiche weiche = Weiche.weichen.get(0);
        assertTrue(await(() -> weiche.isStraight));
        assertFalse(lok(0x4005).getDirection());
        assertEquals(50, lok(0x4005).speed);
        assertEquals(100, lok(0x2).speed);
    }

    @Test
    void driveSlowerStopsAtZero() throws Exception {
        Lok lok = new Lok(0x4011, 30, true);
        lok.driveSlower();
        assertEquals(0, lok.speed);
        // next(0x08, 0x4011) skips frames addressed to other loks.
        assertArrayEquals(frame(0x08, 0x4011, 0, 0), station.next(0x08, 0x4011));
    }

    @Test
    void answersSetDirectionAndSwitchState() throws Exception {
        Lok lok = new Lok(0x4010, 0, true);
        Weiche weiche = new Weiche(0x3010, true);
        station.send(frame(0x0B, 0x4010, 2));
        assertTrue(await(() -> !lok.getDirection()));
        station.send(frame(0x0B, 0x4010, 1));
        assertTrue(await(() -> lok.getDirection()));
        // Answer 3 gives false, as 2 does; only 1 gives true.
        station.send(frame(0x0B, 0x4010, 3));
        assertTrue(await(() -> !lok.getDirection()));
        station.send(frame(0x17, 0x3010, 0));
        assertTrue(await(() -> !weiche.isStraight));
        // A command without the answer bit changes nothing.
        station.send(frame(0x16, 0x3010, 1));
        // This answer is sent after the 0x16 frame, so once the await sees it, the 0x16 frame
        // should have been handled.
        station.send(frame(0x0B, 0x4010, 1));
        assertTrue(await(() -> lok.getDirection()));
        assertFalse(weiche.isStraight);
        station.send(frame(0x17, 0x3010, 1));
        assertTrue(await(() -> weiche.isStraight));
    }

    @Test
    void updatesMatchBothUidBytes() {
        // 0xC005 and 0x0005 share their low byte, so an update matched on that byte alone would
        // also change the wrong object.
        Lok high = new Lok(0xC005, 0, true);
        Lok low = new Lok(0x0005, 0, true);
        Weiche weiche = new Weiche(0xC005, true);
        Lok.updateSpeed(new byte[] {(byte) 0xC0, 0x05}, 300);
        Lok.updateDirection(new byte[] {(byte) 0xC0, 0x05}, false);
        Weiche.updateState(new byte[] {(byte) 0xC0, 0x05}, false);
        // This update's high byte 0x00 does not match the Weiche 0xC005, so isStraight stays
        // false.
        Weiche.updateState(new byte[] {0x00, 0x05}, true);
        assertEquals(300, high.speed);
        assertFalse(high.getDirection());
        assertEquals(0, low.speed);
        assertTrue(low.getDirection());
        assertFalse(weiche.isStraight);
    }
}
