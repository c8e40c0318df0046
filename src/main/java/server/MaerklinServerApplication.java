/*
 * Starts the server, its UDP listener and its client listener, then loops forever. It broadcasts a
 * status update to all clients once at least 500 ms have passed, and otherwise sleeps 50 ms
 * between checks.
 */
package server;

public class MaerklinServerApplication {

    private static final long updateThreshold = 500;

    public static void main(String[] args) {

        long lastUpdate;

        lastUpdate = System.currentTimeMillis();

        MaerklinServer maerklinServer = new MaerklinServer();
        maerklinServer.startListener();
        maerklinServer.listen();


        do{
            if (System.currentTimeMillis() - lastUpdate >= updateThreshold){
                maerklinServer.statusUpdate();
                lastUpdate = System.currentTimeMillis();
            }else {
                try {
                    Thread.sleep(50);
                }catch (InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }while(true);
    }
}
