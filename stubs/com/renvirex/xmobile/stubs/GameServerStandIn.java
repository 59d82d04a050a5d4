package com.renvirex.xmobile.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;

/**
 * Stand-in for the game's server on loopback: /player/register and ?action=Register answer
 * "deviceId|accessSalt" with fresh ids, any other request its path.
 */
public class GameServerStandIn {

    private HttpServer server;

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            boolean register = uri.getPath().equals("/player/register") || String.valueOf(uri.getQuery()).startsWith("action=Register&");
            byte[] body = (register ? UUID.randomUUID() + "|" + UUID.randomUUID() : uri.getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
