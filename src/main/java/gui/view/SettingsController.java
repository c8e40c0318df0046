package gui.view;

import gui.MainApp;
import gui.model.Settings;

import java.net.InetSocketAddress;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;

public class SettingsController {
	
	@FXML
	TextField serverIP;
	@FXML
	Button connectButton;
	
	// Reference to the settings
	private Settings settings;
	
	// Reference to the main application.
	private MainApp mainApp;
	
	/**
	 * The constructor.
	 * The constructor is called before the initialize() method.
	 */
	public SettingsController() {
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		
	}
	
	/**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(MainApp mainApp) {
		this.mainApp = mainApp;
	}
	
	/**
	 * Handles button-presses on the connect button.
	 */
	@FXML
	private void connectHandler() {
		// Only the host comes from the text field; the port stays the one already in settings.
		// setSettings must have been called before this.
		InetSocketAddress address = new InetSocketAddress(serverIP.getText(), settings.getSocketAddress().get().getPort());
		settings.setSocketAddress(address);
		updateSettingsStatus();
		// Status and button label are updated before connecting, so the label shows the state from
		// before this attempt.
		mainApp.establishConnection();
	}
	
	/**
	 * Updates the connection settings according to the chosen server.
	 */
	public void updateSettingsStatus() {
		InetSocketAddress addr = settings.getSocketAddress().get();
		StringBuilder status = new StringBuilder("Verbindung herstellen mit ");
		status.append(addr.getHostName());
		// getAddress() is null when the host could not be resolved, and then "null" appears in the
		// message.
		status.append(" (" + addr.getAddress() + ":" + addr.getPort() + ")");
		mainApp.setStatus(status.toString());
		
		if (mainApp.getConnectionEstablished()) {
			connectButton.setText("Verbindung trennen");
		} else {
			connectButton.setText("Verbindung herstellen");
		}
	}
	
	/**
	 * Sets the server settings.
	 */
	public void setSettings(Settings settings) {
		this.settings = settings;
	}

}
