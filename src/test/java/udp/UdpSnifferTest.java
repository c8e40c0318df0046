/*
 * Checks UdpSniffer in two steps: getResponse runs on a pool thread and returns the one datagram
 * it receives, and main keeps printing every received datagram in hex along with its sender. Each
 * step resends the packet until its result shows, because the receiver binds only after it starts.
 */
package udp;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class UdpSnifferTest {

    @Test
    void getResponseReturnsOneDatagramAndMainPrintsEachInHex() throws Exception {
        ByteArrayOutputStream out = captureOut();
        byte[] answer = frame(0x17, 0x3004, 1, 1);
        try (DatagramSocket station = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(answer, 13, InetAddress.getLoopbackAddress(), 15730);
            CompletableFuture<byte[]> response = CompletableFuture.supplyAsync(UdpSniffer::getResponse);
            assertTrue(await(() -> sendUntil(station, packet, response.isDone())));
            // The result must be the exact 13 bytes that were sent.
            assertArrayEquals(answer, response.get());

            daemon(() -> UdpSniffer.main(new String[0])).start();
            // frame(0x17, 0x3004, 1, 1) has DLC 4 + 2 = 6, so the printed bytes are 00 17 07 78 06
            // 00 00 30 04 01 01 00 00.
            String line = "Received: 00 17 07 78 06 00 00 30 04 01 01 00 00  from /127.0.0.1:" + station.getLocalPort();
            // More than two pieces after the split means the line was printed at least twice, so
            // main kept listening after its first datagram.
            assertTrue(await(() -> sendUntil(station, packet, out.toString().split(line, -1).length > 2)));
        }
    }
}
