/*
 * Runs a small modal text-entry box in one of several modes. Mode 0 is an account/password login
 * backed by GameLoop.account and GameLoop.password, modes 2, 4 and 5 take one field prefilled with
 * "1", and mode 3 takes two fields. handleInput reads the pressed key and either forwards it to
 * the focused MultiTapInput or, in mode 0, opens dialog 14 instead; it then moves focus or sets
 * confirmed or cancelled. draw renders the centred prompt box for the numeric modes, and drawIntro
 * renders the full-screen login layout for mode 0. Both drawing methods advance the same blink
 * counter, and the two scroll offsets are static, so they carry over between instances.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

public final class TextEntryMenu {
    /**
     * Blink counter shared by draw and drawIntro. Each call advances it through 1..6 and back to
     * 0, and the cursor "|" shows only on the 0 frame, one call in seven.
     */
    private byte animationFrame;
    /**
     * Set by handleInput on the cancel key; neither flag is ever cleared in this class.
     */
    public boolean cancelled;
    public boolean confirmed;
    MultiTapInput firstInput;
    /**
     * Pixels the first field's text is shifted left in drawIntro; it is static, so it survives
     * across menus.
     */
    private static int firstScrollOffset = 0;
    /**
     * Focused field: 0 for the first input, 1 for the second. In modes 0 and 3 the up/down keys
     * keep it within 0..1.
     */
    private byte focusIndex;
    private String label;
    /**
     * Entry mode set by the constructor; it decides which keys are forwarded, what confirms, and
     * which fields are drawn.
     */
    private byte mode;
    /**
     * Null unless the prompt constructor gets entryMode 3; outside mode 0 it is touched only when
     * mode is 3.
     */
    MultiTapInput secondInput;
    private static int secondScrollOffset = 0;
    /**
     * Read by drawIntro to pull both scroll offsets back by 10 pixels per frame while set; no code
     * here assigns it.
     */
    static boolean scrolling;

    /**
     * Builds the mode-0 login box and ignores its argument. The password is reset to empty before
     * loadRecord(0). Whatever GameLoop.account and GameLoop.password hold afterwards is copied
     * into each input's buffer and its displayed text, so editing and drawing start from the same
     * value.
     */
    public TextEntryMenu(int unused) {
        this.secondInput = new MultiTapInput(1, 20);
        this.firstInput = new MultiTapInput(1, 15);
        this.label = null;
        this.focusIndex = 0;
        this.mode = 0;
        GameLoop.resetTouch();
        if (this.mode == 0) {
            GameLoop.password = "";
            GameLoop.loadRecord(0);
            this.firstInput.buffer.append(GameLoop.account);
            this.firstInput.text = GameLoop.account;
            this.secondInput.buffer.append(GameLoop.password);
            this.secondInput.text = GameLoop.password;
        }
    }

    /**
     * Builds a numeric prompt box whose label is drawn as the title.
     */
    public TextEntryMenu(String prompt, int entryMode) {
        this.firstInput = new MultiTapInput(0, 9);
        if (entryMode == 3) {
            this.secondInput = new MultiTapInput(0, 9);
        }
        this.label = prompt;
        this.focusIndex = 0;
        GameLoop.resetTouch();
        this.mode = (byte) entryMode;
        if (this.mode == 2 || this.mode == 4 || this.mode == 5) {
            // Prefilling the buffer lets confirm succeed at once, since these modes confirm on a
            // non-empty buffer.
            this.firstInput.buffer.append("1");
        }
    }

    public final void handleInput() {
        int pressedKey = GameLoop.getPressedKey();
        // In mode 0 the fields are never typed into here: a digit key (0 to 10) or -8 on either
        // field opens dialog 14 instead. Every mode above 1 forwards the key to the focused input,
        // and to the second one only in mode 3 with focus 1.
        if (this.mode == 0 && this.focusIndex == 1) {
            if ((pressedKey >= 0 && pressedKey <= 10) || pressedKey == -8) {
                GameMidlet.openDialog((byte) 14, null);
            }
        } else if (this.mode != 0 || this.focusIndex != 0) {
            if (this.mode > 1) {
                if (this.mode == 3 && this.focusIndex == 1) {
                    this.secondInput.pressKey(pressedKey);
                } else {
                    this.firstInput.pressKey(pressedKey);
                }
            }
        } else if ((pressedKey >= 0 && pressedKey <= 10) || pressedKey == -8) {
            GameMidlet.openDialog((byte) 14, null);
        }
        switch (this.mode) {
            case 0:
                // Key 1 moves focus to the account field and key 3 to the password field; both
                // clamp at the ends.
                if (GameLoop.isKeyPressed(1)) {
                    if (this.focusIndex > 0) {
                        this.focusIndex--;
                        return;
                    }
                    return;
                } else if (GameLoop.isKeyPressed(3)) {
                    if (this.focusIndex <= 0) {
                        this.focusIndex++;
                        return;
                    }
                    return;
                } else if (GameLoop.isKeyPressed(-6)) {
                    // Confirms only when both account and password are non-empty. Otherwise focus
                    // jumps to the first empty one, account before password, and its GameLoop
                    // value is copied into that input's text.
                    boolean hasAccount = GameLoop.account != null && GameLoop.account.length() > 0;
                    if (hasAccount && GameLoop.password != null && GameLoop.password.length() > 0) {
                        this.confirmed = true;
                    } else if (!hasAccount) {
                        this.firstInput.text = GameLoop.account;
                        this.focusIndex = 0;
                    } else {
                        this.secondInput.text = GameLoop.password;
                        this.focusIndex = 1;
                    }
                    if (this.focusIndex == 3) {
                        this.cancelled = true;
                        return;
                    }
                    return;
                } else if (GameLoop.isKeyPressed(-7)) {
                    this.cancelled = true;
                    return;
                } else {
                    return;
                }
            case 2:
            case 4:
            case 5:
                // Both -6 and -8 confirm, but only once the buffer holds at least one character;
                // -7 cancels regardless.
                if (GameLoop.isKeyPressed(-6) || GameLoop.isKeyPressed(-8)) {
                    if (this.firstInput.buffer.length() > 0) {
                        this.confirmed = true;
                        return;
                    }
                    return;
                } else if (GameLoop.isKeyPressed(-7)) {
                    this.cancelled = true;
                    return;
                } else {
                    return;
                }
            case 3:
                // Leaving the second field copies its buffer into its text before focus moves up,
                // and key 3 does the same for the first field moving down. Staying on the same
                // field copies nothing.
                if (GameLoop.isKeyPressed(1)) {
                    if (this.focusIndex != 0) {
                        this.secondInput.text = this.secondInput.buffer.toString();
                    }
                    this.focusIndex = 0;
                    return;
                } else if (GameLoop.isKeyPressed(3)) {
                    if (this.focusIndex != 1) {
                        this.firstInput.text = this.firstInput.buffer.toString();
                    }
                    this.focusIndex = 1;
                    return;
                } else if (GameLoop.isKeyPressed(-6) || GameLoop.isKeyPressed(-8)) {
                    // Both fields must be non-empty to confirm.
                    if (this.firstInput.buffer.length() > 0 && this.secondInput.buffer.length() > 0) {
                        this.confirmed = true;
                        return;
                    }
                    return;
                } else if (GameLoop.isKeyPressed(-7)) {
                    this.cancelled = true;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    public final void draw(Canvas g) {
        // Centres a 100-pixel-wide box: on a 240-wide screen xPos is 70. Its height is four text
        // lines plus 8, so it ends at 58 + yOffset, and the arrow buttons sit 2 pixels under that
        // edge.
        int xPos = (GameLoop.screenWidth - 100) >> 1;
        int yOffset = GameDisplay.lineHeight << 2;
        // The whole screen: the scene drawn before it leaves its last clip (the message strip at the bottom)
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        MenuRenderer.drawFrame(xPos, 50, 100, yOffset + 8, g);
        DrawUtil.setColor(16777215);
        DrawUtil.drawString(this.label, xPos + 4, 52, 20);
        if (this.mode == 4) {
            // The icon goes just after the label, whose width is estimated as glyphWidth per
            // character plus 5. With glyphWidth 6 and a 4-character label that gives 29, and the
            // count is drawn 14 pixels further at xPos + 43.
            int labelLength = GameDisplay.glyphWidth * this.label.length() + 5;
            GameDisplay.drawIcon(xPos + labelLength, 52, 31);
            GameDisplay.drawNumberSprite(GameState.primaryCount, xPos + labelLength + 14, 56, 0);
        } else if (this.mode == 5) {
            int labelLength = GameDisplay.glyphWidth * this.label.length() + 5;
            GameDisplay.drawIcon(xPos + labelLength, 52, 31);
            GameDisplay.drawNumberSprite(GameState.secondaryCount, xPos + labelLength + 14, 56, 0);
        }
        MenuRenderer.drawArrowButton(xPos, yOffset + 8 + 52, true, g);
        MenuRenderer.drawArrowButton(xPos + 70, yOffset + 8 + 52, false, g);
        DrawUtil.setColor(9198101);
        int yStart = 52 + GameDisplay.lineHeight;
        // The field is two nested outlines: an outer 88-wide one a line below the label, then an
        // inner 86-wide one inset by a pixel. yStart moves to the inner top so the text lines up
        // inside it.
        DrawUtil.strokeRect(xPos + 6, yStart, 88, GameDisplay.lineHeight + 2);
        DrawUtil.setColor(11710376);
        yStart++;
        DrawUtil.strokeRect(xPos + 6 + 1, yStart, 86, GameDisplay.lineHeight);
        this.animationFrame++;
        if (this.animationFrame > 6) {
            this.animationFrame = 0;
        }
        DrawUtil.setColor(16777215);
        // Cursor appears only on the blink frame and only for the focused field.
        if (this.animationFrame == 0 && this.focusIndex == 0) {
            DrawUtil.drawString(this.firstInput.text + "|", xPos + 6 + 4, yStart, 0);
        } else {
            DrawUtil.drawString(this.firstInput.text, xPos + 6 + 4, yStart, 0);
        }
        // The second field sits lineHeight + 3 below the first and is drawn only in mode 3, the
        // only mode that creates secondInput.
        if (this.mode == 3) {
            DrawUtil.setColor(9198101);
            DrawUtil.strokeRect(xPos + 6, yStart + GameDisplay.lineHeight + 2, 88, GameDisplay.lineHeight + 2);
            DrawUtil.setColor(11710376);
            yStart += GameDisplay.lineHeight + 3;
            DrawUtil.strokeRect(xPos + 6 + 1, yStart, 86, GameDisplay.lineHeight);
            DrawUtil.setColor(16777215);
            if (this.animationFrame == 0 && this.focusIndex == 1) {
                DrawUtil.drawString(this.secondInput.text + "|", xPos + 6 + 4, yStart, 0);
            } else {
                DrawUtil.drawString(this.secondInput.text, xPos + 6 + 4, yStart, 0);
            }
        }
    }

    /**
     * Draws the full-screen login layout, only in mode 0: a title bar, a panel with the account
     * and password rows, wrapped help text and two corner arrow buttons. On screens taller than
     * 240 pixels it starts 50 pixels down, otherwise at the top.
     */
    public final void drawIntro(Canvas g) {
        if (this.mode == 0) {
            int y = GameLoop.screenHeight > 240 ? 50 : 0;
            int frameTop = y;
            DrawUtil.clipRect(0, y, GameLoop.screenWidth, GameLoop.screenHeight - y);
            MenuRenderer.drawFrame(0, y, GameLoop.screenWidth, GameDisplay.lineHeight + 10, g);
            DrawUtil.setColor(16776960);
            DrawUtil.drawString(GameLoop.menuLines[0], GameLoop.screenWidth >> 1, y + 5, 17);
            y = y + GameDisplay.lineHeight + 10 + 5;
            MenuRenderer.drawFrame(0, y, GameLoop.screenWidth, (GameDisplay.lineHeight << 1) + 40, g);
            DrawUtil.setColor(16776960);
            y += 13;
            DrawUtil.drawString(GameLoop.menuLines[1], 20, y, 0);
            DrawUtil.setColor(16777215);
            // Each input box starts after a 20-pixel margin plus five glyphs of label and ends 20
            // pixels from the right edge. With screenWidth 240 and glyphWidth 12 it runs from x 80
            // and is 140 wide.
            DrawUtil.fillRect(GameDisplay.glyphWidth * 5 + 20, y, GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5, GameDisplay.lineHeight);
            DrawUtil.setColor(16776960);
            y += GameDisplay.lineHeight + 14;
            DrawUtil.drawString(GameLoop.menuLines[2], 20, y, 0);
            DrawUtil.setColor(16777215);
            DrawUtil.fillRect(GameDisplay.glyphWidth * 5 + 20, y, GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5, GameDisplay.lineHeight);
            DrawUtil.setColor(0);
            if (this.focusIndex == 0) {
                // While the text, less the current offset, is at least as wide as the box, the
                // offset grows by 10 pixels per frame, sliding the text left until it fits. While
                // scrolling is set, the offset shrinks by 10 per frame; both rules can fire in one
                // frame and cancel out.
                if (GameLoop.paint.measureText(this.firstInput.text) - firstScrollOffset >= GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5) {
                    firstScrollOffset += 10;
                }
                if (firstScrollOffset != 0 && scrolling) {
                    firstScrollOffset -= 10;
                }
                // Clip the scrolled text to its input box
                DrawUtil.clipRect(GameDisplay.glyphWidth * 5 + 20 + 3, y - 14 - GameDisplay.lineHeight, GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5, GameDisplay.lineHeight);
                int textXPos = GameDisplay.glyphWidth * 5 + 20 + 3 - firstScrollOffset;
                // y already points at the password row, so subtracting 14 and a line height gets
                // back to the account row.
                int textYPos = y - 14 - GameDisplay.lineHeight;
                this.animationFrame++;
                if (this.animationFrame > 6) {
                    this.animationFrame = 0;
                }
                if (this.animationFrame == 0) {
                    DrawUtil.drawString(this.firstInput.text + "|", textXPos, textYPos, 20);
                } else {
                    DrawUtil.drawString(this.firstInput.text, textXPos, textYPos, 20);
                }
                // Reopens the clip from the password row down, so the mask and the help panel
                // below are not cut to the account box.
                DrawUtil.clipRect(0, y, GameLoop.screenWidth, GameLoop.screenHeight - y);
                if (!GameLoop.password.equals("")) {
                    // Any non-empty password shows as a fixed eight-asterisk mask whatever its
                    // length; its text is drawn only while its row has focus.
                    DrawUtil.drawString("********", GameDisplay.glyphWidth * 5 + 20 + 3, y, 0);
                }
            } else if (this.focusIndex == 1) {
                if (GameLoop.paint.measureText(this.secondInput.text) - secondScrollOffset >= GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5) {
                    secondScrollOffset += 10;
                }
                if (secondScrollOffset != 0 && scrolling) {
                    secondScrollOffset -= 10;
                }
                // With focus on the password, the account is drawn without a cursor but keeps its
                // own scroll offset, so a long account stays at its scrolled position.
                if (GameLoop.account != null) {
                    DrawUtil.clipRect(GameDisplay.glyphWidth * 5 + 20 + 3, y - 14 - GameDisplay.lineHeight, GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5, GameDisplay.lineHeight);
                    DrawUtil.drawString(GameLoop.account, GameDisplay.glyphWidth * 5 + 20 + 3 - firstScrollOffset, y - 14 - GameDisplay.lineHeight, 0);
                }
                DrawUtil.clipRect(GameDisplay.glyphWidth * 5 + 20 + 3, y, GameLoop.screenWidth - 40 - GameDisplay.glyphWidth * 5, GameDisplay.lineHeight);
                // The focused password row shows secondInput.text itself, with the blinking
                // cursor, instead of the mask.
                int textXPos = GameDisplay.glyphWidth * 5 + 20 + 3 - secondScrollOffset;
                this.animationFrame++;
                if (this.animationFrame > 6) {
                    this.animationFrame = 0;
                }
                if (this.animationFrame == 0) {
                    DrawUtil.drawString(this.secondInput.text + "|", textXPos, y, 20);
                } else {
                    DrawUtil.drawString(this.secondInput.text, textXPos, y, 20);
                }
                DrawUtil.clipRect(0, y, GameLoop.screenWidth, GameLoop.screenHeight - y);
            } else {
                // With neither field focused, both rows are drawn unclipped and without a cursor.
                if (GameLoop.account != null) {
                    DrawUtil.drawString(GameLoop.account, GameDisplay.glyphWidth * 5 + 20 + 3 - firstScrollOffset, y - 14 - GameDisplay.lineHeight, 0);
                }
                if (!GameLoop.password.equals("")) {
                    DrawUtil.drawString("********", GameDisplay.glyphWidth * 5 + 20 + 3, y, 0);
                }
            }
            // The help text is wrapped to the panel's inner width. Its frame is glyphWidth per
            // wrapped line plus 20 high, so three lines at glyphWidth 12 give 56 pixels, and
            // glyphWidth is also the line spacing.
            String[] wrappedText = GameDisplay.splitToWidth(GameLoop.menuLines[3], GameLoop.screenWidth - 40);
            y = y + GameDisplay.lineHeight + 14 + 1;
            MenuRenderer.drawFrame(0, y, GameLoop.screenWidth, GameDisplay.glyphWidth * wrappedText.length + 20, g);
            DrawUtil.setColor(16776960);
            for (int i = 0; i < wrappedText.length; i++) {
                DrawUtil.drawString(wrappedText[i], 20, y + 7 + GameDisplay.glyphWidth * i, 0);
            }
            // A touch anywhere in the band from the title bar down ten text lines opens dialog 14.
            // touchX is set to -1 so the same touch fires only once.
            if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 0, frameTop, GameLoop.screenWidth, GameDisplay.lineHeight * 10, false)) {
                GameLoop.touchX = -1;
                GameMidlet.openDialog((byte) 14, null);
            }
            // Arrow buttons sit in the two bottom corners, 20 pixels above the bottom edge.
            MenuRenderer.drawArrowButton(0, GameLoop.screenHeight - 20, true, g);
            MenuRenderer.drawArrowButton(GameLoop.screenWidth - 30, GameLoop.screenHeight - 20, false, g);
        }
    }
}
