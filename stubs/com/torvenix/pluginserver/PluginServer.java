// Stand-in for the plugin server; tests only. Serves a small stand-in plugin file over HTTP on 127.0.0.1 at a free port.
package com.torvenix.pluginserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class PluginServer {
    public static final byte[] PLUGIN_FILE = "stand-in plugin file".getBytes();
    private final HttpServer server;
    public volatile int requests;

    public PluginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            exchange.sendResponseHeaders(200, PLUGIN_FILE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PLUGIN_FILE);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/plugin.apk";
    }

    public void stop() {
        server.stop(0);
    }
}
