/*
 * Stand-in for the emulator host's Windows frontend: an HTTP server on 127.0.0.1 that answers
 * GET /isgpssupported with true or false, and GET /gpscoordinates with the host location as
 * "latitude,longitude", or false when it has none. The device property bst.windowsFrontend.addr
 * points the app at address().
 */
package com.solvero.locationprovider.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class WindowsFrontend implements AutoCloseable {
    private final HttpServer server;
    private final boolean gpsSupported;
    private final AtomicInteger coordinateRequests = new AtomicInteger();
    private volatile String hostLocation;

    public WindowsFrontend(boolean gpsSupported) throws IOException {
        this.gpsSupported = gpsSupported;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/isgpssupported", exchange -> answer(exchange, String.valueOf(this.gpsSupported)));
        server.createContext("/gpscoordinates", exchange -> {
            coordinateRequests.incrementAndGet();
            answer(exchange, hostLocation == null ? "false" : hostLocation);
        });
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void setHostLocation(double latitude, double longitude) {
        hostLocation = latitude + "," + longitude;
    }

    /** How often the device has asked for the host location. */
    public int coordinateRequests() {
        return coordinateRequests.get();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
