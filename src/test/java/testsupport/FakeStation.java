package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own Central Station on loopback: records each frame that reaches UDP 15731 and
 * answers it, with the answer bit set, to port 15730.
 */
public class FakeStation {

    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private final DatagramSocket socket;

    public FakeStation() throws Exception {
        socket = new DatagramSocket(15731, InetAddress.getLoopbackAddress());
        ScheduledExecutorService answers = Executors.newSingleThreadScheduledExecutor(FakeStation::daemon);
        daemon(() -> {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[13], 13);
                    socket.receive(packet);
                    byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                    frames.add(frame.clone());
                    frame[1] |= 0x01;
                    // The sender opens its listener right after sending.
                    answers.schedule(() -> {
                        send(frame);
                        return null;
                    }, 40, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /** A daemon thread for the task, not yet started. */
    public static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    /** Sends a datagram to port 15730, as the station does. */
    public void send(byte[] frame) throws Exception {
        socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 15730));
    }

    /** The next frame received, or null after two seconds. */
    public byte[] next() throws InterruptedException {
        return frames.poll(2, TimeUnit.SECONDS);
    }

    /** The next frame with this command and address, skipping others; null after two seconds. */
    public byte[] next(int command, int address) throws InterruptedException {
        for (byte[] frame = next(); frame != null; frame = next()) {
            if (frame[1] == command && word(frame, 7) == address) {
                return frame;
            }
        }
        return null;
    }

    /** Drops the frames received so far, after a moment for those still on their way. */
    public void clear() throws InterruptedException {
        Thread.sleep(100);
        frames.clear();
    }

    /** The big-endian 16-bit value at this index. */
    public static int word(byte[] bytes, int index) {
        return (bytes[index] & 0xFF) * 256 + (bytes[index + 1] & 0xFF);
    }

    /** Sends the packet again until the receiver, which binds on its own thread, has it. */
    public static boolean sendUntil(DatagramSocket socket, DatagramPacket packet, boolean done) {
        try {
            if (!done) {
                socket.send(packet);
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        return done;
    }

    /** Copies everything printed to System.out into the returned buffer as well. */
    public static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                copy.write(b);
            }
        }, true));
        return copy;
    }

    /** Waits up to five seconds for the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** A 13-byte frame: command byte, address in bytes 7 and 8, then the data from byte 9. */
    public static byte[] frame(int command, int address, int... data) {
        byte[] frame = new byte[13];
        frame[1] = (byte) command;
        frame[2] = 0x07;
        frame[3] = 0x78;
        frame[4] = (byte) (4 + data.length);
        frame[7] = (byte) (address / 256);
        frame[8] = (byte) (address % 256);
        for (int i = 0; i < data.length; i++) {
            frame[9 + i] = (byte) data[i];
        }
        return frame;
    }
}
