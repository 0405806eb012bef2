package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 12 by touch and by the NPC the stand-in puts on the map (C=41, 村长 at 120|80): holding a
 * finger beside the player walks that way until it lifts (J19, TouchDirectionTask), the NPC is
 * drawn, targeted and talked to by key and by a tap (J17/J18), and the route menu walks the player to it (J21). The
 * methods go on from each other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTouchTest extends InWorld {
    @Test
    public void a_holdingATouchWalksAndLiftingStops() throws Exception {
        start(System.getProperty("screens") == null ? null : new java.io.File(System.getProperty("screens")));
        // The stand-in repeats the player's place in its first three replies: let them pass.
        World.settle(host, game);
        int x = GameState.player.x;
        int y = GameState.player.y;
        // Left of the screen centre, level with it: the player walks left while the finger stays.
        host.touch(MotionEvent.ACTION_DOWN, 30, 235);
        assertTrue(host.until(() -> GameState.player.x < x - 8, 2000));
        host.touch(MotionEvent.ACTION_UP, 30, 235);
        host.run(400);
        int stopped = GameState.player.x;
        host.run(800);
        assertEquals(stopped, GameState.player.x);
        assertEquals(y, GameState.player.y);
        assertTrue(host.until(() -> World.received("Cpoll 10001 " + stopped + " " + y + " "), 4000));
        // Lifted and put down on the right at once, between two steps, while the walk's task
        // still runs: the player turns and walks right. A step the task gives between the two
        // (the touch is refused while a step is pending) or its end before the touch (a new task
        // takes it) makes the case try again.
        boolean turned = false;
        for (int i = 0; i < 5 && !turned; i++) {
            host.touch(MotionEvent.ACTION_DOWN, 30, 235);
            int from = GameState.player.x;
            assertTrue(host.until(() -> GameState.player.x < from, 2000));
            Thread task = GameLoop.instance.touchThread;
            while (GameLoop.pendingAction != -1) {
                Thread.sleep(1);
            }
            int left = GameState.player.x;
            host.touch(MotionEvent.ACTION_UP, 30, 235);
            host.touch(MotionEvent.ACTION_DOWN, 290, 235);
            turned = GameState.touchPending && GameLoop.instance.touchThread == task
                    && host.until(() -> GameState.player.x > left + 8, 2000);
            host.touch(MotionEvent.ACTION_UP, 290, 235);
            host.run(800);
        }
        assertTrue("turned", turned);
    }

    @Test
    public void b_theCentreKeyTargetsTheNpcAndTalksToIt() {
        host.key(23);
        assertTrue(host.until(() -> GameState.pendingTarget == 1, 2000));
        assertEquals("村长", GameState.targetName);
        host.run(500);
        host.key(23);
        assertTrue(host.until(() -> GameState.screenMode == 4, 2000));
        host.run(500);
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
        // A menu drops the target, and the centre key takes it again.
        host.key(1);
        assertTrue(host.until(() -> GameState.screenMode == 3, 2000));
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1 && GameState.pendingTarget == 0, 2000));
        host.key(23);
        assertTrue(host.until(() -> GameState.pendingTarget == 1, 2000));
    }

    @Test
    public void c_tappingTheNpcTalksToIt() {
        MessageBubble npc = GameState.bubbles[GameState.pendingTarget - 1];
        int x = (npc.left - GameState.cameraX) * DisplayUtil.getScreenWidth() / ScreenSize.panelWidth;
        int y = (npc.top - GameState.cameraY - 30) * DisplayUtil.getScreenHeight() / ScreenSize.panelHeight;
        int px = GameState.player.x;
        host.touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue("talk", host.until(() -> GameState.screenMode == 4, 2000));
        host.touch(MotionEvent.ACTION_UP, x, y);
        assertEquals("no walk", px, GameState.player.x);
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
    }

    @Test
    public void d_theRouteMenuWalksToTheNpc() {
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 3 && GameState.subState == 2, 2000));
        host.key(18);
        assertTrue(host.until(() -> GameState.subState == 80, 2000));
        host.run(300);
        host.key(23);
        // The route goes to the NPC's tile (the player is snapped to the 16 px grid first).
        assertTrue("at " + GameState.player.x + "," + GameState.player.y, host.until(() -> GameState.screenMode == 1 && !GameState.pathFollowing
                && Math.abs(GameState.player.x - 120) <= 8 && Math.abs(GameState.player.y - 80) <= 8, 6000));
        host.run(300);
        int px = GameState.player.x;
        int py = GameState.player.y;
        assertTrue(host.until(() -> World.received("Cpoll 10001 " + px + " " + py + " "), 4000));
    }
}
