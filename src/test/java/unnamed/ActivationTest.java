/*
 * Drives the game through Phone against HTTP servers on a free loopback port, following activation
 * from the level 2 offer on 122 to the result on 120 and back. The first test answers with the
 * BillingServer class, then with nothing, then with its own server on the same port, and finally
 * restarts the phone to check that level 2 stays open. The second test returns three bodies, one
 * after another, through a single AtomicReference that the server reads on each order, and ends by
 * quitting from the failed result. The teardown stops the phone, the BillingServer and the
 * HttpServer, whichever are still set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The trial gate and activation (screens 122, 121, 120, J11): an unpaid answer from the billing
 * stand-in, a failed connection and a paid answer (given by this test only), and the messages of
 * ActivationClient's status codes.
 */
public class ActivationTest {

    /**
     * url() appends this path to the address, and answer() registers its handler under it, so the
     * two must stay equal or orders never reach the handler.
     */
    private static final String ORDER = "/bizcontrol/OrderSingleGame";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;
    /**
     * Held as Object because BillingServer is in the default package, which a named package cannot
     * import, so it is built and stopped by reflection.
     */
    private Object standIn;
    private HttpServer server;

    @After
    public void stopAll() throws Exception {
        // A test that stops a resource itself sets its field to null, so this teardown stops only
        // what is still running.
        if (this.phone != null) {
            this.phone.stop();
        }
        if (this.standIn != null) {
            this.standIn.getClass().getMethod("stop").invoke(this.standIn);
        }
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    @Test
    public void unpaidAnswerKeepsTheGateAndPaidAnswerOpensItForGood() throws Exception {
        File rms = this.folder.newFolder("rms");
        // The port is found before any server binds it, so the BillingServer and later this test's
        // own server can take the same port one after the other.
        int port = freePort();
        // The billing stand-in of stubs/billing (default package, so reached by reflection).
        this.standIn = Class.forName("BillingServer").getConstructor(int.class).newInstance(port);
        this.phone = Phone.start(rms, url(port));
        openLevel2Offer(this.phone);

        // Unpaid: 120 shows the stand-in's 115 message; no activation record is written.
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(120, 5000);
        assertEquals("\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d\uff08\u72b6\u6001\u7801\uff1a115\uff09",
                result(this.phone));
        // lastForm holds the form body that the BillingServer received last; its prefix ties the
        // order to sender=202.
        String form = (String) Phone.get(this.standIn, "lastForm");
        assertTrue(form, form.startsWith("sender=202&"));
        assertActivationRecords(this.phone, 0);
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(122, 1000);

        // Stand-in stopped: the network failure ("2") message.
        this.standIn.getClass().getMethod("stop").invoke(this.standIn);
        // Cleared so that stopAll does not stop it a second time.
        this.standIn = null;
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(120, 5000);
        assertEquals("\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1a2\uff09\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5", result(this.phone));
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(122, 1000);

        // Paid (this test's server on the same address): 继续 writes the record and plays level 2.
        this.server = answer(port, new AtomicReference<String>("hRet=0\r\nstatus=1300\r\n"));
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(120, 5000);
        assertTrue(result(this.phone), result(this.phone).startsWith("\u60a8\u5df2\u8d2d\u4e70\u6210\u529f"));
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(6, 1000);
        Object renderer = this.phone.get("GameScreen", "textRenderer");
        assertEquals(1, Phone.get(renderer, "mode"));
        assertEquals(1, Phone.get(renderer, "level"));
        // Record 35393 holds 1 only here; on the unpaid and failing paths assertActivationRecords
        // finds it still 0.
        assertEquals(1, this.phone.call("GameCanvas", "readRecord", 35393, 0));
        waitForPlayersTurn(this.phone);

        // After a restart (nothing answers at the default address) level 2 starts at once.
        this.phone = Phone.start(rms);
        this.phone.toMenu();
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(10, 1000);
        renderer = this.phone.get("GameScreen", "textRenderer");
        assertEquals(1, Phone.get(renderer, "levelCursor"));
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(6, 1000);
        assertEquals(1, Phone.get(renderer, "mode"));
        assertEquals(1, Phone.get(renderer, "level"));
        waitForPlayersTurn(this.phone);
        assertEquals(6, this.phone.screen());
    }

    @Test
    public void statusCodesShowTheirMessagesAndExitQuits() throws Exception {
        int port = freePort();
        AtomicReference<String> body = new AtomicReference<String>();
        this.server = answer(port, body);
        this.phone = Phone.start(this.folder.newFolder("rms"), url(port));
        openLevel2Offer(this.phone);

        // Each row holds the body the server returns and the exact result text expected; the body
        // also serves as the assertion message.
        String[][] cases = {
            // a known code
            {"hRet=0\r\nstatus=1312\r\n",
                "\u7528\u6237\u8bf7\u6c42\u6d88\u8d39\u4e1a\u52a1\u6240\u5c5e\u7684\u5957\u9910\u4e0d\u5b58\u5728\u8ba2\u8d2d\u5173\u7cfb\uff08\u72b6\u6001\u7801\uff1a1312\uff09"},
            // 9000 and above: the service is busy
            {"hRet=0\r\nstatus=9001\r\n",
                "\u7cfb\u7edf\u7e41\u5fd9,\u73b0\u5728\u65e0\u6cd5\u4f7f\u7528,\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\uff08\u72b6\u6001\u7801\uff1a9001\uff09"},
            // no status: a failure that quotes the answer
            {"hRet=0\r\n", "\u6fc0\u6d3b\u5931\u8d25\uff08\u72b6\u6001\u7801\uff1ahRet=0\r\n\uff09\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5"},
        };
        for (int i = 0; i < cases.length; i++) {
            // From the second case on, the left soft key first returns from 120 to 122 so that
            // another order can be made.
            if (i > 0) {
                this.phone.press(Phone.LEFT_SOFT);
                this.phone.waitFor(122, 1000);
            }
            // The handler reads the reference on every order, so setting it before the press gives
            // that order this body.
            body.set(cases[i][0]);
            this.phone.press(Phone.LEFT_SOFT);
            this.phone.waitFor(120, 5000);
            assertEquals(cases[i][0], cases[i][1], result(this.phone));
            // activated must stay false after each of these answers, not only after the last.
            assertFalse(cases[i][0], (Boolean) this.phone.get("ActivationClient", "activated"));
        }
        assertActivationRecords(this.phone, 0);

        // 退出 on a failed activation quits the game.
        this.phone.press(Phone.RIGHT_SOFT);
        // Fails unless running() turns false within 2000 ms of the right soft key.
        this.phone.waitUntil("the game to quit", () -> !this.phone.running(), 2000);
    }

    /* ---------- helpers ---------- */

    /** Through the title to the menu, level 2 unlocked (as by a won level 1), ladder, level 2: 122. */
    private static void openLevel2Offer(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        phone.waitFor(11, 20000);
        Object renderer = phone.get("GameScreen", "textRenderer");
        // Both the stored record and the renderer's progress field are set to 2, so the unlock
        // shows in the running menu and in storage.
        phone.call("GameCanvas", "writeRecord", 35361, 0, 2);
        Field progress = renderer.getClass().getDeclaredField("progress");
        progress.setAccessible(true);
        progress.set(renderer, 2);
        phone.press(Phone.FIRE);
        phone.waitFor(2, 1000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(10, 1000);
        phone.press(Phone.FIRE);
        phone.waitFor(122, 1000);
        // The renderer counts levels from 0, so 1 here is level 2.
        assertEquals(1, Phone.get(renderer, "level"));
    }

    /** Waits through the start animation until it is the player's turn (TextRenderer.state 1). */
    private static void waitForPlayersTurn(final Phone phone) {
        phone.waitUntil("the player's turn", () -> Integer.valueOf(1).equals(phone.get("TextRenderer", "state")), 3000);
    }

    private static void assertActivationRecords(Phone phone, int value) {
        // Both records are read with the same arguments and must hold value; the tests pass 0 to
        // check that no activation was stored.
        assertEquals("record 35409", value, phone.call("GameCanvas", "readRecord", 35409, 0));
        assertEquals("record 35393", value, phone.call("GameCanvas", "readRecord", 35393, 0));
    }

    private static String result(Phone phone) {
        Object client = phone.get("GameScreen", "activationClient");
        return (String) Phone.get(client, "result");
    }

    private static Map<String, String> url(int port) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("Activation-URL", "http://127.0.0.1:" + port + ORDER);
        return properties;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick any free port; try-with-resources closes the socket before
        // the number is returned for reuse.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A billing service of this test: every order gets body as its answer. */
    private static HttpServer answer(int port, final AtomicReference<String> body) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(ORDER, exchange -> {
            // The request body is read to its end before answering; the length sent is the UTF-8
            // byte count, not the string's char count, so the fixed-length body matches its
            // header.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        http.start();
        return http;
    }
}
