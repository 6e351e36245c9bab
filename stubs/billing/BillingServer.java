/*
 * Stand-in for the operator's billing service that the game's activation (ActivationClient) calls.
 * A small HTTP server for POST /bizcontrol/OrderSingleGame: it reads the form and always answers
 * unpaid (status=115). It is not the real service; only test code answers otherwise.
 * Run: java stubs/billing/BillingServer.java [port]   (default 8095, on 127.0.0.1)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BillingServer {

    private final HttpServer server;
    /** The form of the last order, as posted. */
    public volatile String lastForm;

    public BillingServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/bizcontrol/OrderSingleGame", this::order);
        this.server.start();
    }

    /** The status code of every answer: 115, not ordered. */
    protected String status() {
        return "115";
    }

    private void order(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        in.transferTo(form);
        this.lastForm = form.toString("UTF-8");
        byte[] body = ("hRet=0\r\nstatus=" + this.status() + "\r\n").getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        this.server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
        new BillingServer(port);
        System.out.println("billing stand-in answering unpaid on http://127.0.0.1:" + port + "/bizcontrol/OrderSingleGame");
    }
}
