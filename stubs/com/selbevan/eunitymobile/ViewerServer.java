package com.selbevan.eunitymobile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

/**
 * Stub: a stand-in for the viewer server, the one server that the plugin calls. It listens on
 * 127.0.0.1 on the port it is given (0: a free one) and answers GET
 * /e/serverInfo/redirectExceptions with the redirect exception list it was started with, the JSON
 * array [domain, entry, ...] that ExceptionsUpdater reads. Every other request answers 404.
 */
public class ViewerServer implements AutoCloseable {

    static final String EXCEPTIONS_PATH = "/e/serverInfo/redirectExceptions";

    private final HttpServer server;

    //Holds the list back until counted down, at most 5 s, as a slow server would
    CountDownLatch hold = new CountDownLatch(0);

    public ViewerServer(int port, String redirectExceptions) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals(EXCEPTIONS_PATH)) {
                try {
                    hold.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {}
                byte[] body = redirectExceptions.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    //The address that the app is given as its baseAddress
    public String baseAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
