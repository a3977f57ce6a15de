/*
 * Base for the service tests. Each test gets a fresh Host and its Application, and it can start
 * one loopback HttpServer on a free port that counts every request served. last() and actions()
 * read the broadcasts the Host recorded, in the order they came.
 */
package com.solvira.Quran.audioapp;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the app's services on the Host, with an HTTP server on loopback to download from. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    Host host;
    Application app;
    HttpServer server;
    /**
     * Counts requests across all paths in a test, so tests can check that a result came from the
     * cache without a new fetch.
     */
    final AtomicInteger requests = new AtomicInteger();

    @Before
    public void startHost() {
        host = new Host();
        app = host.app;
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Stops with no delay, ending the server that this test started.
            server.stop(0);
        }
    }

    /** The last broadcast with this action, or null. */
    Intent last(String action) {
        Intent found = null;
        for (Intent broadcast : host.broadcasts) {
            // Keeps replacing found, so the result is the latest match.
            found = action.equals(broadcast.getAction()) ? broadcast : found;
        }
        return found;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            // Keeps only the text after the last dot, so "...broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Serves the handler's reply at this path on loopback; returns the URL. */
    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port; the real one is read back when the URL is
            // built.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each path gets its own context, and the wrapper counts the request before handing it
        // over.
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            handler.handle(exchange);
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, int status, String type, byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sends the body length in the headers before the body itself.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
