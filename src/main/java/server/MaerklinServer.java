package server;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the client list, the three thread pools and the fixed engines and switches. Construction
 * already sends commands to the station.
 */
public class MaerklinServer {

    /**
     * ClientThread adds and removes entries from client threads, while statusUpdate iterates the
     * list; each change copies the list, so an iteration runs over an unchanging snapshot.
     */
    CopyOnWriteArrayList<Socket> clients;

    private MaerklinProtocol protocol;
    private UDPListener overwatch;
    private ServerThread serverThread;

    final ExecutorService SERVER_THREAD_EXECUTOR;
    final ExecutorService CLIENT_THREAD_EXECUTOR;
    final ExecutorService UTILITY_THREAD_EXECUTOR;

    private Engine ice;
    private Engine lok;
    private Engine reichsbahn;

    private Switch switch4;
    private Switch switch5;
    private Switch switch6;
    private Switch switch8;
    private Switch switch9;
    private Switch switch10;
    private Switch switch12;
    private Switch switch13;
    private Switch switch14;
    private Switch switch15;
    private Switch turntable;

    public MaerklinServer(){

        System.out.println("Initializing...");

        this.clients = new CopyOnWriteArrayList<>();
        this.protocol = new MaerklinProtocol();
        this.overwatch = new UDPListener();
        this.serverThread = new ServerThread(this);
        // Two threads, one for the UDP listener task and one for the accept loop, submitted by
        // startListener and listen.
        this.SERVER_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
        this.CLIENT_THREAD_EXECUTOR = Executors.newCachedThreadPool();
        this.UTILITY_THREAD_EXECUTOR = Executors.newCachedThreadPool();

        //Initialize all engines / switches
        this.ice = new Engine();
        // Each default constructor adds the object to the static list and sends its initial
        // commands with ID 0, because the real IDs are only assigned below.
        this.lok = new Engine();
        this.reichsbahn = new Engine();

        this.switch4 = new Switch();
        this.switch5 = new Switch();
        this.switch6 = new Switch();
        this.switch8 = new Switch();
        this.switch9 = new Switch();
        this.switch10 = new Switch();
        this.switch12 = new Switch();
        this.switch13 = new Switch();
        this.switch14 = new Switch();
        this.switch15 = new Switch();
        this.turntable = new Switch();

        //Assign the right engine-codes to the engines / switches
        this.ice.setEngineID(2);
        // IDs must be assigned before initialize, whose commands use the current ID. They are also
        // the values clients put in bytes 0 and 1.
        this.lok.setEngineID(16389);
        this.reichsbahn.setEngineID(16391);

        this.switch4.setSwitchID(12291);
        this.switch5.setSwitchID(12292);
        this.switch6.setSwitchID(12293);
        this.switch8.setSwitchID(12295);
        this.switch9.setSwitchID(12296);
        this.switch10.setSwitchID(12297);
        this.switch12.setSwitchID(12299);
        this.switch13.setSwitchID(12300);
        this.switch14.setSwitchID(12301);
        this.switch15.setSwitchID(12302);
        // initialize leaves the turntable out, so it keeps direction 1 from its constructor.
        this.turntable.setSwitchID(12514);

        //Execute a systemStart and initialize all the trains and switches
        try{
            // Any exception from start-up ends the process with status 1, before the listener and
            // accept loop are submitted.
            this.start();
            this.initialize();
        }catch(Exception ex){
            System.out.println(ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Stops all engines and stops the power-supply of the rails and engines coming from the station
     * @throws Exception
     */
    public void emergencyStop() throws Exception{
        //Stop all engines and stop the systemGo
        this.protocol.systemStop();
        // The stop frame is sent first. Then each of these three engines gets speed 0 and its own
        // speed command.
        this.ice.setEngineSpeed(0);
        this.lok.setEngineSpeed(0);
        this.reichsbahn.setEngineSpeed(0);
    }

    /**
     * Turns the power-supply of the rails and engines coming fron the station on
     * @throws Exception
     */
    public void start() throws Exception{
        //Execute systemGo
        this.protocol.systemGo();
    }

    /**
     * Initializes of the switches and the engines to the correct starting direction
     * @throws Exception
     */
    public void initialize() throws Exception{
        //Initialize Engines and turn them off for now
        this.ice.setEngineDirection(1);
        // Direction is sent before speed for each engine, and all three end at direction 1 and
        // speed 0.
        this.ice.setEngineSpeed(0);
        this.lok.setEngineDirection(1);
        this.lok.setEngineSpeed(0);
        this.reichsbahn.setEngineDirection(1);
        this.reichsbahn.setEngineSpeed(0);

        //Initialize switches
        this.switch4.setSwitchDirection(1);
        this.switch5.setSwitchDirection(1);
        this.switch6.setSwitchDirection(1);
        this.switch8.setSwitchDirection(1);
        this.switch9.setSwitchDirection(1);
        this.switch10.setSwitchDirection(1);
        this.switch12.setSwitchDirection(1);
        this.switch13.setSwitchDirection(1);
        this.switch14.setSwitchDirection(1);
        this.switch15.setSwitchDirection(1);
    }

    /**
     * Starts the UDP-listener that listens to any messages from the Maerklin-station
     */
    public void startListener(){

        SERVER_THREAD_EXECUTOR.submit(overwatch);
    }

    /**
     * Starts the serverThread that listens to user-interactions
     */
    public void listen(){

        SERVER_THREAD_EXECUTOR.submit(serverThread);
    }

    /**
     * Broadcasts all status updates to all the clients
     */
    public void statusUpdate(){

        // One UpdateThread task per client per call. A client whose output stream cannot be
        // obtained is skipped and the rest still get updates.
        for (Socket client : clients) {
            try {
                UTILITY_THREAD_EXECUTOR.submit(new UpdateThread(client.getOutputStream()));
            }catch (IOException ex){
                System.out.println("Failed to receive output-stream of one of the clients!");
            }
        }
    }

}
