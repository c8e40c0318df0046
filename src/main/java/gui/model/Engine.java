/*
 * Holds one engine's name, ID, speed, direction and image as JavaFX properties, so views can read
 * and listen to the same live values. All constructors chain to the three-argument one, which
 * starts every engine at speed 0 and facing forward.
 */
package gui.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

public class Engine {
	
	// optional properties
	private final StringProperty name;
	private final IntegerProperty id;
	private final IntegerProperty speed;
	private final BooleanProperty fwd;
	private final ObjectProperty<Image> img;
	
    public Engine() {
        this(null, 0, null);
    }
    
    public Engine(String name, Integer id) {
    	this(name, id, null);
    }

    public Engine(String name, Integer id, String imgPath) {
        this.name = new SimpleStringProperty(name);
        // The Integer id is unboxed here, so a null id throws a NullPointerException.
        this.id = new SimpleIntegerProperty(id);
        // The path is concatenated after "file:", so a null imgPath becomes the string "file:null"
        // rather than an absent image.
        this.img = new SimpleObjectProperty<Image>(new Image("file:" + imgPath));
        this.fwd = new SimpleBooleanProperty(true);
        this.speed = new SimpleIntegerProperty(0);
    }
    
    /**
     * Returns the raw name, which is null for an engine built with the no-argument constructor.
     */
    @Override public String toString() { return this.name.getValue(); }

    public StringProperty getName() {
        return this.name;
    }
    
    public IntegerProperty getMaerklinID() {
    	return this.id;
    }

    public BooleanProperty getDirection() {
    	return this.fwd;
    }
    
    public void setDirection(Boolean fwd) {
    	this.fwd.set(fwd);
    }
    
    public IntegerProperty getSpeed() {
    	return this.speed;
    }
    
    public void setSpeed(Integer speed) {
    	this.speed.set(speed);
    }
    
    public ObjectProperty<Image> getImg() {
    	return this.img;
    }
    
    public void setImg(Image img) {
    	this.img.set(img);
    }

}
