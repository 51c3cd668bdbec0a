/*
 * Stand-in for the route from https://maps.googleapis.com to the maps server, and for that
 * server. The JDK picks this provider for https URLs from META-INF/services. A request to
 * maps.googleapis.com goes as plain HTTP to the address in the system property maps.server.addr
 * (host:port) on this machine; with no such setting, or nothing listening there, it fails as on
 * an offline device. start() runs a server there that answers every request with HTTP 200.
 */
package com.solvero.locationprovider.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

public class MapsServerRoute extends URLStreamHandlerProvider {
    public static final String ADDRESS_SETTING = "maps.server.addr";
    private static final String MAPS_HOST = "maps.googleapis.com";

    /** Starts the maps server stand-in and points the route at it. */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(ADDRESS_SETTING, "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new RoutedConnection(url);
            }
        };
    }

    private static class RoutedConnection extends HttpsURLConnection {
        private HttpURLConnection routed;

        RoutedConnection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (routed != null) {
                return;
            }
            String address = System.getProperty(ADDRESS_SETTING);
            if (!MAPS_HOST.equals(url.getHost()) || address == null) {
                throw new ConnectException("No route from this machine to " + url.getHost());
            }
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + url.getFile()).openConnection();
            connection.setRequestMethod(getRequestMethod());
            connection.setConnectTimeout(getConnectTimeout());
            connection.setReadTimeout(getReadTimeout());
            connection.connect();
            routed = connection;
            connected = true;
        }

        /**
         * Only the response code is forwarded; getInputStream falls back to URLConnection, which
         * throws UnknownServiceException, unlike a real https connection.
         */
        @Override
        public int getResponseCode() throws IOException {
            connect();
            return routed.getResponseCode();
        }

        @Override
        public void disconnect() {
            if (routed != null) {
                routed.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public String getCipherSuite() {
            // Throws even after connect, unlike HttpsURLConnection, which returns the negotiated
            // suite once connected.
            throw new IllegalStateException("The route to the maps stand-in has no TLS session");
        }

        @Override
        public Certificate[] getLocalCertificates() {
            throw new IllegalStateException("The route to the maps stand-in has no TLS session");
        }

        @Override
        public Certificate[] getServerCertificates() {
            throw new IllegalStateException("The route to the maps stand-in has no TLS session");
        }
    }
}
