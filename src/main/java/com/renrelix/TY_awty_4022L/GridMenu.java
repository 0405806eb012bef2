/*
 * Draws a 9 by 3 character grid from GameDisplay.menu32Image and turns touches into characters for
 * GameMidlet.handleChar. Both methods share the static selectedIndex: handleTouch moves it through
 * cell taps and direction buttons, and drawSelector frames the other two rows, numbers the
 * selected row's columns and outlines the selected cell. A second tap on the selected cell, or the
 * -6 soft key, emits that cell's character, and the -7 soft key emits a space.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Character selection grid menu.
 * Displays a 9x3 grid of characters for text input on touch devices.
 */
public final class GridMenu {

    /** Currently selected grid cell index (0-26) */
    private static int selectedIndex;

    /**
     * Draws the character selection grid.
     *
     * @param g    the canvas to draw on
     */
    protected static void drawSelector(Canvas g) {
        // Reset clip to full screen
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

        // The image splits into nine equal columns, so a 144 px wide image gives 16 px cells, and
        // rows use the same size.
        int imgWidth = GameDisplay.menu32Image.getWidth();
        int imgHeight = GameDisplay.menu32Image.getHeight();
        int cellSize = imgWidth / 9;
        // Shift binds looser than minus, so this is (screenWidth - imgWidth) / 2: a 240 px screen
        // with a 144 px image gives startX 48.
        int startX = GameLoop.screenWidth - imgWidth >> 1;
        int startY = GameLoop.contentTop - imgHeight >> 1;
        // A top margin below 2 is raised to 4, which keeps the one-pixel border drawn at startY -
        // 1 on screen.
        if (startY < 2) {
            startY = 4;
        }

        // Draw white background box
        DrawUtil.setColor(16777215);
        DrawUtil.fillRect(startX - 1, startY - 1, imgWidth + 2, imgHeight + 2);
        DrawUtil.setColor(0);
        DrawUtil.strokeRect(startX - 1, startY - 1, imgWidth + 2, imgHeight + 2);
        DrawUtil.drawBitmapAnchored(GameDisplay.menu32Image, startX, startY, 0);

        // Frame the rows that are not selected and number the selected row
        if (selectedIndex > 17) {
            // Bottom row selected
            GameDisplay.drawFrame(startX, startY, imgWidth, cellSize << 1);
            // Indices 18 to 26 form the bottom row, so the two rows above it are framed. Digits 1
            // to 9 sit 16 px apart along the selected row, which puts digit 3 at startX + 34.
            for (int i = 1; i < 10; i++) {
                GameDisplay.drawNumberSprite(i, (i - 1 << 4) + startX + 2, (cellSize << 1) + startY + 1, 0);
            }
        } else if (selectedIndex > 8) {
            // Middle row selected
            GameDisplay.drawFrame(startX, startY, imgWidth, cellSize);
            GameDisplay.drawFrame(startX, startY + cellSize + cellSize, imgWidth, cellSize);
            for (int i = 1; i < 10; i++) {
                GameDisplay.drawNumberSprite(i, (i - 1 << 4) + startX + 2, startY + cellSize + 1, 0);
            }
        } else {
            // Top row selected
            GameDisplay.drawFrame(startX, startY + cellSize, imgWidth, cellSize << 1);
            for (int i = 1; i < 10; i++) {
                GameDisplay.drawNumberSprite(i, (i - 1 << 4) + startX + 2, startY + 1, 0);
            }
        }

        // Draw selection cursor
        DrawUtil.setColor(0);
        // Column is index mod 9 and row is index / 9, so index 11 gives column 2, row 1.
        int cursorX = selectedIndex % 9 * cellSize + startX;
        int cursorY = startY + selectedIndex / 9 * cellSize;
        DrawUtil.strokeRect(cursorX, cursorY, cellSize, cellSize);
        DrawUtil.strokeRect(cursorX - 1, cursorY - 1, cellSize + 2, cellSize + 2);
        DrawUtil.setColor(16777215);
        DrawUtil.strokeRect(cursorX + 1, cursorY + 1, cellSize - 2, cellSize - 2);
    }

    /**
     * Handles touch input.
     *
     * @param e     the motion event
     * @return always true
     */
    public final boolean handleTouch(MotionEvent e) {
        // Only ACTION_DOWN changes anything; other actions just return true.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            int px = (int) e.getX();
            int py = (int) e.getY();

            int imgWidth = GameDisplay.menu32Image.getWidth();
            int imgHeight = GameDisplay.menu32Image.getHeight();
            int cellSize = imgWidth / 9;
            int startX = GameLoop.screenWidth - imgWidth >> 1;
            int startY = GameLoop.contentTop - imgHeight >> 1;

            // Check cell touches
            int y = startY;
            for (int row = 0; row < 3; row++) {
                int x = startX;
                for (int col = 0; col < 9; col++) {
                    if (GameDisplay.hitTest(px, py, x, y, cellSize, cellSize)) {
                        // A tap on the cell that is already selected emits its character. A tap on
                        // any other cell only moves the selection.
                        if (selectedIndex == row * 9 + col) {
                            // Already selected, activate character
                            if (selectedIndex < 15) {
                                // Indices 0 to 14 give char codes 33 to 47 and indices 15 to 26
                                // give 58 to 69, so codes 48 to 57 never come from the grid.
                                GameMidlet.handleChar((char) (selectedIndex + 33));
                            } else {
                                GameMidlet.handleChar((char) (selectedIndex + 43));
                            }
                        }
                        selectedIndex = row * 9 + col;
                    }
                    x += cellSize;
                }
                y += cellSize;
            }

            // Soft keys and direction buttons
            if (GameDisplay.hitTest(px, py, 0, GameLoop.screenHeight - 40 - 35, 48, 20)) {
                // The soft-key areas are 48 by 20 px strips 75 px above the bottom edge: the left
                // one gives -6 and the right one -7.
                GameLoop.pendingAction = -6;
            } else if (GameDisplay.hitTest(px, py, GameLoop.screenWidth - 48, GameLoop.screenHeight - 40 - 35, 48, 20)) {
                GameLoop.pendingAction = -7;
            }
            // Direction areas are 32 px squares: up is 1, right 2, down 3 and left 4.
            if (GameDisplay.hitTest(px, py, 106, GameLoop.screenHeight - 48, 32, 32, true)) {
                GameLoop.pendingAction = 1;
            } else if (GameDisplay.hitTest(px, py, 106, GameLoop.screenHeight + 16, 32, 32, true)) {
                GameLoop.pendingAction = 3;
            } else if (GameDisplay.hitTest(px, py, 74, GameLoop.screenHeight - 16, 32, 32, true)) {
                GameLoop.pendingAction = 4;
            } else if (GameDisplay.hitTest(px, py, 138, GameLoop.screenHeight - 16, 32, 32, true)) {
                GameLoop.pendingAction = 2;
            }

            // Handle actions
            if (GameLoop.pendingAction == -7) {
                // Space
                GameMidlet.handleChar(' ');
            } else if (GameLoop.pendingAction == 3) {
                // Down: move selection down
                if (selectedIndex < 18) {
                    // The bounds keep the index in 0 to 26: down works only from the top two rows,
                    // and up only from the lower two.
                    selectedIndex += 9;
                }
            } else if (GameLoop.pendingAction == 1) {
                // Up: move selection up
                if (selectedIndex > 8) {
                    selectedIndex -= 9;
                }
            } else if (GameLoop.pendingAction == 4) {
                // Left: previous column
                if (selectedIndex > 0) {
                    // Left and right step the linear index, so they wrap between rows: left from 9
                    // lands on 8, the end of the top row.
                    selectedIndex--;
                }
            } else if (GameLoop.pendingAction == 2) {
                // Right: next column
                if (selectedIndex < 26) {
                    selectedIndex++;
                }
            } else if (GameLoop.pendingAction == -6) {
                // Enter: select character
                if (selectedIndex < 15) {
                    // Uses the same char mapping as a second tap on the selected cell.
                    GameMidlet.handleChar((char) (selectedIndex + 33));
                } else {
                    GameMidlet.handleChar((char) (selectedIndex + 43));
                }
            }
        }
        return true;
    }
}
