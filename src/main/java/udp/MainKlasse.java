/*
 * Starts the answer listener first, registers two locomotives and a switch, then sends a direction
 * toggle, a speed increase and a switch change.
 */
package udp;

public class MainKlasse {
    
    public static void main(String[] args) {
        
         UdpSniffer.getUpdate();
        
        Lok dampflok = new Lok(0x4005, 0, true);
        new Lok(0x2, 100, true);
        Weiche weiche_10 = new Weiche(0x3004, false);
        
        dampflok.changeDirection();
        dampflok.driveFaster();
        
        weiche_10.switchState();
    }
}
