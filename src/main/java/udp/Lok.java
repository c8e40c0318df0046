/*
 * Keeps a local model of locomotives. Each Lok adds itself to the static loks list when
 * constructed and sends speed and direction commands through MaerklinProtokoll. UdpSniffer's
 * update thread corrects its state through the static update methods, which find it by its
 * two-byte uid.
 */
package udp;

import java.util.ArrayList;

public class Lok {
    
    int uid;
    int speed; //0+
    boolean directionIsFwd; //wenn true = vorwärts
    
    public static ArrayList<Lok> loks = new ArrayList<Lok>();
        
    public Lok(int uid, int speed, boolean directionIsFwd) {
        this.uid = uid;
        this.speed = speed;
        this.directionIsFwd = directionIsFwd;
        loks.add(this);
    }
    
   
    
    public void driveFaster() {
        // The speed is stored locally before sending, and no upper bound is applied: 100 becomes
        // 150 and goes out as bytes 0x00, 0x96.
        this.speed += 50;
        MaerklinProtokoll.changeTrainSpeed(speed, this.uid);
    }
        
    public void driveSlower() {
        this.speed -= 50;
        // Clamps at 0, so 30 becomes 0 instead of -20, and changeTrainSpeed never gets a negative
        // speed from here.
        if(this.speed<=0) {
            this.speed=0;
        }
        MaerklinProtokoll.changeTrainSpeed(speed, this.uid);
    }
 
    public void changeDirection() {
        // The command frame carries no target direction, only the toggle value 3, and the
        // answer to it toggles the local direction.
        MaerklinProtokoll.changeTrainDirection(uid);
    }
    
    public int getUid() {
        return this.uid;
    }
    
    public boolean getDirection() {
        return this.directionIsFwd;
    }
    
    public void setSpeed(int speed) {
        this.speed = speed;
    }
    
    public void setDirection(boolean directionIsFwd) {
        this.directionIsFwd = directionIsFwd;
    }
    
    public static void updateSpeed(byte[] uid, int speed) {
        for(int i=0; i<loks.size();i++) {
            // The received bytes are masked to 0..255 and compared with the stored uid's high and
            // low byte, so 0x4005 matches 0x40, 0x05. Every matching entry is updated, not only
            // the first.
            if((uid[0] & 0xFF) == loks.get(i).getUid()/256 && (uid[1] & 0xFF)==loks.get(i).getUid()%256) {
                loks.get(i).setSpeed(speed);
            }
        }
    }
    
    public static void updateDirection(byte[] uid, boolean directionIsFwd) {
        for(int i=0; i<loks.size();i++) {
            if((uid[0] & 0xFF) == loks.get(i).getUid()/256 && (uid[1] & 0xFF)==loks.get(i).getUid()%256) {
                loks.get(i).setDirection(directionIsFwd);
            }
        }
    }
    
    public static void switchDirection(byte[] uid) {
        for(int i=0; i<loks.size();i++) {
            if((uid[0] & 0xFF) == loks.get(i).getUid()/256 && (uid[1] & 0xFF)==loks.get(i).getUid()%256) {
                loks.get(i).setDirection(!loks.get(i).getDirection());
            }
        } 
    }        
}
