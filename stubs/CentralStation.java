/*
 * Stand-in for the Central Station, a device that is not rebuilt here.
 *
 * Listens on UDP 15731 and answers each frame by sending the same frame back, with bit 0 of
 * byte 1 set (the answer bit), to port 15730 of the sender's host. The answer leaves a few
 * milliseconds later, so that the listener which the sender opens right after sending is bound.
 *
 * Start: java stubs/CentralStation.java
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class CentralStation {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(15731)) {
            System.out.println("Central Station stand-in listening on UDP 15731");
            while (true) {
                DatagramPacket frame = new DatagramPacket(new byte[13], 13);
                socket.receive(frame);
                byte[] answer = frame.getData();
                answer[1] |= 0x01;
                Thread.sleep(20);
                socket.send(new DatagramPacket(answer, frame.getLength(), frame.getAddress(), 15730));
            }
        }
    }
}
