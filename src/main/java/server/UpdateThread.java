/*
 * Fills a 128-byte status frame from the static Engine.engines and Switch.switches collections and
 * writes it to the stream given at construction. UDPListener's run loop keeps those collections up
 * to date. The frame is two 0xFE bytes, a six-byte record per engine, three 0xFE bytes, a six-byte
 * record per switch, then four 0xFE bytes. Each record ends in 0xFE.
 */
package server;

import java.io.OutputStream;

class UpdateThread implements Runnable {		
	private final OutputStream OUT_STREAM;
	private byte[] outgoingData;
	
	UpdateThread(OutputStream out) {
		OUT_STREAM = out;
		// Allocated once, so a second run on the same instance writes again from index 0, and
		// bytes past the new end keep their earlier values.
		outgoingData = new byte[128];
	}
	
	@Override
	public void run() {
		int position = 0;
		try {
			//Write Data in outgoingData-Buffer:
				//Header:
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
				//Engines:
				for (Engine train : Engine.engines) {
					// If this throws, the catch below prints the message and the partly filled
					// buffer is still sent.
					if (position >= 119) {
						throw new Exception("Overload of registered elements! Update-buffer too small!");
					}
					// IDs and speeds are split into high byte then low byte: engine ID 0x4005
					// gives 0x40, 0x05, and speed 300 gives 0x01, 0x2C.
					outgoingData[position++] = (byte) ((train.getEngineID()/256)%256);
					outgoingData[position++] = (byte) (train.getEngineID()%256);
					outgoingData[position++] = (byte) ((train.getEngineSpeed()/256)%256);
					outgoingData[position++] = (byte) (train.getEngineSpeed()%256);
					outgoingData[position++] = (byte) train.getEngineDirection();
					outgoingData[position++] = (byte) (0xFE);
				}
				
				//Arbitration:
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
				
				//Switches:
				for (Switch s : Switch.switches) {
					if (position >= 118) {
						throw new Exception("Overload of registered elements! Update-buffer too small!");
					}
					outgoingData[position++] = (byte) ((s.getSwitchID()/256)%256);
					outgoingData[position++] = (byte) (s.getSwitchID()%256);
					outgoingData[position++] = (byte) 0;
					outgoingData[position++] = (byte) 0;
					outgoingData[position++] = (byte) s.getSwitchDirection();
					outgoingData[position++] = (byte) (0xFE);
				}
				
				//Fill empty space:
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
				outgoingData[position++] = (byte) 0xFE;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		//Send Data to Client:
		try {
			// All 128 bytes are sent, whatever position was reached.
			OUT_STREAM.write(outgoingData, 0, 128);
		} catch (Exception e) {
			System.out.println("Communication-error whilst status-update!");
		}
	}
}
