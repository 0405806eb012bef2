/*
 * Tests the chat dialogs against a stub game server on port 7001, with all methods sharing one
 * game. The first method starts the server and the host, enters the world and keeps them in
 * statics, so the methods must run in name order. Each test opens a dialog, fills its fields,
 * picks a channel and clicks a button. It then waits for the command the server received, for the
 * line logged locally, or for the dialog to close. The server is stopped once, after the class.
 */
package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.GameServer;

/**
 * J35, the chat dialogs, in the world with stub.GameServer. The talk (3) and showcase (15) kinds
 * are opened here by GameMidlet.openDialog, as GameState.actOnRole opens them (对话, 看展示:
 * WorldRolesTest), the showcase after choosing the item as GameState.selectItem does; the GM
 * dialog (16) as the main menu's item 10 opens it. The methods go on from each other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatDialogTest {
    /**
     * Set by a_gmDialogSendsAGmChat and reused by every later method until stop.
     */
    static GameServer game;
    static GameHost host;

    static View open(int kind, String[] args) {
        // Kept so the wait ends only on a newly opened view, not on the previous dialog's view
        // that the controller may still hold.
        View old = DialogController.dialogView;
        GameMidlet.openDialog((byte) kind, args);
        assertTrue(host.until(() -> DialogController.dialogView != old
                && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
        // Gives the main looper 300 ms more before the caller touches the dialog's views.
        host.run(300);
        return DialogController.dialogView;
    }

    static void type(String id, String text) {
        ((EditText) GameHost.dialogView(id)).setText(text);
    }

    static void channel(int index) {
        ((Spinner) GameHost.dialogView("channelSpinner")).setSelection(index);
        // The selection reaches DialogController.selectedChannel only as the looper runs, so this
        // waits up to 2 s for it.
        assertTrue(host.until(() -> DialogController.selectedChannel == index, 2000));
    }

    static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert has appeared or the latest one is already closed, so an alert
        // dismissed by an earlier check is not read again.
        if (alert == null || !alert.isShowing()) {
            return null;
        }
        String text = Shadows.shadowOf(alert).getMessage().toString();
        // Dismissed here so the next check starts with no alert showing.
        alert.dismiss();
        return text;
    }

    /**
     * Looks in both message lists, so the test does not depend on which list a line lands in.
     */
    static boolean logged(String line) {
        return Arrays.asList(MessageHandler.messageTexts[0]).contains(line)
                || Arrays.asList(MessageHandler.messageTexts[1]).contains(line);
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void a_gmDialogSendsAGmChat() throws Exception {
        // Only this first method sets up the server, host and world; the later methods rely on it
        // having run.
        World.keepOutput();
        game = new GameServer(7001);
        host = new GameHost(null);
        assertTrue("in the world", World.enter(host));
        View gm = open(16, null);
        type("gm_codeEditText", "stuck");
        GameHost.dialogView("gm_S_Y_btn").performClick();
        // GM text goes out as an ordinary chat on code 2 with a "/gm " prefix.
        assertTrue(host.until(() -> World.received("Cchat 0 -1 2 /gm stuck"), 5000));
        assertTrue(host.until(() -> gm.getParent() == null, 2000));

        assertTrue("the reply names the player", host.until(() -> GameState.player.text != null, 5000));
    }

    @Test
    public void b_talkSendsTheChatAndShowsItLocally() throws Exception {
        View dialog = open(3, null);
        // The game stops drawing while a dialog is up.
        assertFalse(GameLoop.drawEnabled);
        channel(0);
        type("messageEditText", "hello");
        GameHost.dialogView("cL_btn").performClick();
        assertTrue(host.until(() -> World.received("Cchat 0 -1 2 hello"), 5000));
        // The sent line is also echoed locally, tagged with the world channel and the player's
        // name.
        assertTrue(logged("@7[世界]hero1:hello"));
        assertEquals("hello", GameState.player.chatLines[0]);
        // Closing the dialog turns drawing back on.
        assertTrue(host.until(() -> dialog.getParent() == null && GameLoop.drawEnabled, 2000));
    }

    @Test
    public void c_talkChecksItsFieldsAndChannels() throws Exception {
        open(3, null);
        GameHost.dialogView("cL_btn").performClick();
        host.run(200);
        assertEquals("empty message", "内容不能为空", alertText());
        // "a\\b" in Java source is a, one backslash, b; the backslash is refused.
        type("messageEditText", "a\\b");
        GameHost.dialogView("cL_btn").performClick();
        host.run(200);
        assertEquals("backslash", "请正确输入", alertText());
        assertSame("the dialog stays", GameMidlet.layout, DialogController.dialogView.getParent());

        // On/off: the friends channel (index 1, code 6) off; the seventh (6) has no switch.
        channel(1);
        // On the friends channel this button sends a switch command and renames the spinner entry.
        GameHost.dialogView("S_N_btn").performClick();
        assertTrue(host.until(() -> World.received("Cchannel 0 6 1"), 5000));
        Spinner spinner = (Spinner) GameHost.dialogView("channelSpinner");
        assertEquals("好友关", spinner.getItemAtPosition(1));
        channel(6);
        GameHost.dialogView("S_Y_btn").performClick();
        // Channel 7 goes out as a GM chat on code 2.
        channel(7);
        type("messageEditText", "help");
        GameHost.dialogView("cL_btn").performClick();
        assertTrue(host.until(() -> World.received("Cchat 0 -1 2 /gm help"), 5000));
        assertFalse("no switch for the seventh channel", World.received("Cchannel 0 7"));
        assertTrue(logged("@7[gm频道] 对gm说:help"));
        // Resets the shared channel so d_ does not start on the GM channel.
        DialogController.selectedChannel = 0;
    }

    @Test
    public void d_showcaseSendsTheItem() throws Exception {
        // The bag menu's request for the bag (DisplayUtil), then the item chosen as selectItem does.
        GameState.sendCommand("downitemlist", "0", "16", null, null, true);
        assertTrue(host.until(() -> GameState.bagItems[0] != null && !GameState.bagItems[0].isEmpty(), 5000));
        String key = String.valueOf(GameState.bagItems[0].keys().nextElement());
        // Marks the first bag item as chosen, which the showcase dialog reads when it opens.
        GameState.itemCursor.set(0, key);
        open(15, null);
        String shown = ((android.widget.TextView) GameHost.dialogView("messageTextView")).getText().toString();
        assertTrue(shown, shown.startsWith("消息展示:"));
        type("messageEditText", "look");
        GameHost.dialogView("cL_btn").performClick();
        // A showcase goes out as Cchat1 with the typed text followed by an item tag.
        assertTrue(host.until(() -> World.received("Cchat1 0 -1 2 look@0[展示:"), 5000));
        assertTrue(World.received("Cchat1 0 -1 2 look@0[展示:") && World.received(""));
        assertNotNull(GameState.player.chatLines);
    }
}
