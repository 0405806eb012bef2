package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The quit dialog (the back key) in the world: its 是 sends quit, the stand-in lets the world go
 * (C=100), and after the countdown the game is at the title and ends (Session.quitting,
 * GameMidlet.requestExit). Main menu page 2's 退出 is WorldNpcTest's last step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldQuitTest extends InWorld {

    @Test
    public void theQuitDialogsYesEndsTheGameAtTheTitle() throws Exception {
        startOnce();
        GameMidlet.activity.onBackPressed();
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 3000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> StandIn.last(game, "Cquit") != null, 3000));
        assertTrue("ended", host.until(() -> GameLoop.exitRequested && GameMidlet.activity.isFinishing(), 16000));
        assertEquals("at the title", 2, GameLoop.state);
        assertFalse(Session.quitting);
    }
}
