/*
 * Keeps a local model of track switches. Each Weiche adds itself to the static weichen list and
 * sends its position through MaerklinProtokoll. UdpSniffer's update thread corrects its state
 * through updateState.
 */
package udp;

import java.util.ArrayList;

public class Weiche {
    
    public int uid;
    public boolean isStraight;
    
    public static ArrayList<Weiche> weichen = new ArrayList<Weiche>();
    
    
    public Weiche(int uid, boolean isStraight){
        this.uid=uid;
        this.isStraight=isStraight;
        weichen.add(this);
    }
    
    public void switchState(){
        // Unlike Lok.changeDirection, the new state is set locally before the command goes out,
        // and a later answer only confirms it.
        this.isStraight = !isStraight;
        MaerklinProtokoll.changeSwitch(uid, isStraight);
    }
    
    public int getUid() {
        return this.uid;
    }
    
    public void setState(boolean isStraight) {
        this.isStraight = isStraight;
    }
    
    public static void updateState(byte[] uid, boolean isStraight) {
        
        for(int i=0; i<weichen.size();i++) {
            if((uid[0] & 0xFF) == weichen.get(i).getUid()/256 && (uid[1] & 0xFF)==weichen.get(i).getUid()%256) {
                weichen.get(i).setState(isStraight);
            }
        }
        
    }
    
}
