/*
 * Keeps the server address in one observable property, starting at localhost port 23456, which the
 * setter replaces as a whole address.
 */
package gui.model;

import java.net.InetSocketAddress;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Settings {
	
	// server parameters
	private final ObjectProperty<InetSocketAddress> server;

    public Settings() {
    	server = new SimpleObjectProperty<InetSocketAddress>(new InetSocketAddress("localhost", 23456));
    }
    
    public ObjectProperty<InetSocketAddress> getSocketAddress() {
    	return this.server;
    }
    
    public void setSocketAddress(InetSocketAddress server) {
    	this.server.set(server);
    }

}
