package com.renrelix.TY_awty_4022L;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * J21 route finding (PathFinder) on a small tile grid set up as GameState.loadMap leaves it:
 * 16 px tiles, walk type 1 blocks ('#').
 */
public class PathFinderTest {

    private static void map(String... rows) {
        GameState.tileWidth = 16;
        GameState.tileHeight = 16;
        GameState.colStep = rows[0].length();
        GameState.mapWidth = rows[0].length() * 16;
        GameState.mapHeight = rows.length * 16;
        GameState.cells = new MapCell[]{new MapCell(0)};
        GameState.cellIndex = new int[rows.length * rows[0].length()];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                GameState.cellIndex[r * rows[0].length() + c] = rows[r].charAt(c) == '#' ? 1 : 0;
            }
        }
    }

    /** Every tile on the straight legs between the points is walkable; the end is the target. */
    private static void assertWalkable(int[] path, int fromX, int fromY, int toX, int toY) {
        int x = fromX / 16 * 16;
        int y = fromY / 16 * 16;
        for (int p : path) {
            int px = p & 0x7FFF;
            int py = p >> 15 & 0x7FFF;
            while (x != px / 16 * 16 || y != py / 16 * 16) {
                x += Integer.signum(px / 16 * 16 - x) * 16;
                if (x == px / 16 * 16) {
                    y += Integer.signum(py / 16 * 16 - y) * 16;
                }
                assertFalse("path crosses the blocked cell " + x + "," + y, GameState.isBlocked(x, y));
            }
        }
        int last = path[path.length - 1];
        assertEquals(toX, last & 0x7FFF);
        assertEquals(toY, last >> 15 & 0x7FFF);
    }

    @Test
    public void goesAroundAWall() {
        map(".........",
            "....#....",
            "....#....",
            "....#....",
            ".........");
        int[] path = PathFinder.findPath(24, 40, 120, 40);
        assertNotNull(path);
        assertWalkable(path, 24, 40, 120, 40);
    }

    @Test
    public void anOpenTileKeepsItsShorterWay() {
        // A tile already open that is reached again by a longer way keeps the shorter one: the route
        // runs along the top row and turns down past the wall, not first down and back up.
        map(".....",
            "..#..",
            "..#..");
        assertArrayEquals(new int[]{48, 48 | 16 << 15, 72 | 40 << 15}, PathFinder.findPath(8, 8, 72, 40));
    }

    @Test
    public void noWayThroughGivesNull() {
        map("....#....",
            "....#....",
            "....#....");
        assertNull(PathFinder.findPath(8, 8, 120, 24));
    }

    @Test
    public void findsAFarTargetWithinItsSearchLimit() {
        // 60 x 60 open tiles: a best-first search reaches the far corner long before 400 expansions,
        // a search that takes the open nodes in order does not.
        String row = new String(new char[60]).replace('\0', '.');
        String[] rows = new String[60];
        java.util.Arrays.fill(rows, row);
        map(rows);
        int[] path = PathFinder.findPath(8, 8, 900, 900);
        assertNotNull(path);
        assertWalkable(path, 8, 8, 900, 900);
    }
}
