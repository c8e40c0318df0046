/*
 * Starts the JavaFX toolkit and one MainApp window once for the whole class, then drives the
 * window through its own controls while the test plays the server on the other end of the socket.
 * Every change to the scene goes through fx, which runs the call on the FX thread and waits for
 * it. connect binds the listening socket before pressing the connect button, and the AfterEach
 * method undoes any connection and frees the port before the next test. The expect method checks
 * the client's outgoing commands, and sendStatus feeds raw status bytes back to it. Tests share
 * the static app, and one test swaps in its own window and restores the shared one afterwards.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;
import static testsupport.FakeStation.await;

import gui.model.Engine;
import gui.model.Switch;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.StatusBar;
import org.controlsfx.control.ToggleSwitch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client window as MainApp starts it, with the test's server on loopback TCP 23456. */
class MainAppTest {

    /**
     * Shared by every test because startWindow runs only once;
     * closingTheWindowEndsTheConnectionAndItsThreads replaces it with its own window and puts it
     * back in a finally block.
     */
    static MainApp app;
    /**
     * JUnit makes a new instance for each test, so this stays null in any test that never calls
     * connect; disconnect relies on that.
     */
    ServerSocket serverSocket;
    Socket server;

    @BeforeAll
    static void startWindow() throws Exception {
        // The toolkit can be started only once per JVM, and a Stage has to be created and shown on
        // the FX thread, which is why start runs inside fx.
        Platform.startup(() -> {});
        app = new MainApp();
        fx(() -> {
            app.start(new Stage());
            return null;
        });
    }

    /**
     * If the FX thread does not run the call within five seconds, get throws TimeoutException. An
     * exception thrown by the call reaches the test as an ExecutionException.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * The cast is unchecked, so the caller's declared type decides what T is. A "#name" selector
     * matches a node's id, and lookup returns null when nothing matches. The tab indexes follow
     * the order checked in windowShowsTitleIconNotausTabsAndStatusBar: 0 Loks, 2 Drehteller, 3
     * Einstellungen.
     */
    static <T extends Node> T node(int tab, String id) {
        return (T) app.getTabs().get(tab).getContent().lookup(id);
    }

    static String status() throws Exception {
        // The status bar is found by its style class, not by an id.
        return fx(() -> ((StatusBar) app.getPrimaryStage().getScene().lookup(".status-bar")).getText());
    }

    static Button connectButton() {
        return node(3, "#connectButton");
    }

    /** Enters this machine as the host and presses the connect button. */
    static void connectTo127001() throws Exception {
        fx(() -> {
            ((TextField) node(3, "#serverIP")).setText("127.0.0.1");
            connectButton().fire();
            return null;
        });
    }

    void connect() throws Exception {
        // The port has to be bound before the button is pressed. Otherwise the client's attempt
        // fails, as it does in unreachableServerGivesAnErrorStatus.
        serverSocket = new ServerSocket(23456);
        // With this timeout, accept throws after five seconds instead of hanging when the client
        // never dials.
        serverSocket.setSoTimeout(5000);
        connectTo127001();
        server = serverSocket.accept();
        // Reads time out after three seconds, so expect fails on a silent client instead of
        // blocking the test run.
        server.setSoTimeout(3000);
        assertTrue(await(() -> connectButton().getText().equals("Verbindung trennen")));
    }

    @AfterEach
    void disconnect() throws Exception {
        // Pressing the button again while connected disconnects. Tests that already disconnected,
        // or never connected, skip this step.
        if (app.getConnectionEstablished()) {
            fx(() -> {
                connectButton().fire();
                return null;
            });
            // The connection's two worker threads notice within 50 ms that it has ended.
            Thread.sleep(200);
        }
        // Closing the listener frees port 23456 for the next test's connect.
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    /** Reads the client's six-byte frames until this one comes. */
    void expect(int... frame) throws Exception {
        byte[] wanted = new byte[6];
        // Each int is narrowed to a byte, so values such as 0xFE become the negative byte that the
        // stream actually carries.
        for (int i = 0; i < 6; i++) {
            wanted[i] = (byte) frame[i];
        }
        InputStream in = server.getInputStream();
        // Frames that do not match are skipped; for example, the speed frames before a direction
        // frame. readNBytes returns fewer than six bytes only at end of stream, which ends the
        // loop. A client that stays silent trips the three-second read timeout instead.
        for (byte[] got = in.readNBytes(6); got.length == 6; got = in.readNBytes(6)) {
            if (Arrays.equals(wanted, got)) {
                return;
            }
        }
        fail("frame not sent: " + Arrays.toString(wanted));
    }

    /**
     * The bytes are written as given, with no framing added, so a test can split, merge or cut
     * records however it needs.
     */
    void sendStatus(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        server.getOutputStream().write(data);
    }

    static Engine engine(String name) {
        // get throws NoSuchElementException if no engine has this name.
        return app.getEngines().stream().filter(e -> e.toString().equals(name)).findFirst().get();
    }

    static Switch turnout(String name) {
        return app.getSwitches().stream().filter(s -> s.toString().equals(name)).findFirst().get();
    }

    @Test
    void windowShowsTitleIconNotausTabsAndStatusBar() throws Exception {
        Stage stage = app.getPrimaryStage();
        assertEquals("M\u00e4rklin Control Client", stage.getTitle());
        assertEquals(1, stage.getIcons().size());
        assertTrue(stage.isShowing());
        // The scene root is a BorderPane whose top node is the NOTAUS button.
        assertEquals("NOTAUS", ((Button) ((BorderPane) stage.getScene().getRoot()).getTop()).getText());
        assertEquals(Arrays.asList("Loks", "Weichen", "Drehteller", "Einstellungen"),
                app.getTabs().stream().map(Tab::getText).toList());
        assertNotNull(stage.getScene().lookup(".status-bar"));
    }

    @Test
    void connectAndDisconnect() throws Exception {
        connect();
        assertTrue(status().matches("Verbindung zu .*:23456 aufgebaut!"), status());
        // This call disconnects directly. The later AfterEach call then finds no connection and
        // only closes the listener.
        disconnect();
        // The frame is the leave command: marker 0xFE, id 0, opcode 0xFF. The server tests send
        // the same frame when a client leaves.
        expect(0xFE, 0, 0, 0xFF, 0, 0);
        assertEquals(-1, server.getInputStream().read());
        assertFalse(app.getConnectionEstablished());
        assertTrue(await(() -> connectButton().getText().equals("Verbindung herstellen")));
        assertTrue(status().startsWith("Verbindung herstellen mit "), status());
    }

    @Test
    void disconnectingAfterTheServerHasGone() throws Exception {
        connect();
        // After the server side is closed, the three turntable commands are written into a dead
        // connection. The disconnect that follows must still reset the connection state and the
        // button text.
        server.close();
        for (int i = 0; i < 3; i++) {
            fx(() -> {
                app.turntableTurnCW();
                return null;
            });
            Thread.sleep(100);
        }
        disconnect();
        assertFalse(app.getConnectionEstablished());
        assertTrue(await(() -> connectButton().getText().equals("Verbindung herstellen")));
    }

    @Test
    void closingTheWindowEndsTheConnectionAndItsThreads() throws Exception {
        // A separate window is used so that closing it does not take down the shared one that the
        // other tests use.
        MainApp shared = app;
        app = new MainApp();
        try {
            fx(() -> {
                app.start(new Stage());
                return null;
            });
            connect();
            fx(() -> {
                app.getPrimaryStage().close();
                app.stop();
                return null;
            });
            expect(0xFE, 0, 0, 0xFF, 0, 0);
            assertEquals(-1, server.getInputStream().read());
            // awaitTermination returns true only once the executor has been shut down and its
            // tasks have finished.
            assertTrue(app.UTILITY_THREAD_EXECUTOR.awaitTermination(1, TimeUnit.SECONDS));
        } finally {
            app = shared;
        }
    }

    @Test
    void unreachableServerGivesAnErrorStatus() throws Exception {
        // No listener is bound on 23456 here, so the connection attempt fails and the error has to
        // reach the status bar.
        connectTo127001();
        assertTrue(await(() -> {
            // status throws checked exceptions, which a BooleanSupplier cannot pass on, so any
            // failure counts as not yet.
            try {
                return status().equals("Error at: establishConnection (establishing connection)");
            } catch (Exception ex) {
                return false;
            }
        }));
        assertFalse(app.getConnectionEstablished());
    }

    @Test
    void engineSpeedAndDirection() throws Exception {
        connect();
        ChoiceBox<Engine> choice = node(0, "#engineChoiceBox");
        assertEquals(Arrays.asList("ICE", "Dampflok", "Reichsbahn"), choice.getItems().stream().map(Engine::toString).toList());
        fx(() -> {
            choice.setValue(engine("Dampflok"));
            ((Slider) node(0, "#engineSpeedSlider")).setValue(50);
            return null;
        });
        // A slider value of 50 becomes speed 500, and 500 = 0x01F4 goes out big-endian after
        // opcode 3 to Dampflok's id 0x4005.
        expect(0xFE, 0x40, 0x05, 3, 0x01, 0xF4);
        assertEquals(500, engine("Dampflok").getSpeed().get());
        assertSame(engine("Dampflok").getImg().get(), ((ImageView) node(0, "#engineImage")).getImage());
        fx(() -> {
            ((ToggleButton) node(0, "#engineRevButton")).fire();
            return null;
        });
        // Opcode 6 sets the direction, with argument 2 for reverse. The engine's speed also drops
        // to 0.
        expect(0xFE, 0x40, 0x05, 6, 2, 0);
        assertEquals(0, engine("Dampflok").getSpeed().get());
        assertFalse(engine("Dampflok").getDirection().get());
        fx(() -> {
            ((ToggleButton) node(0, "#engineFwdButton")).fire();
            return null;
        });
        // Argument 1 is forward, which the status text reports as 0% vorwärts.
        expect(0xFE, 0x40, 0x05, 6, 1, 0);
        assertTrue(status().endsWith("Dampflok 0% vorw\u00e4rts"), status());
    }

    @Test
    void switchRowsSetTheirSwitch() throws Exception {
        connect();
        assertEquals(10, app.getSwitches().size());
        ToggleSwitch toggle = (ToggleSwitch) turnout("Weiche 5").getController().get().lookup("#stateToggleSwitch");
        fx(() -> {
            toggle.setSelected(true);
            return null;
        });
        // Selecting the toggle means krumm and sends opcode 8 with argument 0 to Weiche 5's id
        // 0x3004; deselecting it sends argument 1, gerade.
        expect(0xFE, 0x30, 0x04, 8, 0, 0);
        assertEquals("Letztes Kommando: Weiche 5 krumm", status());
        fx(() -> {
            toggle.setSelected(false);
            return null;
        });
        expect(0xFE, 0x30, 0x04, 8, 1, 0);
        assertEquals("Letztes Kommando: Weiche 5 gerade", status());
    }

    @Test
    void turntableTurnsBothWays() throws Exception {
        connect();
        fx(() -> {
            // Every button in the Drehteller tab is fired in scene order. The two expects assume
            // the clockwise button, argument 1, comes before the counterclockwise one, argument 0,
            // because expect cannot go back to a skipped frame.
            app.getTabs().get(2).getContent().lookupAll(".button").forEach(b -> ((Button) b).fire());
            return null;
        });
        expect(0xFE, 0x30, 0xE2, 8, 1, 0);
        expect(0xFE, 0x30, 0xE2, 8, 0, 0);
    }

    @Test
    void notausTogglesStopAndGo() throws Exception {
        connect();
        engine("ICE").setSpeed(700);
        Button notaus = (Button) ((BorderPane) app.getPrimaryStage().getScene().getRoot()).getTop();
        fx(() -> {
            notaus.fire();
            return null;
        });
        // NOTAUS toggles: the first press sends opcode 0 to id 0 and zeroes the engines' speeds,
        // and the second press sends opcode 1.
        expect(0xFE, 0, 0, 0, 0, 0);
        assertEquals(0, engine("ICE").getSpeed().get());
        assertEquals("NOTAUS", status());
        fx(() -> {
            notaus.fire();
            return null;
        });
        expect(0xFE, 0, 0, 1, 0, 0);
    }

    @Test
    void statusFramesUpdateTheWindow() throws Exception {
        connect();
        // After two markers, the record 0x40 0x07 0x02 0x58 0x02 sets Reichsbahn (0x4007) to speed
        // 0x0258 = 600 with direction 2, read as false. The record 0x30 0x0E 0 0 0 sets Weiche 15
        // (0x300E) to state 0, which selects its toggle.
        sendStatus(0xFE, 0xFE, 0x40, 0x07, 0x02, 0x58, 0x02, 0xFE, 0xFE, 0xFE, 0xFE,
                0x30, 0x0E, 0, 0, 0, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0, 0, 0);
        assertTrue(await(() -> engine("Reichsbahn").getSpeed().get() == 600));
        assertFalse(engine("Reichsbahn").getDirection().get());
        ToggleSwitch toggle = (ToggleSwitch) turnout("Weiche 15").getController().get().lookup("#stateToggleSwitch");
        assertTrue(await(() -> toggle.isSelected()));
    }

    @Test
    void statusReaderNeedsTwoMarkersAndResynchronises() throws Exception {
        connect();
        // A record before two markers, then a record cut short by a marker: both are dropped.
        sendStatus(0x40, 0x05, 0x03, 0x20, 0x02, 0xFE, 0xFE, 0x40, 0x05, 0x03, 0xFE,
                0x30, 0x03, 0, 0, 0, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE);
        // Only the record after the cut one gets through: 0x30 0x03 0 0 0 sets Weiche 4's state to
        // true. Dampflok keeps speed 0 because its cut record is dropped.
        assertTrue(await(() -> turnout("Weiche 4").getState().get()));
        assertEquals(0, engine("Dampflok").getSpeed().get());
    }

    @Test
    void statusReaderTakes0xFEAsTheFifthDataByte() throws Exception {
        connect();
        // In the record 0x00 0x02 0x00 0x64 0xFE, ICE (0x0002) gets speed 0x0064 = 100. The 0xFE
        // in fifth place is read as the direction byte, giving false, not as a marker.
        sendStatus(0xFE, 0xFE, 0x00, 0x02, 0x00, 0x64, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE, 0xFE);
        assertTrue(await(() -> engine("ICE").getSpeed().get() == 100));
        assertFalse(engine("ICE").getDirection().get());
    }

    @Test
    void statusReaderRejectsADatagramShorterThanFive() throws Exception {
        fx(() -> {
            // UpdateFunctionality is an inner class, so it needs app.new. The empty stream gives
            // the reader nothing, so only the direct four-byte call is tested, and it runs on the
            // FX thread because it writes the status bar.
            app.new UpdateFunctionality(app, InputStream.nullInputStream()).parseDatagram(new byte[4]);
            return null;
        });
        assertEquals("Error while updating!", status());
    }
}
