/*
 * Runs one five-byte command handed over by ClientThread: bytes 0 and 1 give a target ID, high
 * byte first, byte 2 picks the action, and bytes 3 and 4 carry a value. Engine and switch commands
 * search the shared static lists for the first entry whose ID matches and call its setter, which
 * sends the UDP message. Any exception only prints its message.
 */
package server;

class HandleThread implements Runnable{

    private final MaerklinServer serverInstance;
    byte[] data;

    /**
     * Executes the given command on the server
     * @param serverInstance the specific instance of the server that instantiated the handle-thread
     * @param data the command that needs to be executed
     */
    HandleThread(MaerklinServer serverInstance, byte[] data){
        this.serverInstance = serverInstance;
        this.data = data;
    }

    public void run(){
        try{
            // The opcode byte is signed, so an opcode of 128 or more arrives negative and falls to
            // the default case; opcode 0xFF never gets here because ClientThread closes the
            // connection on it.
            switch(this.data[2]){
                case 0:
                    this.serverInstance.emergencyStop();
                    break;
                case 1:
                    this.serverInstance.start();
                    break;
                case 2:
                    this.serverInstance.statusUpdate();
                    break;
                case 3:
                    for(Engine train : Engine.engines){
                        // The ID is rebuilt unsigned, e.g. bytes 64 and 5 give 64*256+5 = 16389;
                        // when no ID matches, the loop ends with no action.
                        if(train.getEngineID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            // Bytes 3 and 4 form the speed, e.g. 3 and 232 give 1000; anything
                            // above 1000 makes setEngineSpeed throw, which the catch below prints.
                            train.setEngineSpeed((data[3] & 0xff)*256+(data[4] & 0xff));
                            break;
                        }
                    }
                    break;
                case 4:
                    for(Engine train : Engine.engines){
                        if(train.getEngineID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            train.increaseEngineSpeed();
                            break;
                        }
                    }
                    break;
                case 5:
                    for(Engine train : Engine.engines){
                        if(train.getEngineID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            train.decreaseEngineSpeed();
                            break;
                        }
                    }
                    break;
                case 6:
                    for(Engine train : Engine.engines){
                        if(train.getEngineID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            // Only byte 3 is used: 1 is forward, 2 is backward, 3 toggles, and any
                            // other value throws.
                            train.setEngineDirection(data[3]);
                            break;
                        }
                    }
                    break;
                case 7:
                    for(Engine train : Engine.engines){
                        if(train.getEngineID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            train.setEngineDirection(3);
                            break;
                        }
                    }
                    break;
                case 8:
                    for(Switch engineSwitch : Switch.switches){
                        if(engineSwitch.getSwitchID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            // Byte 3 must be 0 or 1, or setSwitchDirection throws.
                            engineSwitch.setSwitchDirection(data[3]);
                            break;
                        }
                    }
                    break;
                case 9:
                    for(Switch engineSwitch : Switch.switches){
                        if(engineSwitch.getSwitchID() == (data[0] & 0xff)*256+(data[1] & 0xff)){
                            engineSwitch.changeSwitchDirection();
                            break;
                        }
                    }
                    break;
                default:
                    System.out.println("No viable command!\n");
                    break;
            }
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }
    }
}
