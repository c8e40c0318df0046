package server;

import java.net.ServerSocket;
import java.net.Socket;

class ServerThread implements Runnable{

    private final MaerklinServer serverInstance;

    /**
     * Detects any incoming connection request
     * @param serverInstance the specific instance of the server that instantiated the server-thread
     */
    ServerThread(MaerklinServer serverInstance){
        this.serverInstance = serverInstance;
    }

    public void run(){

        // Fixed TCP port that clients connect to.
        try(ServerSocket serverSocket = new ServerSocket(23456)){

            serverSocket.setReuseAddress(true);

            System.out.println("Server-socket established!");

            do{
                // Blocks until a client connects. The ClientThread constructor adds the socket to
                // the client list before its loop runs.
                Socket client = serverSocket.accept();

                System.out.println("Connection to client " + client.getRemoteSocketAddress() + " established!");

                //Instantiate a new Thread (for each client) that handles the
                //communication with the client
                serverInstance.CLIENT_THREAD_EXECUTOR.submit(new ClientThread(serverInstance, client, client.getInputStream()));
            }
            while(true);
        }catch(Exception ex){
            // On failure the accept loop restarts, a second later, by calling run again on this same
            // pool thread.
            System.out.println("Accessing user-interaction-port failed! Trying again!");

            //Try again
            try{
                Thread.sleep(1000);
            }catch(InterruptedException interrupted){
                return;
            }
            run();
        }finally{
            //Terminate all thread-pools after disconnecting
            serverInstance.SERVER_THREAD_EXECUTOR.shutdownNow();
            // shutdownNow interrupts running tasks. A ClientThread waiting in read() ends through
            // its catch block once its client sends again or leaves.
            serverInstance.CLIENT_THREAD_EXECUTOR.shutdownNow();
            serverInstance.UTILITY_THREAD_EXECUTOR.shutdownNow();
        }
    }
}
