package com.solsatra.android.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the servers the app talks to, on this machine: the seller's billing server
 * (/billing, answers that nothing was paid), the tracking server (/track) and the server of the
 * "more games" page (/redir/...: a small page with a link and a video link). It logs every request.
 * Run alone with: java com.solsatra.android.standin.StandInServer PORT
 */
public class StandInServer {
    /** The billing answer for an unpaid request: failure, code 3. */
    public static final String UNPAID = "FAILURE|3";

    public final HttpServer http;
    public final List<String> requests = new ArrayList<>();
    private final PrintStream log;

    public StandInServer(int port, PrintStream log) throws IOException {
        this.log = log;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/billing", e -> answer(e, "text/plain", UNPAID));
        http.createContext("/track", e -> answer(e, "text/plain", "OK"));
        http.createContext("/redir", e -> answer(e, "text/html", "<html><body><h1>More games</h1>"
                + "<a href=\"/redir/android/index.php?page=gameinformation\">Game information</a> "
                + "<a href=\"vnd.youtube:trailer\">Trailer</a></body></html>"));
        http.start();
    }

    /** The base address, e.g. http://127.0.0.1:8090. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Logs the request line and sends the body. */
    public void answer(HttpExchange e, String type, String body) throws IOException {
        String line = e.getRequestMethod() + " " + e.getRequestURI();
        synchronized (requests) {
            requests.add(line);
        }
        log.println("[stand-in] " + line + " -> " + (type.equals("text/plain") ? body : type));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(200, bytes.length);
        e.getResponseBody().write(bytes);
        e.close();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090, System.out);
    }
}
