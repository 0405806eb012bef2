package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import stub.GameServer;

/**
 * J36, the symbol grid (mode 31) opened from the chat dialog's symbol button, in the world. The
 * chat dialog (kind 3) is opened here by GameMidlet.openDialog, as 对话 on a role or a list row
 * opens it (GameState.actOnRole, WorldRolesTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolGridTest {

    private static String message() {
        return ((EditText) GameHost.dialogView("messageEditText")).getText().toString();
    }

    private static void openGrid(GameHost host) {
        GameHost.dialogView("cE_btn").performClick();
        assertTrue(host.until(() -> GameState.screenMode == 31
                && DialogController.dialogView.getVisibility() != View.VISIBLE, 3000));
        host.run(400);
    }

    @Test
    public void symbolsByTouchAndKeysGoIntoTheMessage() throws Exception {
        GameServer game = new GameServer(7001);
        try {
            GameHost host = new GameHost(null);
            assertTrue("in the world", World.enter(host));
            GameMidlet.openDialog((byte) 3, null);
            assertTrue(host.until(() -> DialogController.dialogView != null
                    && DialogController.dialogView.getParent() == GameMidlet.layout, 3000));
            host.run(300);
            ((EditText) GameHost.dialogView("messageEditText")).setText("hi");
            int mode = GameState.screenMode;
            openGrid(host);
            // Touch: the second cell of the top row, tapped twice, is '"'. The grid is drawn in
            // the game's logical screen, which the view scales to its size.
            float sx = host.width / (float) GameLoop.screenWidth;
            float sy = host.height / (float) GameLoop.screenHeight;
            float x = ((GameLoop.screenWidth - 144) / 2 + 16 + 8) * sx;
            float y = ((GameLoop.contentTop - 48) / 2 + 8) * sy;
            host.tap(x, y);
            host.tap(x, y);
            assertTrue(host.until(() -> DialogController.dialogView.isShown(), 3000));
            assertEquals(mode, GameState.screenMode);
            assertEquals("@\"hi", message());

            // Keys: right moves to '#', the left soft key inserts it at the cursor.
            ((EditText) GameHost.dialogView("messageEditText")).setSelection(message().length());
            openGrid(host);
            host.key(22);
            host.key(1);
            assertTrue(host.until(() -> DialogController.dialogView.isShown(), 3000));
            assertEquals("@\"hi@#", message());
            // A tap near the bottom of a top-row cell is on that cell, where it is drawn: '$' (at the
            // cursor, back at the start).
            openGrid(host);
            host.tap(x + 32 * sx, y + 7 * sy);
            host.tap(x + 32 * sx, y + 7 * sy);
            assertTrue(host.until(() -> DialogController.dialogView.isShown(), 3000));
            assertEquals("@$@\"hi@#", message());
            // The right soft key goes back without a symbol.
            openGrid(host);
            host.key(2);
            assertTrue(host.until(() -> DialogController.dialogView.isShown(), 3000));
            assertEquals(mode, GameState.screenMode);
            assertEquals("@$@\"hi@#", message());
            host.run(500);
            assertEquals("the loop waits for the dialog again", false, GameLoop.drawEnabled);
        } finally {
            game.stop();
        }
    }
}
