// Stand-in for the WordPress site and the pack storage, which can't be reached here: an HTTP server on
// 127.0.0.1 that answers each GET with the file at that path under its folder, and 404 when there is none.
// A URL stream handler sends http and https requests for storage.googleapis.com to the latest one started,
// with the same path, so that the app's fixed storage URLs reach it; other hosts are left as they are.
package com.dorvabex.viralhunt.web;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public class WebStandIn {

    /**
     * Compared with equals, so only this exact host is rerouted; every other host keeps its real
     * destination.
     */
    private static final String STORAGE_HOST = "storage.googleapis.com";
    // A system property, as each Robolectric sandbox loads its own copy of this class.
    private static final String STORAGE_PORT = "web.stand-in.port";
    private final HttpServer server;

    public WebStandIn(File folder) throws IOException {
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the folder, so GET /packs/a.zip?v=2 reads
            // folder/packs/a.zip and the query is ignored.
            File file = new File(folder, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            // A length of -1 sends no body, so a 404 is empty, while a 200 states its exact
            // length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // This is written on every start, before routing is set up, so the handler reads the
        // newest server's port at each connection.
        System.setProperty(STORAGE_PORT, String.valueOf(server.getAddress().getPort()));
        routeStorage();
    }

    /** The site's address, for the app's domain setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void routeStorage() throws IOException {
        // URLs made before the factory is set keep Java's own handlers, and lend them to new URLs.
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        try {
            // Returning null for other protocols leaves them to Java's default handlers. A second
            // call in the same JVM throws an Error, which is caught below.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (u.getHost().equals(STORAGE_HOST)) {
                        String storage = "http://127.0.0.1:" + System.getProperty(STORAGE_PORT);
                        return new URL(http, storage + u.getFile()).openConnection();
                    }
                    // Reopening through a same-protocol URL made before the factory sends other
                    // hosts to Java's own handler instead of back into this one.
                    return new URL(protocol.equals("http") ? http : https, u.toString()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // Set by an earlier server, which routes through the same property.
        }
    }
}
