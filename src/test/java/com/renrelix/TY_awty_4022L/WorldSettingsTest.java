package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Issue 23: the settings rows (main menu 设定, mode 21) whose values the world reads under the
 * same names now: 地图雷达面板 (the minimap with the map's name), 消息滚动速度 (how fast a toast
 * scrolls), 队伍面板 (the team list open or folded), 玩家名字 (the names over the roles) and
 * 显NPC头顶字 (the bars over the enemies), each changed with the right key as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldSettingsTest extends InWorld {
    /** The screen's pixel at the game's point (x, y). */
    private static int pixel(int[] px, int x, int y) {
        return px[y * host.height / ScreenSize.panelHeight * host.width + x * host.width / ScreenSize.panelWidth] & 0xFFFFFF;
    }

    /** Pixels of the game's box (x, y, w, h) that are white (like) or that differ from other's (other given). */
    private static int count(int[] px, int[] other, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                n += (other == null ? pixel(px, i, j) == 0xFFFFFF : pixel(px, i, j) != pixel(other, i, j)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void settingsRowsChangeWhatTheWorldShows() throws Exception {
        startOnce();
        game.pushes.add("C=40=T=10=N=hero1/1/1/0=O=5=N=bob/3/0/4=O=77=E=1");
        host.run(2500);
        int[] before = host.pixels();
        int headX = GameState.player.x - GameState.cameraX;
        int headY = GameState.player.y - GameState.cameraY - 65;
        assertEquals("no minimap", 0x3C8C3C, pixel(before, GameLoop.screenWidth - 25, 75));
        assertTrue("the player's name", count(before, null, headX - 20, headY - 4, 40, 16) > 0);

        host.key(1);
        assertTrue("main menu", host.until(() -> GameState.screenMode == 3 && MenuRenderer.mode == 4, 2000));
        host.key(13);                                      // '6': item 5, settings
        assertTrue("settings", host.until(() -> MenuRenderer.mode == 21, 2000));
        host.key(22);                                      // row 0 地图雷达面板: 开
        host.key(20);
        host.key(22);                                      // row 1 消息滚动速度: 中速, 高速
        host.key(22);
        for (int row = 1; row < 4; row++) {
            host.key(20);
        }
        host.key(22);                                      // row 4 队伍面板: 开
        for (int row = 4; row < 7; row++) {
            host.key(20);
        }
        for (int i = 0; i < 3; i++) {
            host.key(22);                                  // row 7 玩家名字: 都不显示
        }
        host.key(20);
        host.key(22);                                      // row 8 显NPC头顶字: 1 (the HP bar)
        assertEquals(8, GameState.menu.selection[2]);
        host.key(2);
        assertTrue("closed", host.until(() -> GameState.screenMode == 1, 2000));
        host.run(1000);

        int[] after = host.pixels();
        // The minimap's dark panel at the top right, the map's name (C=37 Y) over it.
        assertEquals("minimap", 0x101010, pixel(after, GameLoop.screenWidth - 25, 75));
        assertEquals("新手村", GameState.mapName);
        // The team's names and bars beside the left edge, where only the folded frames' edges were.
        assertTrue("the team list is open", count(after, before, 12, 45, 60, 70) > 100);
        assertEquals("no names", 0, count(after, null, headX - 20, headY - 4, 40, 16));
        // A toast scrolls (3 + 6) * 2 px a frame at 高速 (10 at 低速).
        GameState.showTip("@1快捷栏");
        host.run(200);
        int x0 = GameState.toastX;
        int t0 = GameState.frameTick;
        host.run(600);
        int frames = GameState.frameTick - t0;
        assertTrue("fast toast", x0 - GameState.toastX >= 18 * (frames - 1));
        // The enemies' HP bars (HudRenderer.drawSpriteLayer): none is sent by the stand-in.
        assertEquals(1, GameState.speedLevel);
    }
}
