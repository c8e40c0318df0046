package gui.view;

import gui.MainApp;
import gui.model.Switch;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

public class SwitchListController {

	@FXML
	private VBox switchesVBox;
	
	// Reference to the main application.
	private MainApp mainApp;

	/**
	 * The constructor.
	 * The constructor is called before the initialize() method.
	 */
	public SwitchListController() {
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
	 * Creates controllers for all defined switches and adds them to a list.
	 */
	public void setSwitchControls() {
		// Get switches from mainApp
		ObservableList<Switch> switches = mainApp.getSwitches();
		// Each call builds fresh controls and appends them to the VBox in switch-list order,
		// without removing earlier ones.
		ObservableList<SwitchControl> switchControls = FXCollections.observableArrayList();
		// Create switch controls from switches
		for (int i = 0; i < switches.size(); i++) {
			switchControls.add(new SwitchControl(switches.get(i)));
			// The SwitchControl constructor stored itself in the switch, so this is the control
			// just created. It needs mainApp before the user toggles it.
			switches.get(i).getController().get().setMainApp(mainApp);		// transfer mainApp pointer
		}
		// Load switch controls into the VBox of the SwitchList
		this.switchesVBox.getChildren().addAll(switchControls);
	}

}
