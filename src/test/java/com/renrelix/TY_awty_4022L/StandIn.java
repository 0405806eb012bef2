package com.renrelix.TY_awty_4022L;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import stub.Wire;

/**
 * Gives the stand-in a fixture the way another client would: one login message on a socket of its own;
 * stall() is a server that stops sending.
 */
final class StandIn {
    private StandIn() {
    }

    /** Sends "Clogin account password name 男性_3 mode … race …~" to 127.0.0.1:port and returns the reply. */
    static String login(int port, String account, String password, String name, int mode, String race) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            InputStream in = new BufferedInputStream(s.getInputStream());
            Wire.writeMessage(out, "Clogin " + account + " " + password + " " + name + " \u7537\u6027_3 " + mode
                    + " 3 S62 V1000 0 0 v " + race + " 6 0 v 0 ~");
            return Wire.readReply(in);
        }
    }

    /** The last message the stand-in received that contains text, or null. */
    static String last(stub.GameServer game, String text) {
        synchronized (game.received) {
            for (int i = game.received.size() - 1; i >= 0; i--) {
                if (game.received.get(i).contains(text)) {
                    return game.received.get(i);
                }
            }
        }
        return null;
    }

    /** Answers one connection to server with head, then sends nothing more on it; interrupt to end. */
    static Thread stall(ServerSocket server, String head) {
        Thread stall = new Thread(() -> {
            try (Socket s = server.accept()) {
                s.getOutputStream().write(head.getBytes());
                Thread.sleep(20000);
            } catch (Exception ignored) {
            }
        });
        stall.start();
        return stall;
    }
}
