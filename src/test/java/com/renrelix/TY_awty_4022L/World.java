package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The user's way in, shared by the tests: login(), pickServer(), pickLine(), openNameDialog()
 * are its steps from the title to the name dialog; enter() takes them all into the world (role
 * "hero1") with stub.GameServer on 7001 running. keepOutput()/received() keep a copy of stdout so
 * a test can see what the stand-in printed it received.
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

    /** The system line is in the message list the game shows. */
    static boolean shown(String line) {
        return java.util.Arrays.asList(MessageHandler.messageTexts[2]).contains(line);
    }

    /** True once the stand-in printed that it received a message containing text. */
    static boolean received(String text) {
        synchronized (OUT) {
            return new String(OUT.toByteArray(), StandardCharsets.UTF_8).contains("stub game recv: " + text);
        }
    }

    /** Title → login page → account dialog, typed and confirmed → the server list (state 7, serverListMode 3). */
    static void login(GameHost host, String account, String password) {
        assertTrue("title", host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
        host.run(1000);
        host.tap(160, 226);
        host.run(1000);
        assertTrue("login page", host.until(() -> GameLoop.state == 8, 3000));
        host.tap(160, 200);
        assertTrue("account dialog", host.until(() -> DialogController.dialogView != null
                && DialogController.dialogView.getParent() != null, 3000));
        host.run(300);
        ((EditText) GameHost.dialogView("accountEditText")).setText(account);
        ((EditText) GameHost.dialogView("passwordEditText")).setText(password);
        GameHost.dialogView("account_ok_btn").performClick();
        host.run(500);
        host.key(1);
        assertTrue("server list", host.until(() -> GameLoop.state == 7 && GameLoop.serverListMode == 3, 3000));
    }

    /** From the server list, picks the first server: the login is sent and the line list shown. */
    static void pickServer(GameHost host) {
        host.run(800);
        host.key(23);
        assertTrue("line list", host.until(() -> GameLoop.serverListMode == 2 && GameLoop.screenState == 1, 5000));
    }

    /** From the line list, picks the first line: the role menu (screenState 2). */
    static void pickLine(GameHost host) {
        host.run(800);
        host.key(23);
        assertTrue("role menu", host.until(() -> GameLoop.screenState == 2, 3000));
    }

    /** From the role menu on an empty slot: the appearance editor, then the name dialog (a new one). */
    static void openNameDialog(GameHost host) {
        host.run(800);
        host.key(23);
        assertTrue("editor", host.until(() -> GameLoop.screenState == 6 && MenuRenderer.mode == 22, 3000));
        View before = DialogController.dialogView;
        host.run(800);
        host.key(23);
        assertTrue("name dialog", host.until(() -> DialogController.dialogView != null && DialogController.dialogView != before
                && GameHost.dialogView("nameEditText") != null && DialogController.dialogView.getParent() != null, 4000));
    }

    static boolean enter(GameHost host) {
        login(host, "alice1", "secret1");
        pickServer(host);
        pickLine(host);
        openNameDialog(host);
        host.run(300);
        ((EditText) GameHost.dialogView("nameEditText")).setText("hero1");
        GameHost.dialogView("test_btn").performClick();
        // The stand-in names the player (C=18 ID) in its reply to the next message sent.
        // The map is entered once its reply has been still for 3 s (GameState.enterMap).
        return host.until(() -> GameLoop.state == 3 && GameState.player != null, 8000)
                && host.until(() -> GameState.mapPath != null && GameState.loadMode == 0 && GameState.screenMode == 1, 8000);
    }

    /**
     * Waits for three more messages to the stand-in: it repeats the player's data (level 1, full
     * HP) in its first three replies after the entry, so what a case pushes comes after them.
     */
    static void settle(GameHost host, stub.GameServer game) {
        int sent = game.received.size();
        assertTrue("settled", host.until(() -> game.received.size() >= sent + 3, 15000));
    }
}
