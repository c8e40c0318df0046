package server;

import java.util.ArrayList;

/**
 * One model engine. Each instance adds itself to the static list that HandleThread searches by ID.
 */
public class Engine {

    /**
     * Shared by all engines and never cleared, so every constructor call adds one entry for the
     * life of the process.
     */
    static ArrayList<Engine> engines;
    
    private int engineID;
    int engineDirection;
    int engineSpeed;
    
    private MaerklinProtocol udpProtocol;
    private UDPListener listener;
    
    /**
    * This constructor instantiates the train: 
    * ID=0
    * Direction=1 (forwards)
    * Speed=0
    */
    public Engine(){
        
        this(0, 1, 0);
    }
    
    /**
    *
    * @param engineID (integer) determines the address of the engine
    * @param engineDirection  is 2 for backwards and 1 for forwards / determines the direction of the engine (integer)
    * @param engineSpeed is a value between 0 and 1000 where 1000 is max speed (integer)
    */
    public Engine(int engineID, int engineDirection, int engineSpeed){
        
        //If the engines-list is empty (= no engines were created yet) create a new one
        if(engines == null){
            engines = new ArrayList<>();
        }

        this.udpProtocol = new MaerklinProtocol();
        this.listener = new UDPListener();

        // Added before the setters run, so the engine stays listed even if a setter throws.
        engines.add(this);
        
        //Set the values of the other attributes (not the static attributes)
        try{
            // The ID is set first because the direction and speed setters send their commands to
            // the current ID.
            setEngineID(engineID);
            setEngineDirection(engineDirection);
            setEngineSpeed(engineSpeed);
        }catch(Exception ex){
            // A rejected direction or speed is only printed. The engine is kept with whatever
            // values were set before the failure.
            System.out.println(ex.getMessage());
        }
    }
    
    /**
    * @param newID (integer) determines the address of the engine
    */
    public void setEngineID(int newID){
        this.engineID = newID;
    }
    
    /**
    * @param newEngineDirection is 2 for backwards and 1 for forwards, 3 toggles the current direction (integer)
    */
    public void setEngineDirection(int newEngineDirection) throws Exception{
        
        // Only 1, 2 and 3 are accepted. Anything else throws before the field changes or a command
        // is sent.
        switch(newEngineDirection){
            case 1:
                engineDirection = 1;
                break;
            case 2:
                engineDirection = 2;
                break;
            case 3:
                // Toggle gives 2 only from 1; any other current value becomes 1.
                if(engineDirection == 1){
                    engineDirection = 2;
                }else{
                    engineDirection = 1;
                }
                break;
            default:
                throw new Exception("No viable direction!");
        }
        
        // Sent for every accepted value, even when the direction did not change.
        this.udpProtocol.changeEngineDirection(this.engineID, this.engineDirection);

        //Start listening after the engine-direction was changed
        this.listener.listen();
    }
    
    /**
    * @param newEngineSpeed is a value between 0 and 1000 where 1000 is max speed (integer)
    */
    public void setEngineSpeed(int newEngineSpeed) throws Exception{
        // Out-of-range values throw before anything is stored or sent, so engineSpeed stays within
        // 0..1000.
        if(newEngineSpeed > 1000 || newEngineSpeed < 0){
            throw new Exception("No viable speed value!");
        }else{
            this.engineSpeed = newEngineSpeed;
            
            this.udpProtocol.changeEngineSpeed(this.engineID, this.engineSpeed);
        }
    }
    
    public void increaseEngineSpeed() throws Exception{
        // Steps of 50, capped at 1000, e.g. 980 becomes 1000. A command is sent even when the
        // speed is already at the cap.
        this.engineSpeed = Math.min(this.engineSpeed + 50, 1000);
        
        this.udpProtocol.changeEngineSpeed(this.engineID, this.engineSpeed);
    }
    
    public void decreaseEngineSpeed() throws Exception{
        // Floored at 0, e.g. 30 becomes 0.
        this.engineSpeed = Math.max(this.engineSpeed - 50, 0);
        
        this.udpProtocol.changeEngineSpeed(this.engineID, this.engineSpeed);
    }
    
    public int getEngineID(){
        return this.engineID;
    }
    
    public int getEngineDirection(){
        return this.engineDirection;
    }
    
    public int getEngineSpeed(){
        return this.engineSpeed;
    }
    
}
