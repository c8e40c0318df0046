package gui.view;

import gui.MainApp;

import javafx.fxml.FXML;

/**
 * Drives the turntable tab. Each button turns the turntable one step in its direction.
 */
public class TurntableController {

	// Reference to the main application.
	private MainApp mainApp;

	/**
	 * The constructor.
	 * The constructor is called before the initialize() method.
	 */
	public TurntableController() {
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
	 * Handles button-presses on the clockwise button.
	 */
	@FXML
	private void turnCWHandler() {
		mainApp.turntableTurnCW();
	}

	/**
	 * Handles button-presses on the counterclockwise button.
	 */
	@FXML
	private void turnCCWHandler() {
		mainApp.turntableTurnCCW();
	}

}
