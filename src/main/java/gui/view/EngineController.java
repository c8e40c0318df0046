package gui.view;

import gui.MainApp;
import gui.model.Engine;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

/**
 * Drives the engine tab. The choice box selects the engine, the slider sets speed and the toggle
 * buttons set direction.
 */
public class EngineController {

	@FXML
	private ImageView engineImage;
	@FXML
	private Slider engineSpeedSlider;
	@FXML
	private ChoiceBox<Engine> engineChoiceBox;
	@FXML
	private ToggleButton engineRevButton;
	@FXML
	private ToggleButton engineFwdButton;
	
	// Reference to the main application.
	private MainApp mainApp;
	
	// Engine parameters
	private Engine eng;
	
	/**
	 * The constructor.
	 * The constructor is called before the initialize() method.
	 */
	public EngineController() {
	}

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the fxml file has been loaded.
	 */
	@FXML
	private void initialize() {
		engineSpeedSlider.setValue(0);
		engineFwdButton.setSelected(true);
		
		// Listens for selection changes
		engineChoiceBox.getSelectionModel().selectedItemProperty().addListener(
				(observable, oldValue, newValue) -> setSelectedEngine(newValue));
		
		// Listens for slider value changes
		engineSpeedSlider.valueProperty().addListener(new ChangeListener<Number>() {
			// This also fires when updateEngineStatus changes the slider value, for example after
			// a direction change or an engine switch, so those send a speed command too. It
			// expects an engine to be selected, which setMainApp ensures.
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number old_val,
					Number new_val) {

				// adapt speed to %
				eng.setSpeed(new_val.intValue()*10);

				// handle new speed
				mainApp.setEngineSpeed(eng);

				updateEngineStatus();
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

		// Fill engine selection box
		this.engineChoiceBox.setItems(mainApp.getEngines());
		// mainApp must be assigned first, because this selection triggers setSelectedEngine, which
		// writes the status. The engine list must not be empty.
		this.engineChoiceBox.setValue(mainApp.getEngines().get(0));
		
		// Initialize engine image
		this.engineImage.setImage(mainApp.getEngines().get(0).getImg().get());
	}
	
	/**
	 * Handles button-presses on the direction buttons.
	 */
	public void handleEngineDirection() {
		// update engine parameters
		eng.setDirection(engineFwdButton.isSelected());
		// A direction change always stops the engine before the new direction is sent.
		eng.setSpeed(0);
		// send new direction to Marklin Hardware
		mainApp.setEngineDirection(eng);
		// update GUI parameters
		updateEngineStatus();
	}
	
	/**
	 * Updates %, direction buttons and status bar according to the 
	 * speed/direction of the last selected engine.
	 */
	public void updateEngineStatus() {
		this.engineImage.setImage(eng.getImg().get());
		// Setting the slider to its current value fires no change event, so the slider listener
		// cannot loop here.
		this.engineSpeedSlider.setValue(eng.getSpeed().get()/10);
		StringBuilder status = new StringBuilder("Letztes Kommando: ");
		status.append(eng.toString() + " ");
		status.append(eng.getSpeed().get()/10 + "% ");
		this.engineFwdButton.setSelected(eng.getDirection().get());
		// Both buttons are set so that exactly one shows the current direction.
		this.engineRevButton.setSelected(!eng.getDirection().get());
		if (eng.getDirection().get()) {
			status.append("vorw\u00e4rts");
		} else {
			status.append("r\u00fcckw\u00e4rts");
		}
		// update status bar
		mainApp.setStatus(status.toString());
	}

	/**
	 * Sets the selected engine and updates the status bar.
	 * 
	 * @param eng
	 */
	public void setSelectedEngine(Engine eng) {
		this.eng = eng;
		mainApp.setStatus(eng.toString() + " ausgew\u00e4hlt");
		this.updateEngineStatus();
	}

	/**
	 * Returns the currently selected engine.
	 * 
	 * @return eng
	 */
	public Engine getSelectedEngine() {
		return eng;
	}

}
