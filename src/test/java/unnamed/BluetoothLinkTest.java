package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A host and a client {@link BluetoothSession} on two devices of BlueCove's emulated radio, in one
 * JVM: the client finds the host, connects through {@link DeviceConnector}, each write arrives as
 * one onData on the other side, and closing one side gives onStatus(4) on the other. The messages
 * are seen through GameScreen.handleBluetoothMessage: a type 2 message parses its fourth field
 * into CommandParser.lastValues, and every message flips CommandParser.myTurn.
 */
public class BluetoothLinkTest {

    private static GameScreen screen;

    @BeforeClass
    public static void setUp() throws Exception {
        // The emulated inquiry reports devices without its random delay (default: up to 11 s).
        File config = File.createTempFile("bluecove-emulator", ".properties");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config)) {
            out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        }
        System.setProperty("bluecove.emulator.properties", config.getPath());

        // GameScreen's fonts need a MicroEmulator device.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return BluetoothLinkTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, BluetoothLinkTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        screen = new GameScreen(null);
        GameScreen.textRenderer = new TextRenderer(screen);

        // The emulator runs in this JVM; this thread gets the host's device.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    @AfterClass
    public static void tearDown() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static int indexOf(BluetoothSession client, String address) {
        for (int i = 0; i < client.devices.size(); i++) {
            if (((RemoteDevice) client.devices.elementAt(i)).getBluetoothAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }

    /** Starts a client session on a second emulated device, the default of threads without one. */
    private static BluetoothSession startClient() throws Exception {
        final BluetoothSession[] client = new BluetoothSession[1];
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                client[0] = new BluetoothSession(-2, screen, 1);
                client[0].start();
            }
        }).join();
        return client[0];
    }

    @Test
    public void hostAndClientExchangeMessages() throws Exception {
        CommandParser handler = GameScreen.textRenderer.messageHandler;
        handler.isServer = false;
        LocalDevice hostDevice = LocalDevice.getLocalDevice();

        BluetoothSession host = new BluetoothSession(-1, screen, 0);
        host.start();
        assertEquals(3, host.status);

        final BluetoothSession client = startClient();
        try {
            assertEquals(4, client.status);
            assertEquals(1, client.discoveryState);
            final String hostAddress = hostDevice.getBluetoothAddress();
            waitFor("the host in the device list", () -> indexOf(client, hostAddress) >= 0);

            // As the left soft key during the search: the list appears.
            ((BluetoothClient) client.sink).cancel();
            waitFor("the end of the search", () -> client.discoveryState == 0 && client.deviceNames != null);
            client.selected = indexOf(client, hostAddress);
            assertEquals(hostDevice.getFriendlyName(), client.deviceNames[client.selected]);

            new Thread(new DeviceConnector(client)).start();
            waitFor("both sides connected", () -> client.status == 1 && host.status == 1);
            assertEquals(1, client.services.length);

            boolean turn = handler.myTurn;
            host.sink.write("2,1,0,7.8.9.,".getBytes());
            waitFor("host to client", () -> Arrays.equals(handler.lastValues, new int[] {7, 8, 9}));
            client.sink.write("2,1,0,4.5.,".getBytes());
            waitFor("client to host", () -> Arrays.equals(handler.lastValues, new int[] {4, 5}));
            // Five writes at once give five whole messages: the last one parsed, myTurn flipped
            // once for each of the seven messages.
            for (int i = 1; i <= 5; i++) {
                host.sink.write(("2,1,0," + i + ".6.,").getBytes());
            }
            waitFor("the burst", () -> Arrays.equals(handler.lastValues, new int[] {5, 6}));
            Thread.sleep(200);
            assertArrayEquals(new int[] {5, 6}, handler.lastValues);
            assertEquals(!turn, handler.myTurn);

            host.stop();
            waitFor("the client to see the loss", () -> client.status == 2);
            assertEquals("\u8fde\u63a5\u4e2d\u65ad", client.statusText);
            // Closing is not reported to the side that closed.
            assertEquals(1, host.status);
        } finally {
            host.stop();
            client.stop();
        }
    }
}
