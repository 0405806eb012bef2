package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J5: the title's options by keys. Each sub-list opens on the value in force, a confirm on
 * another row takes it, a confirm on the value in force or Back leaves the sub-list and saves
 * L_SYS; the next start's read of L_SYS gives the values back (width and height the code reads
 * over and keeps for the session only).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {
    private GameHost host;

    private void step(int key, BooleanSupplier then, String what) {
        host.key(key);
        assertTrue(what, host.until(then, 1500));
    }

    /** From the options list: row down, open it, expect the value in force to be preselected. */
    private void open(int row, int screenState, int inForce) {
        for (int i = 0; i < row; i++) {
            host.key(20);
        }
        step(23, () -> GameLoop.screenState == screenState, "sub-list " + screenState);
        assertEquals("preselected in " + screenState, inForce, GameState.menu.selection[0]);
    }

    private void back() {
        step(2, () -> GameLoop.screenState == 3 && MenuRenderer.mode == 9, "options list");
    }

    private void toOptions() {
        for (int i = 0; i < 6 && GameState.menu.selection[0] != 2; i++) {
            host.key(20);
        }
        step(23, () -> GameLoop.screenState == 3, "options list");
    }

    private static Field channel() throws Exception {
        Field f = GameLoop.class.getDeclaredField("channelType");
        f.setAccessible(true);
        return f;
    }

    @Test
    public void subListsKeepAndSaveTheirValues() throws Exception {
        host = new GameHost(null);
        assertTrue("title", host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 10000));
        toOptions();

        open(0, 7, 1);                         // access point: platform 3 (CMNET) on first run
        step(23, () -> Session.protocol == 2, "CMWAP chosen");
        assertEquals(2, GameLoop.defaultProtocol);
        step(23, () -> GameLoop.screenState == 3, "confirm on the value in force leaves");

        open(1, 20, 1);                        // channel
        host.key(20);
        step(23, () -> GameState.menu.selection[0] == 2, "channel 2 chosen");
        assertEquals((byte) 2, channel().get(null));
        back();

        open(2, 10, 0);                        // width 240
        host.key(20);
        step(23, () -> GameLoop.screenWidth == 320, "width 320");
        back();

        open(3, 9, 3);                         // height 320
        host.key(20);
        step(23, () -> GameLoop.screenHeight == 380, "height 380");
        assertEquals(352, GameLoop.contentTop);
        back();

        open(4, 19, 1);                        // sound off (chosen at the logo)
        host.key(19);
        step(23, () -> GameState.soundEnabled, "sound on");
        back();

        open(5, 6, 0);                         // zone type: none yet, row 0 marked
        host.key(20);
        step(23, () -> GameState.zoneType == 20, "zone type 20");
        back();

        open(6, 5, 2);                         // account type 6 on first run
        host.key(20);
        step(23, () -> GameLoop.accountType == 10, "account type 10");
        back();
        step(2, () -> GameLoop.state == 2 && GameLoop.screenState == 2, "title");

        // Reopened, the list shows the value chosen.
        toOptions();
        open(4, 19, 0);
        back();

        // The next start reads L_SYS again.
        Session.protocol = 3;
        GameLoop.defaultProtocol = 3;
        channel().set(null, (byte) 1);
        GameState.zoneType = 0;
        GameLoop.accountType = 0;
        GameLoop.loadRecord(2);
        assertEquals(2, Session.protocol);
        assertEquals(2, GameLoop.defaultProtocol);
        assertEquals((byte) 2, channel().get(null));
        assertEquals(20, GameState.zoneType);
        assertEquals(10, GameLoop.accountType);
        assertEquals(320, GameLoop.screenWidth);
        assertEquals(380, GameLoop.screenHeight);
    }
}
