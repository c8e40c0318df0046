/*
 * Builds 13-byte command frames for locomotive speed, locomotive direction and switch position,
 * and sends each one as a single UDP datagram. Byte 1 holds the command, bytes 7 and 8 the uid's
 * high and low byte, and bytes 9 and 10 the command data. The commands are 8, 10 and 22, and
 * UdpSniffer reacts to 9, 11 and 23, which are the same values with the low bit set.
 */
package udp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MaerklinProtokoll {

    public static void changeTrainSpeed(int speed, int uid) {
        
       byte[] changeSpeed = new byte[13];
        
        changeSpeed[0] = (byte) 0x0;
        changeSpeed[1] = (byte) 0x8;
        changeSpeed[2] = (byte) 0x7;
        changeSpeed[3] = (byte) 0x78;
        changeSpeed[4] = (byte) 0x6;
        changeSpeed[5] = (byte) 0x0;
        changeSpeed[6] = (byte) 0x0;
        changeSpeed[7] = (byte) (uid/256);
        changeSpeed[8] = (byte) (uid%256);
        // High byte then low byte, so 150 gives 0x00, 0x96. The byte casts truncate, so only
        // 0..65535 comes through unchanged.
        changeSpeed[9] = (byte) (speed/256);
        changeSpeed[10] = (byte) (speed%256);
        changeSpeed[11] = (byte) 0x0;
        changeSpeed[12] = (byte) 0x0;
        
        handleControlSequence(changeSpeed);
    }
    
    public static void changeTrainDirection (int uid){
        
        byte[] changeDirection = new byte[13];
        
        changeDirection[0] = (byte) 0x0;
        changeDirection[1] = (byte) 0xA;
        changeDirection[2] = (byte) 0x7;
        changeDirection[3] = (byte) 0x78;
        changeDirection[4] = (byte) 0x5;
        changeDirection[5] = (byte) 0x0;
        changeDirection[6] = (byte) 0x0;
        changeDirection[7] = (byte) (uid/256);
        changeDirection[8] = (byte) (uid%256);
        // Always 3. When the answer carries 3, UdpSniffer calls Lok.switchDirection.
        changeDirection[9] = (byte) 0x3;
        changeDirection[10] = (byte) 0x0;
        changeDirection[11] = (byte) 0x0;
        changeDirection[12] = (byte) 0x0;
        
        handleControlSequence(changeDirection);
        
    }
    
    public static void changeSwitch (int uid, boolean straight){
        byte[] changeSwitch = new byte[13];
        
        changeSwitch[0] = (byte) 0x0;
        changeSwitch[1] = (byte) 0x16;
        changeSwitch[2] = (byte) 0x7;
        changeSwitch[3] = (byte) 0x78;
        changeSwitch[4] = (byte) 0x6;
        changeSwitch[5] = (byte) 0x0;
        changeSwitch[6] = (byte) 0x0;
        changeSwitch[7] = (byte) (uid/256);
        changeSwitch[8] = (byte) (uid%256);
        // Straight sends 1 and otherwise 0, the values UdpSniffer maps back into Weiche states.
        if(straight){
        changeSwitch[9] = (byte) 0x1;
         }
        else{
        changeSwitch[9] = (byte) 0x0;  
        }
        changeSwitch[10] = (byte) 0x01;
        changeSwitch[11] = (byte) 0x0;
        changeSwitch[12] = (byte) 0x0;
        
        handleControlSequence(changeSwitch);
    }
    
    public static void handleControlSequence(byte[] bytes) {
        
        // A new socket is opened for each command and closed by try-with-resources. Failures,
        // including an unknown host, are only printed, so callers cannot tell whether the frame
        // went out.
        try(DatagramSocket datagramSocket = new DatagramSocket();)
        {
            // The host comes from the station.ip system property, with a fixed fallback. Frames go
            // to port 15731, while every listener here binds port 15730.
            InetAddress serverIP = InetAddress.getByName(System.getProperty("station.ip", "192.168.74.118")); 
            int port = 15731; 
                DatagramPacket outgoingDatagram
                    = new DatagramPacket(bytes, bytes.length, serverIP, port);    
                datagramSocket.send(outgoingDatagram);
        }
        catch(Exception e) {
            e.printStackTrace(System.err);
            }
        }
    }
