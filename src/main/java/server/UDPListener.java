package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Iterator;

import javax.xml.bind.DatatypeConverter;

/**
 * Keeps the most recent datagram in 'in'. The getters decode fixed byte positions of that one
 * shared array.
 */
public class UDPListener implements Runnable {
	public static final int MAERKLIN_DATAGRAM_SIZE = 13;
	private static final int port = 15730;
	private byte[] in = new byte[MAERKLIN_DATAGRAM_SIZE];		//byte-template for incoming UDP-datagrams (Received feedback).
	
	/**
	 * Opens and closes its own socket on each call and blocks until one datagram arrives.
	 * Datagrams longer than 13 bytes are cut to 13, and shorter ones leave older bytes in the tail
	 * of 'in'.
	 */
	public void listen() {			//Receives exactly 1 datagram at the time and safes its data in the 'in'-field.
		try (DatagramSocket socket = new DatagramSocket(port);){
			socket.setReuseAddress(true);
			
			//Receive UDP
			DatagramPacket inPacket = new DatagramPacket(in, in.length);
			socket.receive(inPacket);
			in = inPacket.getData();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public byte[] getData() {
		return in;
	}
	
	/**
	 * Bytes 9 and 10 form a big-endian 16-bit value, e.g. 0x01, 0xF4 gives 500.
	 */
	public int getEngineSpeed() {
		return (in[9] & 0xFF) * 256 + (in[10] & 0xFF);
	}
	
	/**
	 * Reads byte 9 alone, which is also the speed's high byte, so its meaning depends on the
	 * command.
	 */
	public int getEngineDirection() {
		return in[9] & 0xFF;
	}
	
	public int getSwitchDirection() {
		return in[9] & 0xFF;
	}
	
	/**
	 * Bytes 7 and 8 are read big-endian, e.g. 0x40, 0x05 gives 0x4005.
	 */
	public int getAddress() {
		return (in[7] & 0xFF) * 256 + (in[8] & 0xFF);
	}
	
	/**
	 * Clears bit 0 so a command and its answer compare equal, e.g. 0x09 gives 8.
	 */
	public int getCommand() {
		return in[1] & 0xFF & 0xFE;
	}
	
	/**
	 * Bit 0 of byte 1 marks the datagram as an answer.
	 */
	public boolean isAnswer() {
		if ((in[1] & 0x01) == 0x01) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Splits a 13-byte frame into 4 identifier bytes, 1 length byte and 8 data bytes. A shorter
	 * array throws, and only the stack trace is printed.
	 */
	public void printData(byte[] data) {
		try {
			byte []kennung = new byte[4];
			byte []laenge  = new byte[1];
			byte []nutzdaten = new byte[8];
			
			
			System.arraycopy(data, 0, kennung, 0, 4); //Nimmt aus dem data Array die ersten 4 elemente und speichert sie in KENNUNG ; Beginnt dabei mit index 0 des data arrays (erstes Element von byte [])
			System.arraycopy(data, 4, laenge, 0, 1); //Nimmt ein element ab index 4 des data Arrays
			System.arraycopy(data, 5, nutzdaten, 0, 8); //Nimmt 8 elemente ab index 5 des data Arrays
			
			System.out.print("\n\nKennung   DLC Nutzdaten\n" + DatatypeConverter.printHexBinary(kennung) + "  " + DatatypeConverter.printHexBinary(laenge) + "  " + DatatypeConverter.printHexBinary(nutzdaten));
			
			}
			catch(Exception e){
				
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {		//Tester main
		UDPListener testListener = new UDPListener();
		
		while(true) {
			testListener.listen();
			testListener.printData(testListener.getData());
		}
	}

	@Override
	public void run() {				//Updates all registered Engines and Switches by listening on UDP and searching the according ID in the registration-lists.
		try (DatagramSocket socket = new DatagramSocket(port);) {
			socket.setReuseAddress(true);
			
			while (true) {
				//Receive UDP:
				DatagramPacket inPacket = new DatagramPacket(in, in.length);
				socket.receive(inPacket);
				in = inPacket.getData();
				
				//Update the first registered Engine or Switch with the received address:
				if (isAnswer()) {
					
					// Only answers reach this point. The loop stops at the first element whose ID
					// matches, so later duplicates stay unchanged.
					if (getCommand() == 8) {							//Changed speed
						for (Engine train : Engine.engines) {
							if (train.getEngineID() == getAddress()) {
								train.engineSpeed = getEngineSpeed();
								System.out.println("Speed of Engine "+ train.getEngineID()+" changed to " + train.getEngineSpeed());
								break;
							}
						}
					}
					else if (getCommand() == 10) {						//Changed direction of engine
						for (Engine train : Engine.engines) {
							if (train.getEngineID() == getAddress()) {
								train.engineDirection = getEngineDirection();
								// The local speed is reset to 0 together with the direction.
								train.engineSpeed = 0;
								System.out.println("Direction of Engine "+ train.getEngineID()+" changed to " + train.getEngineDirection());
								break;
							}
						}
					}
					else if (getCommand() == 22) {					//Switched Switch
						for (Switch s : Switch.switches) {
							if (s.getSwitchID() == getAddress()) {
								s.switchDirection = getSwitchDirection();
								System.out.println("Direction of Switch "+ s.getSwitchID()+" changed to " + s.getSwitchDirection());
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
