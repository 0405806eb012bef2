package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 12 in the world with stub.GameServer, driven by keys as a user does: the world view with
 * its monsters (J16), walking by the direction keys and the position the client polls (J17), the
 * fight with a monster (J20), the HP bar after a monster's hit (issue 23), a monster's steering and
 * the sprites' pieces and bitmap counts (issue 37), a monster's effect after a plain animation
 * (issue 40). The methods go on from each other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldPlayTest extends InWorld {
    static Monster monster(int id) {
        for (int i = 0; i < GameState.monsterCount; i++) {
            if (GameState.monsters[i] != null && GameState.monsters[i].monsterId == id) {
                return GameState.monsters[i];
            }
        }
        return null;
    }

    /** Walks by the direction keys until the monster is within the player's reach. */
    static boolean approach(int id) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Monster m = monster(id);
            if (m == null) {
                return false;
            }
            int dx = m.x - GameState.player.x;
            int dy = m.y - GameState.player.y;
            if (Math.abs(dx) < 30 && Math.abs(dy) < 30) {
                return true;
            }
            host.key(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 22 : 21) : (dy > 0 ? 20 : 19));
        }
        return false;
    }

    @Test
    public void a_worldShowsMapPlayerAndMonsters() throws Exception {
        start(null);
        // The world polls the stand-in, whose reply brings the player's values and the monsters.
        assertTrue(host.until(() -> monster(101) != null && monster(101).onScreen, 8000));
        assertTrue(World.received("Cpoll"));
        assertEquals("hero1", GameState.player.text);
        assertEquals(100, GameState.player.hp);
        // The stand-in repeats the player's place in its first three replies: let them pass.
        World.settle(host, game);
        // The map's grass tiles (res-src/art.txt: 3C8C3C) fill the middle of the screen, the HUD's
        // bar is not grass.
        int[] px = host.pixels();
        assertEquals(0x3C8C3C, px[host.width * 250 + 250] & 0xFFFFFF);
        assertNotEquals(0x3C8C3C, px[host.width * 5 + 5] & 0xFFFFFF);
    }

    @Test
    public void b_directionKeysWalkAndThePollFollows() {
        int x = GameState.player.x;
        int y = GameState.player.y;
        host.key(21);
        host.key(21);
        assertTrue(host.until(() -> GameState.player.x < x, 2000));
        host.key(20);
        host.key(20);
        assertTrue(host.until(() -> GameState.player.y > y, 2000));
        host.run(300);
        int nx = GameState.player.x;
        int ny = GameState.player.y;
        // The poll carries the player's id (C=18 I; the stand-in's first role is 10001).
        assertEquals("10001", GameState.player.label);
        assertTrue(host.until(() -> World.received("Cpoll 10001 " + nx + " " + ny + " "), 4000));
    }

    @Test
    public void c_softKeysOpenAndCloseTheMenu() {
        host.key(1);
        assertTrue(host.until(() -> GameState.screenMode != 1, 2000));
        host.key(2);
        assertTrue(host.until(() -> GameState.screenMode == 1, 2000));
    }

    @Test
    public void d_aMonsterOutOfReachIsNotAttacked() {
        // The player stands up-left of the monsters' homes, more than a reach away.
        host.key(21);
        host.key(21);
        host.run(300);
        for (int i = 0; i < GameState.monsterCount; i++) {
            Monster m = GameState.monsters[i];
            if (m.monsterId != 0) {
                assertTrue(Math.max(Math.abs(m.x - GameState.player.x), Math.abs(m.y - GameState.player.y)) > RoleSprite.baseRange);
            }
        }
        host.key(12);
        host.run(1500);
        assertFalse(World.received("Cattack"));
    }

    @Test
    public void e_attackingKillsTheMonster() {
        assertTrue(approach(101));
        Monster m = monster(101);
        host.key(12);
        // The hit floats over the monster and goes to the stand-in with its damage (C=18 AA 10).
        assertTrue(host.until(() -> World.received("Cattack 101 10 "), 3000));
        assertEquals(10, m.frames[0]);
        assertTrue(m.flashTimer > 0);
        for (int i = 0; i < 4 && monster(101) != null; i++) {
            approach(101);
            host.key(12);
            host.run(1500);
        }
        // The stand-in answers the killing blow with C=17 DM and the experience.
        assertTrue(host.until(() -> monster(101) == null, 4000));
        assertEquals(0, m.monsterId);
        assertFalse(m.onScreen);
        assertTrue(host.until(() -> GameState.expValue == 10, 3000));
    }

    @Test
    public void f_aMonstersHitShortensTheHpBar() {
        // Full HP and MP (C=18 HP/MHP 100/100, MP/MMP 50/50): the bars have no black end.
        int barEnd = 79 * host.width / ScreenSize.panelWidth + host.width * (3 * host.height / ScreenSize.panelHeight);
        assertEquals(0, GameState.hpBarLen);
        assertEquals(0, GameState.mpBarLen);
        assertNotEquals(0, host.pixels()[barEnd] & 0xFFFFFF);
        assertTrue(approach(102));
        assertTrue("hit", host.until(() -> GameState.player.hp < 100, 8000));
        host.run(300);
        // The black part of the 50 px bar, ending at its right end (x 80), is the HP missing.
        assertEquals(50 - 50 * GameState.player.hp / 100, GameState.hpBarLen);
        assertTrue(GameState.hpBarLen > 0);
        assertEquals(0, host.pixels()[barEnd] & 0xFFFFFF);
        assertEquals(0, GameState.mpBarLen);
    }

    @Test
    public void g_aMonsterFarToTheSideOfThePlayerStepsAcross() throws Exception {
        // chaseRange -24, first half of its cycle: the player more than 24 px to one side (here level
        // with it) turns it along y (down, 3), not along x.
        Monster m = new Monster();
        m.speed = 4;
        m.chaseRange = -24;
        Method chase = Monster.class.getDeclaredMethod("chase", int.class, int.class);
        chase.setAccessible(true);
        synchronized (GameMidlet.activity) {
            m.x = GameState.player.x - 40;
            m.y = GameState.player.y;
            chase.invoke(m, GameState.player.x, GameState.player.y);
        }
        assertEquals(3, m.pendingDirection);
    }

    @Test
    public void h_aPieceTurnedOverIsDrawnInItsClip() throws Exception {
        // sk2: 16x16 px from x 16 of pic3000 (an oval in each cell), at -8,-48. Transform 2 drawn
        // unmirrored is a half turn, clipped to x 42-57, y 16-31 for the sprite at 50,80.
        AnimatedSprite s = new AnimatedSprite("sk2", 0);
        ((short[][]) field("partOffsets").get(s))[0][5] = 2;
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        synchronized (GameMidlet.activity) {
            Canvas game = DrawUtil.canvas;
            DrawUtil.canvas = new Canvas(out);
            s.draw(DrawUtil.canvas, 50, 80, false);
            DrawUtil.canvas = game;
        }
        s.release();
        assertEquals(GameDisplay.loadBitmap("3000").getPixel(24, 8), out.getPixel(50, 24));
    }

    @Test
    public void i_aCopyWithANegativeIdGivesItsBitmapBack() throws Exception {
        // -3000 loads and counts pic3000 (no sprite in the world uses it); releasing the copy and
        // the sprite it was made from drops it from the cache.
        Hashtable cache = (Hashtable) field("bitmapCache").get(null);
        AnimatedSprite sprite = new AnimatedSprite("sk2", 0);
        AnimatedSprite copy = new AnimatedSprite();
        copy.copyFrom(sprite, new short[]{-3000}, 0);
        assertTrue(cache.containsKey("3000"));
        copy.release();
        sprite.release();
        assertFalse(cache.containsKey("3000"));
    }

    @Test
    public void j_aMonsterGetsAnEffectAfterAPlainAnimation() {
        // 102 came with the plain animation (FN type 0); type 1 gives it an effect, and the
        // fields after FN are still read (MT 0: no more free roaming).
        Monster m = monster(102);
        assertTrue(m.freeRoaming);
        game.pushes.add("C=17=ID=102=FN=roleani|0|1=MT=0");
        assertTrue(host.until(() -> !m.freeRoaming, 4000));
        assertEquals(1, m.animState);
        assertTrue(m.effect != null);
    }

    private static Field field(String name) throws Exception {
        Field f = AnimatedSprite.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
