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

/**
 * Manager class of this application
 */
public class MainApp extends Application {
	
	private Stage primaryStage;
	private BorderPane rootLayout;
	private RootLayoutController rootController;
	private AnchorPane enginePane;
	private AnchorPane turntablePane;
	private AnchorPane settingsPane;
	private AnchorPane switchListPane;
	private EngineController engineController;
	private SwitchListController switchListController;
	private TurntableController turntableController;
	private Settings configuration;
	private SettingsController settingsController;

	// core components

	/**
	 * Tabs of the main window
	 */
	private ObservableList<Tab> tabs;
	
	/**
	 * All of the switches
	 */
	private ObservableList<Switch> switches;
	
	/**
	 * All of the engines
	 */
	private ObservableList<Engine> engines;
	
	/**
	 * turntable object
	 */
	private Switch turntable;
	
	// network

	private Socket client;
	private InputStream in;
	private OutputStream out;
	final ExecutorService UTILITY_THREAD_EXECUTOR;
	// flags
	/**
	 * indicates connection state; volatile, because the FX thread and both worker threads use it
	 */
	private volatile Boolean connectionEstablished = false;
	/**
	 * indicates whether the Marklin devices are running
	 */
	private volatile Boolean running = false;



	public MainApp() {
		this.tabs = FXCollections.observableArrayList();
		this.switches = FXCollections.observableArrayList();
		this.engines = FXCollections.observableArrayList();
		// Two threads: an EstablishConnection holds one for the life of the connection, and the
		// UpdateFunctionality it starts uses the other. Further tasks wait in the queue.
		this.UTILITY_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
		this.configuration = new Settings();
		engines.add(new Engine("ICE", 2, "res/ICE 1.png"));
		engines.add(new Engine("Dampflok", 16389, "res/BR 86.png"));
		engines.add(new Engine("Reichsbahn", 16391, "res/E 50.png"));
		// Creates Weiche 4 to 15 without 7 and 11, ten switches in all. The ids keep the gap, so
		// Weiche 4 is 12291 and Weiche 15 is 12302, while 12294 and 12298 stay unused.
		for (int i = 4; i <= 15; i++) {
			if (i != 11 && i != 7)
				switches.add(new Switch("Weiche " + i, 12291 + (i - 4)));
		}
		this.turntable = new Switch("Drehteller", 12514);
	}

	/**
	 * Accessor to tabs
	 * 
	 * @return tabs
	 */
	public ObservableList<Tab> getTabs() {
		return tabs;
	}

	/**
	 * Acessor to engines
	 * 
	 * @return engines
	 */
	public ObservableList<Engine> getEngines() {
		return engines;
	}

	/**
	 * Accessor to switches
	 * 
	 * @return  swtiches
	 */
	public ObservableList<Switch> getSwitches() {
		return switches;
	}

	/**
	 *
	 * @param primaryStage The primary stage of this application.
	 */
	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle("M\u00e4rklin Control Client");
		this.primaryStage.getIcons().add(new Image("file:res/BO.png"));
		// initRootLayout must run first: initTabs ends in rootController.loadTabs, and setStatus
		// relies on rootController.
		initRootLayout();
		initTabs();
	}

	/**
	 * Initializes the root Layout and loads the main-window view
	 */
	public void initRootLayout() {
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class
					.getResource("view/RootLayout.fxml"));
			rootLayout = loader.load();
			rootController = loader.getController();
			rootController.setMainApp(this);
			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads all of the tab-views
	 */
	public void initTabs() {

		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(MainApp.class.getResource("view/Engine.fxml"));
			enginePane = loader.load();
			engineController = loader.getController();
			engineController.setMainApp(this);

			loader = new FXMLLoader();
			loader.setLocation(MainApp.class
					.getResource("view/SwitchList.fxml"));
			switchListPane = loader.load();
			switchListController = loader.getController();
			switchListController.setMainApp(this);
			switchListController.setSwitchControls();

			loader = new FXMLLoader();
			loader.setLocation(MainApp.class
					.getResource("view/Turntable.fxml"));
			turntablePane = loader.load();
			turntableController = loader.getController();
			turntableController.setMainApp(this);

			loader = new FXMLLoader();
			loader.setLocation(MainApp.class
					.getResource("view/Settings.fxml"));
			settingsPane = loader.load();
			settingsController = loader.getController();
			settingsController.setMainApp(this);
			settingsController.setSettings(this.configuration);

			tabs.add(new Tab("Loks", enginePane));
			tabs.add(new Tab("Weichen", switchListPane));
			tabs.add(new Tab("Drehteller", turntablePane));
			tabs.add(new Tab("Einstellungen", settingsPane));

			// Called only after all four tabs are in the list, in the order Loks, Weichen,
			// Drehteller, Einstellungen.
			rootController.loadTabs();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a status message on the bottom of the main window
	 *
	 * @param s Status message
	 */
	public void setStatus(String s) {
		rootController.setStatus(s);
	}

	/**
	 * Accessor of the primaryStage
	 * @return primaryStage
	 */
	public Stage getPrimaryStage() {
		return primaryStage;
	}

	/**
	 * Closing the window ends the connection, so that both pool threads finish and the program
	 * exits.
	 */
	@Override
	public void stop() {
		if (connectionEstablished) {
			establishConnection();
		}
		UTILITY_THREAD_EXECUTOR.shutdown();
	}

	/**
	 * Application start
	 * @param args String[] args
	 */
	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Handles emergency stop. Sets speed of all engines to zero.
	 */
	public void emergencyStopHandler() {
		// Because emergencyStop toggles, a call while the devices are off turns them on, yet
		// speeds are still zeroed locally and the status reads NOTAUS.
		emergencyStop();
		for (Engine engine : engines) {
			engine.setSpeed(0);
		}
		engineController.updateEngineStatus();
		this.setStatus("NOTAUS");
	}

	/**
	 * Toggles the Marklin devices on and off.
	 */
	public void emergencyStop() {

		// A toggle, not a pure stop: data 0 switches the devices off and 1 switches them on, and
		// running records which was sent last. Nothing is sent while disconnected.
		if (connectionEstablished) {
			try {
				if (running) {
					byte[] b = {(byte) 0xfe, (byte) 0x00, (byte) 0x00,
							(byte) 0x00, (byte) 0x00, (byte) 0x00 };
					out.write(b);
					this.running = false;
				} else {
					byte[] b = {(byte) 0xfe, (byte) 0x00, (byte) 0x00,
							(byte) 0x01, (byte) 0x00, (byte) 0x00 };
					out.write(b);
					this.running = true;
				}
			} catch (Exception e) {
				setStatus("Error at: emergencyStop");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accesor tot the connectionEstablished state
	 * @return state of the connection
	 */
	public Boolean getConnectionEstablished() {
		return this.connectionEstablished;
	}

	/**
	 * Sets the engine direction.
	 * @param e Engine to direct
	 */
	public void setEngineDirection(Engine e) {
		if (connectionEstablished) {
			try {
				int direction;
				// Direction true is sent as 1 and false as 2.
				if (e.getDirection().get()) {
					direction = 1;
				} else {
					direction = 2;
				}
				// Command frames are six bytes: 0xFE, id high, id low, command, then two data
				// bytes. Only the low 16 bits of the id are sent. For example, 16389 becomes 0x40
				// 0x05.
				byte[] b = {(byte) 0xfe,
						(byte) ((e.getMaerklinID().get() / 256) % 256),
						(byte) (e.getMaerklinID().get() % 256), (byte) 0x06,
						(byte) (direction),
						(byte) 0x00 };
				out.write(b);
			} catch (Exception ex) {
				setStatus("Error at: engineSetDirectionRight");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sets speed of an engine.
	 * @param eg Engine to set speed for.
	 */
	public void setEngineSpeed(Engine eg) {
		if (connectionEstablished) {
			try {
				int speed = eg.getSpeed().get();
				// Speed is split into two bytes the same way as the id. For example, 300 becomes 1
				// and 44.
				byte[] b = {(byte) 0xfe,
						(byte) ((eg.getMaerklinID().get() / 256) % 256),
						(byte) (eg.getMaerklinID().get() % 256), (byte) 0x03,
						(byte) ((speed / 256) % 256), (byte) (speed % 256) };
				out.write(b);
			} catch (Exception e) {
				setStatus("engineSetSpeed");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets new Switch state.
	 *
	 * @param s weichen
	 */
	public void setSwitchState(Switch s) {
		if (connectionEstablished) {
			try {
				int state;
				// The stored state is inverted on the wire: false sends 1, true sends 0.
				if (!s.getState().get()) {
					state = 1;
				} else {
					state = 0;
				}
				byte[] b = {(byte) 0xfe,
						(byte) ((s.getMaerklinID().get() / 256) % 256),
						(byte) (s.getMaerklinID().get() % 256), (byte) 0x08,
						(byte) (state),
						(byte) 0x00 };
				out.write(b);
			} catch (Exception e) {
				setStatus("Error at: setSwitchState");
				e.printStackTrace();
			}

		}
	}

	/**
	 * Turns the turntable clockwise.
	 */
	public void turntableTurnCW() {
		if (connectionEstablished) {
			try {
				// Uses the switch command 0x08 with the turntable id. Data 0 turns clockwise, 1
				// counterclockwise. Id 12514 is sent as 48 and 226.
				byte[] b = {(byte) 0xfe,
						(byte) ((turntable.getMaerklinID().get() / 256) % 256),
						(byte) (turntable.getMaerklinID().get() % 256),
						(byte) 0x08, (byte) 0x00, (byte) 0x00 };
				out.write(b);

			} catch (Exception e) {
				setStatus("Error at: turntableTurnCW");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns the turntable counterclockwise.
	 */
	public void turntableTurnCCW() {
		if (connectionEstablished) {
			try {
				byte[] b = {(byte) 0xfe,
						(byte) ((turntable.getMaerklinID().get() / 256) % 256),
						(byte) (turntable.getMaerklinID().get() % 256),
						(byte) 0x08, (byte) (0x01), (byte) 0x00 };
				out.write(b);

			} catch (Exception e) {
				setStatus("Error at: turntableTurnCCW");
				e.printStackTrace();
			}
		}

	}


	/**
	 * Toggles the connection to the marklin IOs
	 */
	public void establishConnection() {
		// Acts as a toggle. When connected it sends the 0xFF shutdown frame and closes the socket,
		// and clearing connectionEstablished ends the polling loops of both worker threads.
		if (connectionEstablished) {
			try {
				byte[] b = {(byte) 0xfe, (byte) 0x00, (byte) 0x00,
						(byte) 0xff, (byte) 0x00, (byte) 0x00 };
				out.write(b);
				client.close();
				connectionEstablished = false;
				running = false;
				settingsController.updateSettingsStatus();
			} catch (Exception e) {
				// The link is down all the same, e.g. after the server has gone.
				connectionEstablished = false;
				running = false;
				settingsController.updateSettingsStatus();
				setStatus("Error at: establishConnection (shutting down connection)");
				e.printStackTrace();
			}

		} else {
			// Connecting runs on the executor, so the FX thread is not blocked while the socket
			// opens.
			this.UTILITY_THREAD_EXECUTOR.submit(new EstablishConnection(this));
		}
	}

	// threads

	/**
	 * Concurrency class in charge of updating the application to sync with Marklin entities
	 */
	class UpdateFunctionality implements Runnable {

		final MainApp CONTROLLER_INSTANCE;
		private final BufferedInputStream INPUT_STREAM;

		/**
		 * Constructor
		 *
		 * @param controllerInstance The instance of the MainAppObject.
		 */
		UpdateFunctionality(MainApp controllerInstance, InputStream stream) {
			this.CONTROLLER_INSTANCE = controllerInstance;
			// The 128-byte buffer matches the 128-slot ring used in run().
			this.INPUT_STREAM = new BufferedInputStream(stream, 128);
		}

		/**
		 * Checks the contents of the datagram and parses
		 * it.
		 * @param buffer the segment of data of an individual Marklin
		 *  IO entity.
		 */
		public void parseDatagram(byte[] buffer) {
			// A datagram is id high, id low, speed high, speed low and a flag byte. Shorter input
			// only sets the status.
			if (buffer.length < 5) {
				setStatus("Error while updating!");
				return;
			}
			for (Engine eg : engines) {
				// Bytes are masked with 0xff so values above 127 are not sign-extended. For
				// example, 0x40 0x05 gives 64 * 256 + 5 = 16389.
				if (eg.getMaerklinID().get() == (buffer[0] & 0xff) * 256 + (buffer[1] & 0xff)) {

					int speed = (buffer[2] & 0xff) * 256 + (buffer[3] & 0xff);
					// Only flag 1 means true. setEngineDirection sends 2 for false, which reads
					// back as false here.
					boolean direction = buffer[4] == 1;

					if (speed != eg.getSpeed().get()) {
						eg.setSpeed(speed);
					}
					if (direction != eg.getDirection().get()) {
						eg.setDirection(direction);
					}
				}
			}
			for (Switch s : switches) {
				if (s.getMaerklinID().get() == (buffer[0] & 0xff) * 256 + (buffer[1] & 0xff)) {
					// Inverted the same way as setSwitchState: flag 1 means state false.
					boolean state = buffer[4] != 1;

					if (state != s.getState().get()) {
						s.setState(state);
					}
				}
			}
		}

		@Override
		public void run() {
			byte[] inputBufferArray = new byte[128];
			byte[] datagramArray = new byte[5];
			int datagramHeaderCounter;
			int fcdCounter;
			int inputBufferCounter;
			boolean cdFlag;
			try {
				// Polls every 50 ms and ends once connectionEstablished turns false, whether the
				// toggle or the connecting thread cleared it.
				while (connectionEstablished) {
					datagramHeaderCounter = 0;
					fcdCounter = 0;
					inputBufferCounter = 0;
					cdFlag = false;

					// 0xFE bytes count as header; every five data bytes after a header form one datagram
					while (INPUT_STREAM.available() > 0 && datagramHeaderCounter < 5) {
						inputBufferArray[inputBufferCounter % 128] = (byte) INPUT_STREAM.read();
						// cdFlag is set on the byte after two consecutive 0xFE headers. Only from
						// then on are complete five-byte datagrams handed to parseDatagram.
						if (datagramHeaderCounter == 2) {
							cdFlag = true;
						}

						// -2 is 0xFE as a signed byte, so this branch takes data bytes. Once four
						// data bytes have followed a header, the fifth is taken as data even when
						// it is 0xFE.
						if (inputBufferArray[inputBufferCounter % 128] != -2 || fcdCounter == 4) {
							datagramHeaderCounter = 0;

							fcdCounter++;

							if (fcdCounter == 5 && cdFlag) {
								fcdCounter = 0;
								for (int i = 0; i < 5; i++) {
									// Copies the five most recent bytes out of the 128-slot ring.
									// For example, with inputBufferCounter 6 it reads slots 2 to
									// 6. The index stays non-negative because at least five bytes
									// have been read at this point.
									datagramArray[i] = inputBufferArray[((inputBufferCounter - 5 + i) + 1) % 128];
								}
								parseDatagram(datagramArray);
							} else if (fcdCounter > 5 && cdFlag) {
								throw new Exception("Wrong data-update-format!");
							}
						} else {
							fcdCounter = 0;
							datagramHeaderCounter++;
						}
						inputBufferCounter++;
					}

					// Whatever is still pending after the scan stops is discarded unparsed, so the
					// next pass starts on fresh bytes.
					while (INPUT_STREAM.available() != 0) {
						INPUT_STREAM.read();
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						CONTROLLER_INSTANCE.setStatus("Error while updating!");
					}
				});
			}
		}
	}

	/**
	 * Class for establishing connection to the marklin IOs
	 */
	class EstablishConnection implements Runnable{

		private final MainApp CONTROLLER_INSTANCE;

		EstablishConnection(MainApp a) {
			this.CONTROLLER_INSTANCE = a;
		}

		/**
		 * Method allowing the instance of the Establish-Connection inner class to update the GUI
		 */
		public void updateGUI() {
			engineController.updateEngineStatus();
			for (Switch s : switches) {
				s.getController().get().updateSwitchStatus();
			}
		}

		@Override
		public void run() {
			if (!connectionEstablished) {
				// The disconnect button closes the socket, or else the finally block below does. Where the
				// 0xff write fails first, the dead socket is left until the next connect replaces it.
				try {
					client = new Socket(configuration.getSocketAddress().get().getHostName(), configuration.getSocketAddress().get().getPort());
					client.setKeepAlive(true);
					client.setReuseAddress(true);

					in = client.getInputStream();
					out = client.getOutputStream();

					connectionEstablished = true;
					running = true;

					UTILITY_THREAD_EXECUTOR.submit(new UpdateFunctionality(CONTROLLER_INSTANCE, in));

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							CONTROLLER_INSTANCE.setStatus("Verbindung zu " + client.getRemoteSocketAddress() + " aufgebaut!");
							settingsController.updateSettingsStatus();
						}
					});

					// Keeps this thread, and with it the socket, alive. Every 50 ms the engine and
					// switch views are refreshed on the FX thread, so each switch's controller
					// must be set before connecting.
					while (connectionEstablished) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								updateGUI();
							}
						});
						Thread.sleep(50);
					}
				} catch (Exception e) {
					connectionEstablished = false;
					running = false;

					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							CONTROLLER_INSTANCE.setStatus("Fehler bei Verbindung!");
							settingsController.updateSettingsStatus();
						}
					});
					e.printStackTrace();
				}
				finally {
					try {
						// Only a socket that is still open needs the 0xff frame: the disconnect button
						// has closed its socket already, and a failed connect opened none.
						if (client != null && !client.isClosed()) {
							byte[] b = {(byte) 0xfe, (byte) 0x00, (byte) 0x00,
									(byte) 0xff, (byte) 0x00, (byte) 0x00 };
							out.write(b);
							client.close();
							connectionEstablished = false;
							running = false;
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									settingsController.updateSettingsStatus();
								}
							});
						}
					} catch (Exception e) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								CONTROLLER_INSTANCE.setStatus("Error at: establishConnection (shutting down connection)");
							}
						});
						e.printStackTrace();
					}
				}

			}
		}
	}
}
