/*
 * Runs a JavaFX client that shows engines, switches, a turntable and settings in four tabs and
 * drives a remote server over one TCP socket. The constructor builds the model lists. start loads
 * the root layout and then the tab views, and each controller gets a reference back to this app.
 * The send methods write six-byte frames that start with 0xFE, and only while connected.
 * establishConnection toggles the link: connecting runs on one pool thread that refreshes the
 * views every 50 ms, while a second pool thread reads five-byte status records into the model, and
 * both stop once the shared volatile flag is cleared.
 */
package gui;

import gui.model.Engine;
import gui.model.Settings;
import gui.model.Switch;
import gui.view.EngineController;
import gui.view.RootLayoutController;
import gui.view.SettingsController;
import gui.view.SwitchListController;
import gui.view.TurntableController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class MainApp extends Application {
	private Stage primaryStage;
    private BorderPane rootLayout;
    private RootLayoutController rootController;
    
    private AnchorPane enginePane, turntablePane, settingsPane, switchListPane;
    private EngineController engineController;
    private SwitchListController switchListController;
	private TurntableController turntableController;
    private Settings configuration;
	private SettingsController settingsController;
	
    private ObservableList<Tab> tabs = FXCollections.observableArrayList();
    private ObservableList<Switch> switches = FXCollections.observableArrayList();
    private ObservableList<Engine> engines = FXCollections.observableArrayList();
    private Switch turntable;

    private Socket client;
    private InputStream in;
    private OutputStream out;
    
    /**
     * Exactly two threads: one runs the connect-and-refresh loop and the other runs the status
     * reader that loop starts, and both stay busy for as long as the link is up.
     */
    final ExecutorService UTILITY_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
    
    // volatile, because the FX thread and both worker threads read and write them.
    private volatile Boolean connectionEstablished = false, running = false;
    
    /**
     * The model is built here, before start, so the lists and the Settings already exist when the
     * controllers are given this app.
     */
    public MainApp() {
    	this.configuration = new Settings();
    	this.engines.add(new Engine("ICE", 2, "res/ICE 1.png"));
    	this.engines.add(new Engine("Dampflok", 0x4005, "res/BR 86.png"));
    	this.engines.add(new Engine("Reichsbahn", 0x4007, "res/E 50.png"));
    	// Looping over 4..15 while skipping 7 and 11 gives ten switches, with IDs 0x3003 + i - 4,
    	// so Weiche 4 gets 0x3003 and Weiche 15 gets 0x300E.
    	for(int i = 4; i <= 15; i++) {
    		if((i != 11) && (i != 7))
        		this.switches.add(new Switch("Weiche " + i, 0x3003 + i-4));
    	}
    	this.turntable = new Switch("Drehteller", 0x30E2);
    }

	public ObservableList<Tab> getTabs() {
		return this.tabs;
	}

	public ObservableList<Engine> getEngines() {
		return this.engines;
	}
	
	public ObservableList<Switch> getSwitches() {
		return this.switches;
	}
	
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("Märklin Control Client");
		this.primaryStage.getIcons().add(new Image("file:res/BO.png"));

		// initRootLayout must run first, because initTabs ends with rootController.loadTabs and
		// needs rootController set.
		initRootLayout();
		initTabs();
	}

	public void initRootLayout() {
		try {
			//Load root layout from fxml file.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/RootLayout.fxml"));
			this.rootLayout = loader.load();

			//Load tabs-controller.
			this.rootController = loader.getController();
			this.rootController.setMainApp(this);

			//Show the scene containing the root layout.
			Scene scene = new Scene(this.rootLayout);
			this.primaryStage.setScene(scene);
			this.primaryStage.show();    } catch (IOException e) {
			//TODO: Set to status-bar/log.
			e.printStackTrace();
		}
	}
	
	public void initTabs() {
        try {
			// Load engine.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/Engine.fxml"));
			this.enginePane = loader.load();
			
			// Load controller.
			this.engineController = loader.getController();
			this.engineController.setMainApp(this);
			
			// Load switch list.
			FXMLLoader switchListLoader = new FXMLLoader();
			switchListLoader.setLocation(MainApp.class.getResource("view/SwitchList.fxml"));
			this.switchListPane = switchListLoader.load();
			
			// Load controller.
			this.switchListController = switchListLoader.getController();
			this.switchListController.setMainApp(this);
			this.switchListController.setSwitchControls();

			// Load turntable.
			FXMLLoader turnTableLoader = new FXMLLoader();
			turnTableLoader.setLocation(MainApp.class.getResource("view/Turntable.fxml"));
			this.turntablePane = turnTableLoader.load();
			
			//Load controller.
			this.turntableController = turnTableLoader.getController();
			this.turntableController.setMainApp(this);

			// Load settings.
			FXMLLoader settingsLoader = new FXMLLoader();
			settingsLoader.setLocation(MainApp.class.getResource("view/Settings.fxml"));
			this.settingsPane = settingsLoader.load();
			
			//Load controller.
			this.settingsController = settingsLoader.getController();
			this.settingsController.setMainApp(this);
			// EstablishConnection reads the host and port from this same Settings object at each
			// connect.
			this.settingsController.setSettings(this.configuration);

			//Add the sub-scens to tabs.
			this.tabs.add(new Tab("Loks",  enginePane));
			this.tabs.add(new Tab("Weichen",  switchListPane));
			this.tabs.add(new Tab("Drehteller",  turntablePane));
			this.tabs.add(new Tab("Einstellungen",  settingsPane));
			// Called only once the list holds all four tabs, in display order.
			this.rootController.loadTabs();        } catch (IOException e) {
            //TODO: Set to log/status-bar.
			e.printStackTrace();
        }
	}
	
	public void setStatus(String status) {
		this.rootController.setStatus(status);
	}
	
	public Stage getPrimaryStage() {
		return this.primaryStage;
	}

	/**
	 * Closing the window ends the connection, so that both pool threads finish and the program
	 * exits.
	 */
	@Override
	public void stop() {
		if(connectionEstablished)
			establishConnection();
		// shutdown refuses new tasks but does not interrupt running ones; the pool threads end
		// because their loops see connectionEstablished cleared by the disconnect above.
		UTILITY_THREAD_EXECUTOR.shutdown();
	}

	/**
	 * The main function, used to launch the program.
	 * @param args The command line arguments. Are ignored.
	 */
	public static void main(String[] args) {
        launch(args);
    }
	
	public void emergencyStopHandler() {
		emergencyStop();
		// Speeds are zeroed only in the local model and the engine view is then refreshed from it.
		// The status is set even when no connection exists and nothing was sent.
		for(Engine eng : engines) {
			eng.setSpeed(0);
		}
		engineController.updateEngineStatus();
		setStatus("NOTAUS");
	}
	
	public void emergencyStop() {
		if(connectionEstablished) {
			try {
				byte[] datagram;
				// The frame toggles: running is true right after connecting, so the first call
				// sends byte 3 = 0 and clears running, and the next sends byte 3 = 1 and sets it
				// again. Both use ID bytes 0, 0.
				if(running) {
					datagram = new byte[]{(byte) 0xFE, 0, 0, 0, 0, 0};
					out.write(datagram);
					running = false;
				}
				else {
					datagram = new byte[]{(byte) 0xFE, 0, 0, 1, 0, 0};
					out.write(datagram);
					running = true;
				}
			}
			catch(Exception e) {
				setStatus("Error at: emergencyStop");
				e.printStackTrace();
			}
		}
	}

	public Boolean getConnectionEstablished() {
		return this.connectionEstablished;
	}

	public void setEngineDirection(Engine eng) {
		if(connectionEstablished) {
			try {
				byte dir;
				if(eng.getDirection().get())
					dir = 0x01;
				else
					dir = 0x02;
				// Frame layout shared by the send methods: 0xFE, ID high byte, ID low byte,
				// command byte, two value bytes. For ICE (ID 2) with direction true this is FE 00
				// 02 06 01 00, and direction false sends 0x02 instead.
				byte[] datagram = {(byte) 0xFE, (byte) ((eng.getMaerklinID().get() / 0x100) %  0x100), (byte) (eng.getMaerklinID().get() % 0x100), 0x06, dir, 0};
				out.write(datagram);
			}
			catch(Exception e) {
				setStatus("Error at: engineSetDirectionRight");
				e.printStackTrace();
			}
		}
	}
	
	public void setEngineSpeed(Engine eng) {
		if(connectionEstablished) {
			try {
				int newEngineSpeed = eng.getSpeed().get();
	            // The speed goes big-endian into the last two bytes: ID 0x4007 at speed 1000 gives
	            // FE 40 07 03 03 E8.
	            byte[] datagram = {(byte) 0xFE, (byte) ((eng.getMaerklinID().get() / 0x100) %  0x100), (byte) (eng.getMaerklinID().get() % 0x100), 0x03, (byte) ((newEngineSpeed / 0x100) %  0x100), (byte) (newEngineSpeed % 0x100)};
	            out.write(datagram);
			}
			catch(Exception e) {
				setStatus("engineSetSpeed");
				e.printStackTrace();
			}
		}
	}
	
	public void setSwitchState(Switch sw) {
		if(connectionEstablished) {
			try {
				byte dir;
				// Byte 4 is the inverse of the state (false sends 0x01, true sends 0x00), matching
				// parseDatagram, which reads 0x01 as false.
				if(!sw.getState().get())
					dir = (byte) 0x01;
				else
					dir = (byte) 0x00;
				byte[] datagram = {(byte) 0xFE, (byte) ((sw.getMaerklinID().get() / 0x100) %  0x100), (byte) (sw.getMaerklinID().get() % 0x100), 0x08, dir, 0};
				out.write(datagram);

			}
			catch(Exception e) {
				setStatus("Error at: setSwitchState");
				e.printStackTrace();
			}
		}
	}
	
	public void turntableTurnCW() {
		if(connectionEstablished) {
			try {
				// Turntable ID 0x30E2 splits into 0x30, 0xE2. Clockwise sends value 0x00 and
				// counter-clockwise sends 0x01, both with the same command 0x08 that switches use.
				byte[] datagram = {(byte) 0xFE, (byte) ((turntable.getMaerklinID().get() / 0x100) %  0x100), (byte) (turntable.getMaerklinID().get() % 0x100), 0x08, (byte) 0x00, 0};
				out.write(datagram);
			}
			catch(Exception e) {
				setStatus("Error at: turntableTurnCW");
				e.printStackTrace();
			}
		}
	}
	
	public void turntableTurnCCW() {
		if(connectionEstablished) {
			try {
				byte[] datagram = {(byte) 0xFE, (byte) ((turntable.getMaerklinID().get() / 0x100) %  0x100), (byte) (turntable.getMaerklinID().get() % 0x100), 0x08, (byte) 0x01, 0};
				out.write(datagram);
			}
			catch(Exception e) {
				setStatus("Error at: turntableTurnCCW");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * When connected, it sends the 0xFF frame and closes the socket on the calling thread.
	 * Otherwise it queues the connect work on the pool and returns at once.
	 */
	public void establishConnection() {		
		if(connectionEstablished) {
			try {
				byte[] datagram = new byte[]{(byte) 0xFE, 0, 0, (byte)0xFF, 0, 0};
				out.write(datagram);
				this.client.close();
				// Clearing the flag ends both the refresh loop and the reader loop at their next
				// check.
				connectionEstablished = false;
				running = false;
				settingsController.updateSettingsStatus();
			}
			catch(Exception e) {
				// The link is down all the same, e.g. after the server has gone.
				connectionEstablished = false;
				running = false;
				settingsController.updateSettingsStatus();
				setStatus("Error at: establishConnection (shutting down connection)");
				e.printStackTrace();
			}
		}
		else {
			UTILITY_THREAD_EXECUTOR.submit(new EstablishConnection(this));
		}
	}
	
	class EstablishConnection implements Runnable {
		private final MainApp CONTROLLER_INSTANCE;
		
		EstablishConnection(MainApp controller) {
			this.CONTROLLER_INSTANCE = controller;
		}
		
		/**
		 * Runs on the FX thread via Platform.runLater and pushes the values the reader thread
		 * wrote into the model out to the controls.
		 */
		public void updateGUI() {
			// The refresh moves the controls only; the status bar keeps the last message.
			String status = rootController.getStatus();
			engineController.updateEngineStatus();
			for(Switch sw : switches) {
				sw.getController().get().updateSwitchStatus();
			}
			setStatus(status);
		}
		
		public void run() {
			if(!connectionEstablished) {
				try {
					// Closed by the disconnect button, or else by the finally block below. Where the 0xFF
					// write fails first, the dead socket is left until the next connect replaces it.
					client = new Socket(configuration.getSocketAddress().get().getHostName(), configuration.getSocketAddress().get().getPort());
					client.setKeepAlive(true);
					client.setReuseAddress(true);
					in = client.getInputStream();
					out = client.getOutputStream();
					// Both flags are set before the reader is submitted, because its loop runs
					// only while connectionEstablished is true.
					connectionEstablished = true;
					running = true;
					UTILITY_THREAD_EXECUTOR.submit(new UpdateFunctionality(CONTROLLER_INSTANCE, in));
					Platform.runLater(new Runnable(){
						@Override
						public void run(){
							settingsController.updateSettingsStatus();
							CONTROLLER_INSTANCE.setStatus("Verbindung zu " + client.getRemoteSocketAddress() + " aufgebaut!");
						}
					});
					// Posts a view refresh every 50 ms until a disconnect clears the flag, so this
					// pool thread stays occupied for the whole connection.
					while(connectionEstablished) {
						Platform.runLater(new Runnable(){
							@Override
							public void run(){
								updateGUI();
							}
						});
						Thread.sleep(50); //50 ms, i.e. 20 Hz.
					}
				}
				catch(Exception e) {
					// Reached when the socket cannot be opened or the sleep is interrupted; the UI
					// changes are handed to the FX thread.
					connectionEstablished = false;
					running = false;
					Platform.runLater(new Runnable(){
						@Override
						public void run(){
							settingsController.updateSettingsStatus();
							CONTROLLER_INSTANCE.setStatus("Error at: establishConnection (establishing connection)");

						}
					});
					e.printStackTrace();
				}
				finally {
					try {
						// Only a socket that is still open needs the 0xFF frame: the disconnect button
						// has closed its socket already, and a failed connect opened none.
						if((client != null) && !client.isClosed()) {
							byte[] datagram = new byte[]{(byte) 0xFE, 0, 0, (byte)0xFF, 0, 0};
							out.write(datagram);
							client.close();
							connectionEstablished = false;
							running = false;
							Platform.runLater(new Runnable(){
								@Override
								public void run(){
									settingsController.updateSettingsStatus();
								}
							});
						}
					}
					catch(Exception e) {
						Platform.runLater(new Runnable(){
							@Override
							public void run(){
								CONTROLLER_INSTANCE.setStatus("Error at: establishConnection (shutting down connection)");
							}
						});
						e.printStackTrace();
					}

				}
				
			}
		}
	}
	
	class UpdateFunctionality implements Runnable {
		private final MainApp CONTROLLER_INSTANCE;
		private final BufferedInputStream INPUT_STREAM;
		
		UpdateFunctionality(MainApp controller, InputStream in) {
			this.CONTROLLER_INSTANCE = controller;
			// The buffer size of 128 matches the ring buffer used in run.
			this.INPUT_STREAM = new BufferedInputStream(in, 128);
		}
		
		/**
		 * A record is five bytes: ID high, ID low, speed high, speed low and a flag. A record
		 * whose ID matches both an engine and a switch updates both.
		 */
		public void parseDatagram(byte[] datagram) {
			if(datagram.length < 5) {
				setStatus("Error while updating!");
			}
			else {

				int engSpeed;
				boolean engDirection, swState;
				for(Engine eng : engines) {
					// For example, 40 05 00 64 01 matches ID 0x4005 and sets speed 100 and
					// direction true. Each setter is called only when its value differs.
					if(eng.getMaerklinID().get() == (datagram[0] & 0xFF) * 0x100 + (datagram[1] & 0xFF)) {
						engSpeed = (datagram[2] & 0xFF) * 0x100 + (datagram[3] & 0xFF);
						engDirection = datagram[4] == 0x01;
						if(engSpeed != eng.getSpeed().get())
							eng.setSpeed(engSpeed);
						if(engDirection != eng.getDirection().get())
							eng.setDirection(engDirection);
					}
				}

				for(Switch sw : switches) {
					if(sw.getMaerklinID().get() == (datagram[0] & 0xFF) * 0x100 + (datagram[1] & 0xFF)) {
						// A flag of 0x01 means state false, and any other value means true.
						swState = datagram[4] != 0x01;
						if(swState != sw.getState().get())
							sw.setState(swState);
					}
				}

			}
		}

		public void run() {
			// counter indexes a 128-byte ring, stopCounter counts consecutive 0xFE bytes, and
			// dataCounter counts the bytes since the last 0xFE.
			byte[] buffer = new byte[128];
			byte[] datagram = new byte[5];
			int counter = 0, stopCounter = 0, dataCounter = 0;
			boolean startByte = false;
			try {
				while(connectionEstablished) {
					stopCounter = 0;
					dataCounter = 0;
					counter = 0;
					startByte = false;
					// Each poll reads until no bytes are available or five 0xFE bytes arrive in a
					// row. All counters reset every poll, so a lead-in and its records must arrive
					// within one burst.
					while((INPUT_STREAM.available() > 0) && (stopCounter < 5)) {
						buffer[counter % 128] = (byte) INPUT_STREAM.read();
						// startByte is set while reading the byte that follows two consecutive
						// 0xFE bytes, so records are accepted only after an FE FE lead-in.
						if(stopCounter == 2)
							startByte = true;
						// A 0xFE in the fifth data slot (dataCounter 4) is taken as data, so a
						// record may end in 0xFE.
						if((buffer[counter % 128] == (byte) 0xFE) && (dataCounter != 4)) {
							dataCounter = 0;
							stopCounter++;
						}
						else {
							stopCounter = 0;
							dataCounter++;
							if((dataCounter == 5)  && startByte) {
								dataCounter = 0;
								for(int i = 0; i < 5; i++) {
									// The record is the last five bytes read. After FE FE 40 05 00
									// 64 01, counter is 6 and indices 2 to 6 are copied; % 128
									// keeps the indices inside the ring when it wraps.
									datagram[i] = buffer[(counter - 5 + i + 1) % 128];
								}
								parseDatagram(datagram);
							}
							else if((dataCounter > 5) && startByte) {
								throw new Exception("Wrong data-update-format!");
							}
						}
						counter++;
					}
					// Any bytes left after five 0xFE markers in a row are discarded.
					while(INPUT_STREAM.available() != 0)
						INPUT_STREAM.read();
					Thread.sleep(50);
				}

			}
			catch(Exception e) {
				e.printStackTrace();
				Platform.runLater(new Runnable(){
					@Override
					public void run(){
						CONTROLLER_INSTANCE.setStatus("Error while updating!");
					}
				});
			}
		}
	}
}
