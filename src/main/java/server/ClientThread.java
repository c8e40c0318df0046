package server;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.Socket;

/**
 * Serves one TCP client. Commands arrive as a 254 marker byte followed by five command bytes. Any
 * other byte seen outside a frame is dropped, so the reader picks up again at the next marker.
 */
class ClientThread implements Runnable{

    private final Socket client;
    private final BufferedInputStream inStream;
    private final MaerklinServer serverInstance;
    /**
     * Scratch buffer for the five bytes after the marker. Only this thread writes it, and each
     * command is handed on as a clone.
     */
    byte[] data;

    /**
     * Takes care of the communication with one specific client
     * @param serverInstance the specific instance of the server that instantiated the client-communication-thread
     * @param client the client-socket referring to the client that this thread is communicating with
     * @param inStream the inputStream the client-communication-thread is listening to
     */
    ClientThread(MaerklinServer serverInstance, Socket client, InputStream inStream){
        this.client = client;
        // Buffered so that the single-byte reads below do not each go to the socket.
        this.inStream = new BufferedInputStream(inStream);
        this.serverInstance = serverInstance;

        //Add the client to the list of known clients
        this.serverInstance.clients.add(client);

        //Create an array to store all incoming data
        data = new byte[5];
    }

    public void run(){
        try{
            int buffer;

            while(true){
                // read() waits for the next byte, and gives -1 once the client has closed the
                // connection.
                buffer = inStream.read();

                //Check if the end of the stream is reached
                if(buffer == -1){
                    //Delete this client from the list of clients
                    serverInstance.clients.remove(this.client);
                    client.close();
                    System.out.println("Conenction to client " + client.getRemoteSocketAddress() + " aborted!");
                    return;
                }else if(buffer == 254){

                    //Read the complete command that was sent
                    for(int i=0; i<5; i++){
                        buffer = inStream.read();

                        //Check if the stream has ended, or the opcode is 0xFF, the client's goodbye
                        if(buffer == -1 || (i == 2 && buffer == 0xFF)){
                            //Delete this client from the list of clients
                            serverInstance.clients.remove(this.client);
                            client.close();
                            System.out.println("Connection to client " + this.client.getRemoteSocketAddress() + " aborted!");
                            return;
                        }else{
                            // read() gives 0..255 here. The cast stores values above 127 as
                            // negative bytes, e.g. 200 becomes -56, which HandleThread turns back
                            // into 200 with & 0xff.
                            data[i] = (byte)buffer;
                        }
                    }

                    //Hand over a copy, the buffer is reused for the next command
                    serverInstance.UTILITY_THREAD_EXECUTOR.submit(new HandleThread(serverInstance, data.clone()));
                }
            }
        }catch(Exception ex){
            // Any exception ends this client's loop after removing it from the shared list and
            // closing its socket.
            System.out.println("An error occured while reading the clients input-stream!");

            //Delete this client from the list of clients
            serverInstance.clients.remove(this.client);
            try{
                client.close();
            }catch(Exception closeEx){
                System.out.println(closeEx.getMessage());
            }
            System.out.println("Conenction to client " + client.getRemoteSocketAddress() + " aborted!");
            return;
        }
    }
}
