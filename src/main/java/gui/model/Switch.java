/*
 * Holds one switch's name, ID and boolean state as JavaFX properties, plus the SwitchControl view
 * that shows it. All constructors chain to the three-argument one. Each new switch starts with
 * state false, which SwitchControl shows as straight. The SwitchControl constructor passes itself
 * to setController, so the model and its view refer to each other.
 */
package gui.model;

import gui.view.SwitchControl;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Switch {
	
	// mandatory properties
	private final StringProperty name;
	private final IntegerProperty id;
	private final BooleanProperty state;
	
	// other properties
	private final ObjectProperty<SwitchControl> controller;
	
    public Switch() {
        this(null, 0, null);
    }
    
    public Switch(String name, Integer id) {
    	this(name, id, null);
    }

    public Switch(String name, Integer id, SwitchControl controller) {
        this.name = new SimpleStringProperty(name);
        // The Integer id is unboxed here, so a null id throws a NullPointerException.
        this.id = new SimpleIntegerProperty(id);
        this.controller = new SimpleObjectProperty<SwitchControl>(controller);
        this.state = new SimpleBooleanProperty(false);
    }
    
    /**
     * SwitchControl uses this name as its label text and in its status messages.
     */
    @Override public String toString() { return this.name.getValue(); }

    public StringProperty getName() {
        return this.name;
    }
    
    public void setName(String name) {
    	this.name.set(name);
    }
    
    public IntegerProperty getMaerklinID() {
    	return this.id;
    }

    public BooleanProperty getState() {
    	return this.state;
    }
    
    public void setState(Boolean state) {
    	this.state.set(state);
    }
    
    public ObjectProperty<SwitchControl> getController() {
    	return this.controller;
    }
    
    public void setController(SwitchControl controller) {
    	this.controller.setValue(controller);
    }

}
