package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Builds 13-byte UDP frames. Each frame is sent from its own datagram socket to one fixed host and
 * port.
 */
public class MaerklinProtocol {

    /**
     * The socket is opened and closed on every call. Send errors are printed, not thrown, so
     * callers cannot tell whether a frame went out.
     */
    private void writeDatagram(String ip, int port, byte[] data){
        try(DatagramSocket clientSocket = new DatagramSocket()){
            clientSocket.setReuseAddress(true);

            //Send the data package
            InetAddress IPAddress = InetAddress.getByName(ip);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, port);

            clientSocket.send(sendPacket);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private static final int port = 15731;
    /**
     * Every engine and switch command in the program goes to this single destination.
     */
    private static final String ip = System.getProperty("station.ip", "192.168.74.118");
    
    /**
     * Same frame as systemStop except byte 9, which is 1 here and 0 there.
     */
    public void systemGo(){
        
        //Reserve 13 bytes of memory for the data that will be sent
        byte[] data = new byte[UDPListener.MAERKLIN_DATAGRAM_SIZE];
        
        //Set specific bytes of this memory
        data[2] = (byte)0x7;
        data[3] = (byte)0x78;
        data[4] = (byte)0x5;
        data[9] = (byte)0x1;
        
        writeDatagram(ip, port, data);
    }

    public void systemStop(){

        //Reserve 13 bytes of memory for the data that will be sent
        byte[] data = new byte[UDPListener.MAERKLIN_DATAGRAM_SIZE];

        //Set specific bytes of this memory
        data[2] = (byte)0x7;
        data[3] = (byte)0x78;
        data[4] = (byte)0x5;

        writeDatagram(ip, port, data);
    }

    public void changeEngineSpeed(int engineAddress, int speed){

        //Reserve 13 bytes of memory for the data that will be sent
        byte[] data = new byte[UDPListener.MAERKLIN_DATAGRAM_SIZE];

        //Set specific bytes of this memory
        data[1] = (byte)0x8;
        data[2] = (byte)0x7;
        data[3] = (byte)0x78;
        data[4] = (byte)0x6;
        // Target address goes in bytes 7 and 8, and the value in bytes 9 and 10, high byte first,
        // e.g. address 16389 gives 64 and 5, and speed 1000 gives 3 and 232 (stored as -24).
        data[7] = (byte)(engineAddress / 256);
        data[8] = (byte)(engineAddress % 256);
        data[9] = (byte)(speed / 256);
        data[10] = (byte)(speed % 256);

        writeDatagram(ip, port, data);
    }

    public void changeEngineDirection(int engineAddress, int direction){

        //Reserve 13 bytes of memory for the data that will be sent
        byte[] data = new byte[UDPListener.MAERKLIN_DATAGRAM_SIZE];

        //Set specific bytes of this memory
        data[1] = (byte)0xa;
        data[2] = (byte)0x7;
        data[3] = (byte)0x78;
        data[4] = (byte)0x5;
        data[7] = (byte)(engineAddress / 256);
        data[8] = (byte)(engineAddress % 256);
        // Only the low byte of the direction is sent.
        data[9] = (byte)direction;

        writeDatagram(ip, port, data);
    }

    public void changeSwitchDirection(int switchAddress, int direction){

        //Reserve 13 bytes of memory for the data that will be sent
        byte[] data = new byte[UDPListener.MAERKLIN_DATAGRAM_SIZE];

        //Set specific bytes of this memory
        data[1] = (byte)0x16;
        data[2] = (byte)0x7;
        data[3] = (byte)0x78;
        data[4] = (byte)0x6;
        data[7] = (byte)(switchAddress / 256);
        data[8] = (byte)(switchAddress % 256);
        data[9] = (byte)direction;
        data[10] = (byte)0x1;

        writeDatagram(ip, port, data);
    }

}
