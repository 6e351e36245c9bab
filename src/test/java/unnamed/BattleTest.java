package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A Bluetooth battle (J12): the game runs in MicroEmulator on one device of BlueCove's emulated
 * radio while the test plays the other phone with javax.bluetooth on a second device. The game
 * hosts a battle and leaves it, then joins one the test hosts, loses the connection, and joins a
 * new one from 16. Along the way every branch of handleBluetoothMessage: setup on client and host,
 * move, leave, no comma.
 */
public class BattleTest {

    private static final String SERVICE = "f0e0d0c0b0a090807060504030201000";

    private Phone phone;
    private StreamConnection link;
    private DataInputStream in;
    private DataOutputStream out;

    @Test(timeout = 120000)
    public void battleAsHostThenAsClient() throws Exception {
        File config = File.createTempFile("bluecove-emulator", ".properties");
        config.deleteOnExit();
        try (FileWriter w = new FileWriter(config)) {
            w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        }
        System.setProperty("bluecove.emulator.properties", config.getPath());
        EmulatorTestsHelper.startInProcessServer();
        // This thread is the test's phone; every thread without a device (the game's) gets another.
        EmulatorTestsHelper.useThreadLocalEmulator();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).join();
        try {
            this.phone = Phone.start(null);
            this.phone.toMenu();
            this.openBattle();

            // Host, red, giving up one chariot.
            this.phone.press(Phone.FIRE);
            this.phone.press(Phone.DOWN);
            this.phone.press(Phone.LEFT);
            this.phone.press(Phone.RIGHT);
            this.phone.press(Phone.FIRE);
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            String url = agent.selectService(new UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            this.link((StreamConnection) Connector.open(url));
            String setup = "2,0,0,1.0.0.,";
            assertEquals(setup, this.read());
            assertEquals(setup, this.read());
            assertEquals("waits for the client", 16, this.phone.screen());
            this.send("2,1,0,0.0.0.,");
            this.phone.waitFor(6, 2000);
            assertEquals(setup, this.read());
            assertEquals(setup, this.read());
            // The client's second setup, arriving after the game has started as it may on a slow link.
            this.send("2,1,0,0.0.0.,");
            assertEquals(0, this.rendererInt("playerSide"));
            assertEquals(1, this.count(12));
            this.phone.waitUntil("red to play", () -> Integer.valueOf(1).equals(this.phone.get("TextRenderer", "state")), 2000);

            this.pick(1, 7);
            this.pick(4, 7);
            assertEquals("5," + this.move(1, 7, 4, 7) + ",", this.read());
            this.send("5," + this.move(0, 3, 0, 4) + ",");
            this.phone.waitUntil("black's move played", () -> this.pieceAt(0, 4) == 22 && this.side() == 0, 2000);
            assertEquals(0, this.pieceAt(0, 3));

            // The host keeps its own setup.
            Object screen = Phone.get(this.renderer(), "screen");
            Phone.invoke(screen, "handleBluetoothMessage", "2,0,2,5.5.5.,", 0);
            assertEquals(0, this.screenInt("playerSide"));
            assertEquals(0, this.screenInt("handicapMode"));

            this.phone.press(Phone.RIGHT_SOFT);
            this.phone.press(Phone.LEFT);
            this.phone.press(Phone.FIRE);
            this.phone.waitFor(2, 1000);
            assertEquals("leaving sends 6", "6", this.read().split(",")[0]);

            // The test hosts; the game finds it, connects and takes black.
            this.openBattle();
            StreamConnectionNotifier notifier = this.joinTestHost();
            this.send("no comma");
            Thread.sleep(300);
            assertEquals("waits for the host's setup; a message without a comma is ignored", 16, this.phone.screen());
            this.send("2,0,0,0.1.2.,");
            this.send("2,0,0,0.1.2.,");
            this.phone.waitFor(6, 2000);
            assertTrue(this.read().startsWith("2,1,0,"));
            assertEquals(1, this.rendererInt("playerSide"));
            assertEquals(1, this.count(11));
            assertEquals(0, this.count(13));

            this.in.close();
            this.out.close();
            this.link.close();
            notifier.close();
            this.phone.waitFor(99, 5000);
            this.phone.press(Phone.FIRE);
            this.phone.waitFor(16, 1000);

            // The lost link was closed: from 16 the game joins a new battle without a restart.
            notifier = this.joinTestHost();
            this.send("2,0,0,0.1.2.,");
            this.send("2,0,0,0.1.2.,");
            this.phone.waitFor(6, 2000);
            // The peer leaves while this phone asks whether to leave: the question goes too.
            this.phone.waitUntil("red's turn", () -> Integer.valueOf(4).equals(this.phone.get("TextRenderer", "state")), 2000);
            this.phone.press(Phone.RIGHT_SOFT);
            this.send("6,");
            this.phone.waitFor(2, 1000);
            assertEquals(false, Phone.get(Phone.get(this.renderer(), "screen"), "dialogOpen"));
            notifier.close();
        } finally {
            if (this.phone != null) {
                this.phone.stop();
            }
            EmulatorTestsHelper.stopInProcessServer();
        }
    }

    private void openBattle() {
        this.phone.waitFor(2, 2000);
        for (int i = 0; i < 3; i++) {
            this.phone.press(Phone.DOWN);
        }
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(16, 1000);
    }

    /**
     * From the role choice on 16, the game joins a battle that the test hosts: it searches, lists
     * the test's phone, and the left soft key connects it to the link.
     */
    private StreamConnectionNotifier joinTestHost() throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + ";name=peer");
        Object stack = BlueCoveImpl.getThreadBluetoothStackID();
        FutureTask<StreamConnection> accepted = new FutureTask<>(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(stack);
            return notifier.acceptAndOpen();
        });
        new Thread(accepted).start();
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        Object session = this.phone.get("GameScreen", "btSession");
        this.phone.waitUntil("the device list", () -> Phone.get(session, "deviceNames") != null, 10000);
        Vector<?> devices = (Vector<?>) Phone.get(session, "devices");
        int peer = 0;
        while (peer < devices.size() && !((RemoteDevice) devices.elementAt(peer)).getBluetoothAddress().equals(local.getBluetoothAddress())) {
            peer++;
        }
        assertTrue("the test's phone is listed", peer < devices.size());
        for (int i = 0; i < peer; i++) {
            this.phone.press(Phone.DOWN);
        }
        this.phone.press(Phone.LEFT_SOFT);
        this.link(accepted.get(10, TimeUnit.SECONDS));
        return notifier;
    }

    private void link(StreamConnection connection) throws IOException {
        this.link = connection;
        this.in = connection.openDataInputStream();
        this.out = connection.openDataOutputStream();
    }

    private String read() throws IOException {
        byte[] data = new byte[this.in.readUnsignedShort()];
        this.in.readFully(data);
        return new String(data);
    }

    private void send(String message) throws IOException {
        this.out.writeShort(message.length());
        this.out.write(message.getBytes());
        this.out.flush();
    }

    private Object renderer() {
        return this.phone.get("GameScreen", "textRenderer");
    }

    private int rendererInt(String field) {
        return ((Integer) Phone.get(this.renderer(), field)).intValue();
    }

    private int screenInt(String field) {
        return ((Integer) Phone.get(Phone.get(this.renderer(), "screen"), field)).intValue();
    }

    private int square(int file, int rank) {
        return ((Integer) this.phone.call("GameBoard", "squareAt", file, rank)).intValue();
    }

    private int move(int file, int rank, int toFile, int toRank) {
        return ((Integer) this.phone.call("GameBoard", "makeMove", this.square(file, rank), this.square(toFile, toRank))).intValue();
    }

    private int pieceAt(int file, int rank) {
        return ((Integer) Phone.invoke(Phone.get(this.renderer(), "board"), "pieceAt", this.square(file, rank))).intValue();
    }

    private int side() {
        return ((Integer) Phone.get(Phone.get(this.renderer(), "board"), "side")).intValue();
    }

    private int count(int piece) {
        int n = 0;
        for (int sq = 0; sq < 256; sq++) {
            n += ((Integer) Phone.invoke(Phone.get(this.renderer(), "board"), "pieceAt", sq)).intValue() == piece ? 1 : 0;
        }
        return n;
    }

    /** Moves the cursor to the view position x, y with arrow keys and presses fire. */
    private void pick(int x, int y) {
        while (this.rendererInt("cursorX") != x) {
            this.phone.press(this.rendererInt("cursorX") < x ? Phone.RIGHT : Phone.LEFT);
        }
        while (this.rendererInt("cursorY") != y) {
            this.phone.press(this.rendererInt("cursorY") < y ? Phone.DOWN : Phone.UP);
        }
        this.phone.press(Phone.FIRE);
    }
}
