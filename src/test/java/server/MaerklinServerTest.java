/*
 * Runs the server's own main on a daemon thread once for the class, while stdout is copied into a
 * buffer so tests can wait for its messages. Before it starts, the test holds TCP 23456 so the
 * retry path runs. Frames the server sends to the station during startup are kept in startFrames.
 * Each test opens a fresh client socket, sends six-byte commands (marker 0xFE, id high and low
 * byte, opcode, two arguments) and reads both the frames that reach the station and the server's
 * 128-byte status frames. After each test, the client sends the leave frame and closes.
 */
package server;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.FakeStation;

/** The server as its main class starts it, with the test's station on loopback. */
class MaerklinServerTest {

    static FakeStation station;
    static ByteArrayOutputStream out;
    static List<byte[]> startFrames = new ArrayList<>();
    /**
     * A snapshot of stdout taken while the port was still held, used to count the retries.
     */
    static String whilePortTaken;
    Socket client;

    @BeforeAll
    static void startServer() throws Exception {
        out = captureOut();
        station = new FakeStation();
        // Another program holds the TCP port for a while: the accept loop tries again until it is free.
        ServerSocket taken = new ServerSocket(23456);
        daemon(() -> MaerklinServerApplication.main(new String[0])).start();
        assertTrue(await(() -> out.toString().contains("Trying again!")));
        // The port stays taken for a further 1.5 seconds, which bounds how many retries the
        // snapshot can show.
        Thread.sleep(1500);
        whilePortTaken = out.toString();
        taken.close();
        assertTrue(await(() -> out.toString().contains("Server-socket established!")));
        // next waits up to two seconds for each frame, so the loop ends once startup has gone
        // quiet for that long.
        for (byte[] frame = station.next(); frame != null; frame = station.next()) {
            startFrames.add(frame);
        }
    }

    @BeforeEach
    void connect() throws Exception {
        client = new Socket("127.0.0.1", 23456);
        // Drops frames left over from startup or from the previous test.
        station.clear();
    }

    @AfterEach
    void close() throws Exception {
        if (!client.isClosed()) {
            send(0, 0xFF);
            client.close();
        }
    }

    void send(int id, int opcode, int... arguments) throws Exception {
        // The id is split big-endian, for example 0x4007 into 0x40 and 0x07. Missing arguments are
        // sent as 0.
        client.getOutputStream().write(new byte[] {(byte) 0xFE, (byte) (id / 256), (byte) (id % 256), (byte) opcode,
                (byte) (arguments.length > 0 ? arguments[0] : 0), (byte) (arguments.length > 1 ? arguments[1] : 0)});
    }

    /** Sends a command and returns the station's frame once its answer is in. */
    byte[] exchange(int id, int opcode, int... arguments) throws Exception {
        send(id, opcode, arguments);
        byte[] frame = station.next();
        // The station answers after 40 ms. This pause lets the answer reach the server before the
        // next command goes out.
        Thread.sleep(100);
        return frame;
    }

    byte[] statusFrame() throws Exception {
        // readNBytes blocks until all 128 bytes arrive or the stream ends.
        return client.getInputStream().readNBytes(128);
    }

    byte[] awaitStatus(Predicate<byte[]> condition) throws Exception {
        // Up to ten frames are read, because frames built before an update still show the old
        // values.
        for (int i = 0; i < 10; i++) {
            byte[] frame = statusFrame();
            if (condition.test(frame)) {
                return frame;
            }
        }
        return fail("no status frame matched");
    }

    /** Speed of engine 0 (ICE), 1 (Dampflok) or 2 (Reichsbahn) in a status frame. */
    static int speed(byte[] frame, int engine) {
        // Each engine record is six bytes, so engine 1's speed sits at bytes 10 and 11.
        return word(frame, 4 + 6 * engine);
    }

    @Test
    void startGoesAndInitialisesEnginesAndSwitches() {
        // With 1.5 seconds of waiting, at most three retry messages are allowed, which is at most
        // four pieces after the split.
        assertTrue(whilePortTaken.split("Trying again!").length <= 4, "retries while the port was taken");
        int go = 0;
        // The first frame with command byte 0 is the go frame, data 1. The engine and switch
        // initialisation must come after it.
        while (startFrames.get(go)[1] != 0) {
            go++;
        }
        assertArrayEquals(frame(0, 0, 1), startFrames.get(go));
        List<String> after = startFrames.subList(go + 1, startFrames.size()).stream().map(Arrays::toString).toList();
        assertTrue(after.contains(Arrays.toString(frame(0x0A, 0x4005, 1))));
        assertTrue(after.contains(Arrays.toString(frame(0x08, 0x4005, 0, 0))));
        for (int id = 12291; id <= 12302; id++) {
            // Ids 12291 to 12302 are 0x3003 to 0x300E. Every one of them except 12294 and 12298
            // must be set to 1,1.
            assertEquals(id != 12294 && id != 12298, after.contains(Arrays.toString(frame(0x16, id, 1, 1))), "switch " + id);
        }
    }

    @Test
    void clientCommandsBecomeStationFrames() throws Exception {
        // After the stop command, the server also sends speed 0 for engine 0x4007, which
        // next(0x08, 0x4007) finds among the other frames.
        assertArrayEquals(frame(0, 0, 0), exchange(0, 0));
        assertArrayEquals(frame(0x08, 0x4007, 0, 0), station.next(0x08, 0x4007));
        assertArrayEquals(frame(0, 0, 1), exchange(0, 1));
        assertArrayEquals(frame(0x08, 0x4007, 0x01, 0xF4), exchange(0x4007, 3, 0x01, 0xF4));
        // Opcode 4 raises 500 to 550 (0x0226) and opcode 5 lowers it back to 500. Opcode 3 passes
        // 511 (0x01FF) through unchanged.
        assertArrayEquals(frame(0x08, 0x4007, 0x02, 0x26), exchange(0x4007, 4));
        assertArrayEquals(frame(0x08, 0x4007, 0x01, 0xF4), exchange(0x4007, 5));
        assertArrayEquals(frame(0x08, 0x4007, 0x01, 0xFF), exchange(0x4007, 3, 0x01, 0xFF));
        assertArrayEquals(frame(0x0A, 0x4007, 2), exchange(0x4007, 6, 2));
        // Opcode 7 toggles direction 2 to 1, and opcode 9 toggles switch 0x3005 from 0 to 1.
        assertArrayEquals(frame(0x0A, 0x4007, 1), exchange(0x4007, 7));
        assertArrayEquals(frame(0x16, 0x3005, 0, 1), exchange(0x3005, 8, 0));
        assertArrayEquals(frame(0x16, 0x3005, 1, 1), exchange(0x3005, 9));
        statusFrame();
        long asked = System.currentTimeMillis();
        // Opcode 2 asks for a status frame at once. It must arrive well inside the regular
        // half-second period.
        send(0, 2);
        statusFrame();
        assertTrue(System.currentTimeMillis() - asked < 300, "status on request");
    }

    @Test
    void badCommandsPrintTheirErrorsAndSendNothing() throws Exception {
        send(0x4005, 42);
        // 0x03E9 = 1001 is one over the speed limit, and 42 is no known opcode.
        send(0x4005, 3, 0x03, 0xE9);
        send(0x4005, 6, 5);
        assertTrue(await(() -> out.toString().contains("No viable command!")));
        assertTrue(await(() -> out.toString().contains("No viable speed value!")));
        assertTrue(await(() -> out.toString().contains("No viable direction!")));
        // None of the three commands may reach the station; next returns null after two seconds.
        assertNull(station.next());
    }

    @Test
    void statusFramesComeEveryHalfSecondInTheirLayout() throws Exception {
        // The first read aligns the timing with the server's send schedule.
        statusFrame();
        long last = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            byte[] frame = statusFrame();
            long now = System.currentTimeMillis();
            assertTrue(now - last > 350 && now - last < 700, "interval " + (now - last));
            last = now;
            assertEquals(0x0002, word(frame, 2));
            assertEquals(0x4005, word(frame, 8));
            assertEquals(0x4007, word(frame, 14));
            // The switch records are five bytes each from byte 23, so the twelve switches 0x3003
            // to 0x300E end where the turntable record starts at 83.
            assertEquals(0x3003, word(frame, 23));
            assertEquals(0x30E2, word(frame, 83));
            for (int marker : new int[] {0, 1, 7, 13, 19, 20, 21, 22, 28, 88, 89, 90, 91, 92}) {
                assertEquals((byte) 0xFE, frame[marker], "marker at " + marker);
            }
            assertEquals(0, frame[93]);
        }
    }

    @Test
    void stationAnswersUpdateTheStatusFrame() throws Exception {
        // Frames with the answer bit (0x09, 0x0B, 0x17) are fed in as if from the station. The
        // final speed of 0x012C = 300 is the one the status frame shows for engine 0.
        station.send(frame(0x08, 0x0002, 0x03, 0x09));
        station.send(frame(0x09, 0x0002, 0x01, 0x2C));
        station.send(frame(0x0B, 0x4005, 2));
        station.send(frame(0x17, 0x300E, 0, 1));
        // Waits for the frame that reflects switch 0x300E's answer. That frame also shows 0x4005's
        // direction 2 at byte 12.
        byte[] frame = awaitStatus(f -> f[81] == 0);
        assertEquals(300, speed(frame, 0));
        assertEquals(2, frame[12]);
        assertEquals(0, speed(frame, 1));
    }

    @Test
    void aClientLeavesWithTheFFFrameOrByClosing() throws Exception {
        send(0, 0xFF);
        InputStream in = client.getInputStream();
        client.setSoTimeout(3000);
        // Reads off status frames that were already sent until the server closes the socket.
        while (in.read() != -1) {
            // status frames sent before the server closed the socket
        }
        assertTrue(await(() -> out.toString().contains("Connection to client /127.0.0.1:" + client.getLocalPort() + " aborted!")));
        // A client that closes without sending the leave frame is reported as aborted too.
        Socket closing = new Socket("127.0.0.1", 23456);
        closing.close();
        assertTrue(await(() -> out.toString().contains("client /127.0.0.1:" + closing.getLocalPort() + " aborted!")));
    }
}
