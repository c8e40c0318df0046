/*
 * Models one track switch whose direction is 0 or 1. Each new Switch adds itself to the shared
 * static list that HandleThread searches by ID. Every accepted direction change is sent at once as
 * a UDP switch command through MaerklinProtocol.
 */
package server;

import java.util.ArrayList;

public class Switch {

    static ArrayList<Switch> switches;

    private int switchID;
    int switchDirection;

    private MaerklinProtocol udpProtocol;
    private UDPListener listener;

    /**
     * This sends a command for ID 0 and direction 1 during construction, before the caller sets
     * the real ID.
     */
    public Switch(){
        this(0, 1);
    }

    public Switch(int switchID, int switchDirection){

        if (switches == null) {
            switches = new ArrayList<>();
        }

        this.udpProtocol = new MaerklinProtocol();
        this.listener = new UDPListener();

        switches.add(this);

        try{
            setSwitchID(switchID);
            setSwitchDirection(switchDirection);
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }

    /**
     * @param newSwitchID  (integer)
     */
    public void setSwitchID(int newSwitchID){
        this.switchID = newSwitchID;
    }

    /**
     * @param newDirection (interger)
     */
    public void setSwitchDirection(int newDirection) throws Exception{
        if(newDirection == 1 || newDirection == 0){
            this.switchDirection = newDirection;

            this.udpProtocol.changeSwitchDirection(this.switchID, this.switchDirection);
        }else{
            throw new Exception("No viable switch direction!");
        }
    }

    public void changeSwitchDirection() throws Exception{
        // Any stored value other than 0 flips to 0.
        if(this.switchDirection == 0){
            this.setSwitchDirection(1);
        }else{
            this.setSwitchDirection(0);
        }
    }

    public int getSwitchID(){
        return this.switchID;
    }

    public int getSwitchDirection(){
        return this.switchDirection;
    }

}
