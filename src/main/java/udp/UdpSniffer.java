/*
 * Receives 13-byte datagrams on UDP port 15730 in three ways. sniffAll prints every datagram
 * forever, and getResponse prints and returns just one. getUpdate starts a background thread that
 * also applies answers to the registered Lok and Weiche objects. Each method opens its own socket
 * on that port. Answers are dispatched on byte 1 and carry the uid in bytes 7 and 8 and the data
 * in bytes 9 and 10.
 */
package udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class UdpSniffer {

    public static void sniffAll() {

        // One buffer serves every receive, so a shorter datagram leaves the previous bytes in its
        // tail, and byteToHex always prints all 13.
        byte[] incomingData = new byte[13];
        int port = 15730;

        try (DatagramSocket serverSocket = new DatagramSocket(port);) {
            System.out.println("Waiting for a miracle: ");
            while (true) {
                DatagramPacket incomingDatagram
                        = new DatagramPacket(incomingData, incomingData.length);
                serverSocket.receive(incomingDatagram);
                InetAddress senderIP = incomingDatagram.getAddress();
                int senderPort = incomingDatagram.getPort();
                System.out.println("Received: " + byteToHex(incomingDatagram.getData()) + " from "
                        + senderIP + ":" + senderPort);

            }

        } catch (SocketException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

    public static byte[] getResponse() {

        byte[] incomingData = new byte[13];
        int port = 15730;

        // Blocks until one datagram arrives. On a socket or I/O error the method returns null, so
        // callers must check.
        try (DatagramSocket serverSocket = new DatagramSocket(port);) {
           
                DatagramPacket incomingDatagram
                        = new DatagramPacket(incomingData, incomingData.length);
                serverSocket.receive(incomingDatagram);
                InetAddress senderIP = incomingDatagram.getAddress();
                int senderPort = incomingDatagram.getPort();
                System.out.println("Received: " + byteToHex(incomingDatagram.getData()) + " from "
                        + senderIP + ":" + senderPort);
                
                return incomingDatagram.getData();

        } catch (SocketException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return null;
    }

    /**
     * Each byte becomes two upper-case hex digits and a space, and %02X treats a negative byte as
     * unsigned, so bytes 0x0A and -1 give "0A FF ".
     */
    public static String byteToHex(byte[] block) {
        StringBuilder builder = new StringBuilder();
        for (byte b : block) {
            builder.append(String.format("%02X ", b));
        }
        return builder.toString();
    }

    public static void main(String[] args) {
        // sniffAll catches SocketException and IOException itself, so only runtime exceptions
        // reach this handler, which exits with status 1.
        try {

            sniffAll();

        } catch (Exception e) {
            System.err.println("Invalid Port");
            System.exit(1);
        }
    }
    
     public static void getUpdate() {

        // create a new thread
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] incomingData = new byte[13];
                int port = 15730;
                byte[] uid;

                try (DatagramSocket serverSocket = new DatagramSocket(port);) {

                    while (true) {
                        DatagramPacket incomingDatagram
                                = new DatagramPacket(incomingData, incomingData.length);
                        serverSocket.receive(incomingDatagram);
                        InetAddress senderIP = incomingDatagram.getAddress();
                        int senderPort = incomingDatagram.getPort();
                        System.out.println("Received: " + byteToHex(incomingDatagram.getData()) + " from "
                                + senderIP + ":" + senderPort);
                        
                        byte [] data = incomingDatagram.getData();

                        // High and low uid byte, as MaerklinProtokoll writes them. They are passed
                        // on unmasked, and Lok and Weiche mask them when comparing.
                        uid = new byte[] {data[7],data[8]};
                        
                        // 9 is speed command 8 with the low bit set. The comparison uses the
                        // signed byte, which is fine for these small values.
                        if(data[1]==9){// Lokgeschwindigkeit
                            
                            byte [] geschw = new byte[] {data[9],data[10]};
                            
                            // ByteBuffer reads big-endian, so bytes 0x01, 0x2C give 300, and
                            // values from 0x8000 up come out negative in the short.
                            ByteBuffer bytebuffer = ByteBuffer.wrap(geschw);
                            short speed = bytebuffer.getShort();    
                            System.out.println("Speed changed to " + speed);
                            
                          Lok.updateSpeed(uid,speed);
                        }
                        else if(data[1]==11){
                            
                            // 1 means forward, 2 backward and 3 toggle. Any other value leaves
                            // every Lok unchanged.
                            if(data[9]==1){
                                System.out.println("Direction forward");
                             Lok.updateDirection(uid,true);
                            }
                            else if(data[9]==2){
                                System.out.println("Direction backwards");
                                Lok.updateDirection(uid,false);
                            }
                            else if(data[9]==3){
                                System.out.println("Direction switched");
                                // 3 is the value changeTrainDirection always sends, so this branch
                                // is what flips the local direction after Lok.changeDirection.
                                Lok.switchDirection(uid);
                            }
                        }
                        else if(data[1]==23){//Weiche
                            
                            // 0 maps to not straight and 1 to straight, mirroring the byte
                            // changeSwitch writes. Other values are ignored.
                            if(data[9]==0){
                                System.out.println("Switch is round");
                                Weiche.updateState(uid,false);
                            }
                            
                            else if(data[9]==1){
                                System.out.println("Switch is straight");
                                Weiche.updateState(uid,true);
                            }
                            
                        }
                        
                    }

                } catch (SocketException e) {
                    // A socket error ends the loop and the thread, and nothing restarts it.
                    e.printStackTrace(System.err);
                } catch (IOException e) {
                    e.printStackTrace(System.err);
                }

            }
        });
        
        // The thread is not a daemon, so it keeps the process running after main returns.
        thread.start();

    }
}
