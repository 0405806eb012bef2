/*
 * Each test runs a TextDownloader on the calling thread or a thread of its own and checks what it
 * hands to its listener: the served body as a string, or null when the connection is refused or
 * the body stops arriving. The reference starts at "none" so that a listener never called fails
 * both kinds of assertion.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class TextDownloaderTest {

    @Test
    public void handsTheServedBodyToItsListener() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body holds non-ASCII characters, so the equality below also checks that the bytes
        // are read back as UTF-8.
        byte[] body = "ver=7\n版本".getBytes(StandardCharsets.UTF_8);
        server.createContext("/v.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AtomicReference<Object> got = new AtomicReference<>("none");
            new TextDownloader("http://127.0.0.1:" + server.getAddress().getPort() + "/v.txt", got::set).run();
            assertEquals("ver=7\n版本", got.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void handsNullWhenNothingListens() throws Exception {
        int port;
        // The port is bound, read, then closed, so that nothing listens on it when the download
        // connects.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        AtomicReference<Object> got = new AtomicReference<>("none");
        new TextDownloader("http://127.0.0.1:" + port + "/v.txt", got::set).run();
        assertNull(got.get());
    }

    @Test
    public void handsNullWhenTheServerStopsSending() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The body is announced and begun, then nothing more comes on the open connection.
            Thread stall = StandIn.stall(server, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nver");
            AtomicReference<Object> got = new AtomicReference<>("none");
            Thread reader = new Thread(new TextDownloader("http://127.0.0.1:" + server.getLocalPort() + "/v.txt", got::set));
            reader.start();
            // The join is bounded at 12 seconds: if the downloader is still blocked by then, the
            // listener has not been called, got still holds "none" and assertNull fails.
            reader.join(12000);
            assertNull(got.get());
            stall.interrupt();
        }
    }
}
