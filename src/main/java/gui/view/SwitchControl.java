package gui.view;

import gui.MainApp;
import gui.model.Switch;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.controlsfx.control.ToggleSwitch;

/**
 * One row showing one switch. It is both the root and the controller of Switch.fxml.
 */
public class SwitchControl extends HBox {

	@FXML
	private Label nameLabel;
	@FXML
	private ToggleSwitch stateToggleSwitch;
	@FXML
	private ImageView straightIcon;
	@FXML
	private ImageView bentIcon;
	
	// Reference to the main application.
	private MainApp mainApp;

	// Reference to the switch
	private Switch sw;
	
	// Switch icons
	private Image straightActive = new Image("file:res/MagIcon_00_01_a.png");
	private Image straightInactive = new Image("file:res/MagIcon_00_01_i.png");
	private Image bentActive = new Image("file:res/MagIcon_00_00_a.png");
	private Image bentInactive = new Image("file:res/MagIcon_00_00_i.png");
	
	/**
	 * The constructor.
	 * Loading the fxml file calls the initialize() method.
	 */
	public SwitchControl(Switch sw) {
		// initialize FXMLLoader and set root + controller
		this.sw = sw;
		// sw is assigned before loading because load() runs initialize(), which reads it. The icon
		// fields are also ready by then.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Switch.fxml"));
		fxmlLoader.setRoot(this);
		// With this root/controller pattern, the FXML file must use fx:root and declare no
		// fx:controller.
		fxmlLoader.setController(this);
		sw.setController(this);
		// load FXMLLoader
		try {
			fxmlLoader.load();
		} catch (IOException exception) {
			// Load failures are rethrown unchecked, so the constructor needs no throws clause.
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		this.nameLabel.setText(sw.toString());
		this.straightIcon.setImage(straightActive);
		this.bentIcon.setImage(bentInactive);
		
		// Listens for toggle switch inputs
		this.stateToggleSwitch.selectedProperty().addListener(new ChangeListener<Boolean>() {
			// mainApp is null until setMainApp is called; SwitchListController sets it right after
			// construction.
			@Override 
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// update switch state
				sw.setState(newValue);
				// send new state to Marklin Hardware
				mainApp.setSwitchState(sw);
				// update GUI parameters
				updateSwitchStatus();
			}
		});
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
	 * Updates switch state and status bar according to the 
	 * selected state.
	 */
	public void updateSwitchStatus() {
		// When the toggle already has this state, no change event fires, so the listener does not
		// run again.
		this.stateToggleSwitch.setSelected(sw.getState().get());
		StringBuilder status = new StringBuilder("Letztes Kommando: ");
		status.append(sw.toString() + " ");
		if (!sw.getState().get()) {
			status.append("gerade");
			this.straightIcon.setImage(straightActive);
			this.bentIcon.setImage(bentInactive);
			
		} else {
			status.append("krumm");
			this.straightIcon.setImage(straightInactive);
			this.bentIcon.setImage(bentActive);
		}
		// update status bar
		mainApp.setStatus(status.toString());
	}

}
