package gui.view;

import gui.MainApp;

import javafx.fxml.FXML;
import javafx.scene.control.TabPane;

import org.controlsfx.control.StatusBar;

public class RootLayoutController {

	@FXML
	private TabPane rootTabPane;
	@FXML
	private StatusBar statusBar;
	
	// Reference to the main application.
	private MainApp mainApp;

	/**
	 * The constructor.
	 */
	public RootLayoutController() {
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
	 * Loads the created tabs into the root TabPane.
	 */
	public void loadTabs() {
		// Needs setMainApp first. Each call appends the tabs again without clearing.
		this.rootTabPane.getTabs().addAll(mainApp.getTabs());
	}
	
	/**
	 * Displays a status message at the bottom of the current frame.
	 */
	public void setStatus(String status) {
		this.statusBar.setText(status);
	}

	public String getStatus() {
		return this.statusBar.getText();
	}
	
	public void emergencyStopHandler() {
		mainApp.emergencyStopHandler();
	}

}
