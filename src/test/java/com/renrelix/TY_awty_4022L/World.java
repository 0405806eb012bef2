package com.renrelix.TY_awty_4022L;

import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * For the dialog tests that need the world: enters it as a user does (login page, account
 * dialog, server, line, create role "hero1", name dialog), with stub.GameServer on 7001 running,
 * and keeps a copy of stdout so a test can see what the stand-in printed it received.
 */
final class World {
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private World() {
    }

    /** From now on stdout is also kept for received(). */
    static void keepOutput() {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (OUT) {
                    OUT.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** True once the stand-in printed that it received a message containing text. */
    static boolean received(String text) {
        synchronized (OUT) {
            return new String(OUT.toByteArray(), StandardCharsets.UTF_8).contains("stub game recv: " + text);
        }
    }

    static boolean enter(GameHost host) {
        host.until(() -> GameLoop.state == 2, 8000);
        host.run(1000);
        host.tap(160, 226);
        host.run(1000);
        host.tap(160, 200);
        host.until(() -> DialogController.dialogView != null, 3000);
        host.run(300);
        ((EditText) GameHost.dialogView("accountEditText")).setText("alice1");
        ((EditText) GameHost.dialogView("passwordEditText")).setText("secret1");
        GameHost.dialogView("account_ok_btn").performClick();
        host.run(500);
        host.key(1);
        host.until(() -> GameLoop.state == 7, 3000);
        host.run(800);
        host.key(23);
        host.until(() -> GameLoop.serverListMode == 2 && GameLoop.screenState == 1, 5000);
        host.run(800);
        host.key(23);
        host.until(() -> GameLoop.screenState == 2, 3000);
        host.run(800);
        host.key(23);
        host.until(() -> GameLoop.screenState == 6, 3000);
        host.run(800);
        host.key(23);
        host.until(() -> DialogController.dialogView != null && GameHost.dialogView("nameEditText") != null
                && DialogController.dialogView.getParent() != null, 4000);
        host.run(300);
        ((EditText) GameHost.dialogView("nameEditText")).setText("hero1");
        GameHost.dialogView("test_btn").performClick();
        // The stand-in names the player (C=18 ID) in its reply to the next message sent.
        // The map is entered once its reply has been still for 3 s (GameState.enterMap).
        return host.until(() -> GameLoop.state == 3 && GameState.player != null, 8000)
                && host.until(() -> GameState.mapPath != null && GameState.loadMode == 0 && GameState.screenMode == 1, 8000);
    }
}
