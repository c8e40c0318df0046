/*
 * Runs UDPListener's main on a daemon thread and sends a station answer to UDP 15730 until the
 * listener has printed it. The 13-byte frame 00 09 07 78 | 06 | 00 00 40 05 01 F4 00 00 is printed
 * as an eight-digit id, the DLC and sixteen hex digits of data.
 */
package server;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class UDPListenerTest {

    @Test
    void testerMainPrintsEachDatagramSplitIntoItsParts() throws Exception {
        ByteArrayOutputStream out = captureOut();
        daemon(() -> UDPListener.main(new String[0])).start();
        byte[] answer = frame(0x09, 0x4005, 0x01, 0xF4);
        try (DatagramSocket station = new DatagramSocket()) {
            DatagramPacket packet = new DatagramPacket(answer, 13, InetAddress.getLoopbackAddress(), 15730);
            // The listener binds on its own thread, so the packet is sent again until its printed
            // line appears.
            assertTrue(await(() -> sendUntil(station, packet, out.toString().contains("00090778  06  0000400501F40000"))));
        }
        // The column header has to come on the line right before the first datagram.
        assertTrue(out.toString().contains("Kennung   DLC Nutzdaten\n00090778  06  0000400501F40000"));
    }
}
