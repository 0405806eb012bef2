package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Color;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1 start, J3 logo, J2 pause and resume: onCreate sets the loop going, the logo is drawn and
 * gives way to the title menu by itself (sound off); onPause parks the loop in state 10 and
 * onResume puts the view in a new layout and runs the loop on from where it was; a new surface
 * runs a loop that a failing one ended.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static GameHost host;

    @Test
    public void a_startShowsLogoThenTitle() {
        host = new GameHost(null);
        assertTrue("loop thread runs", GameLoop.loopThread != null && GameLoop.loopThread.isAlive());
        assertSame(GameMidlet.layout, GameLoop.gameView.getParent());
        assertTrue("logo drawn", host.until(() -> GameLoop.state == 1 && GameLoop.screenState >= 2, 5000));
        int[] logo = host.pixels();
        assertEquals("black splash", Color.BLACK, logo[5 * host.width + 5]);
        assertNotEquals("logo in the middle", Color.BLACK, logo[host.height / 2 * host.width + host.width / 2]);
        // No key: the splash goes on to the title menu with the sound off.
        assertTrue("title", host.until(() -> GameLoop.state == 2 && GameLoop.screenState == 2, 8000));
        assertEquals(1, MenuRenderer.mode);
        assertFalse(GameState.soundEnabled);
        assertTrue("title drawn", host.until(() -> host.pixels()[5 * host.width + 5] != Color.BLACK, 2000));
    }

    @Test
    public void b_pauseParksLoopAndResumeRunsIt() {
        Instrumentation android = new Instrumentation();
        android.callActivityOnPause(GameMidlet.activity);
        assertEquals(10, GameLoop.state);
        assertTrue("loop parked", host.until(() -> GameLoop.loopThread.getState() == Thread.State.WAITING, 2000));
        int parkedAt = GameLoop.frameTime;
        host.run(400);
        assertEquals("no frames while paused", parkedAt, GameLoop.frameTime);
        // A second pause must not lose the state to return to.
        GameLoop.pauseGame();

        Object oldLayout = GameMidlet.layout;
        android.callActivityOnResume(GameMidlet.activity);
        assertNotEquals(oldLayout, GameMidlet.layout);
        assertSame(GameMidlet.layout, GameLoop.gameView.getParent());
        assertEquals(2, GameLoop.state);
        assertTrue("frames again", host.until(() -> GameLoop.frameTime != parkedAt, 2000));
        // The title still takes keys after the resume.
        host.key(20);
        assertTrue(host.until(() -> GameState.menu.selection[0] == 2, 1000));
    }

    @Test
    public void c_aLoopEndedByAFailingSurfaceRunsAgainOnTheNext() {
        Thread first = GameLoop.loopThread;
        GameLoop.gameView.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    throw new IllegalStateException("surface gone");
                }));
        assertTrue("the loop ends", host.until(() -> !first.isAlive(), 2000));
        GameLoop.gameView.surfaceCreated(host);
        int frame = GameLoop.frameTime;
        assertTrue("frames again", host.until(() -> GameLoop.frameTime != frame, 2000));
    }
}
