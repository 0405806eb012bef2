package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;

/**
 * Menu screen state and its key handling.
 */
public final class MenuRenderer {

    static boolean active = false;

    protected int focusArea; // part of the screen that holds the cursor (0-3)
    protected int[] selection = new int[4]; // cursor index per focus area
    private int[] scrollOffsets = new int[4]; // first visible row per focus area

    /**
     * Selects which screen's rules handleAction applies. It is static, so every instance shares
     * one mode.
     */
    protected static int mode = 0;

    // Results of the last key press
    protected static boolean confirmed = false;
    /**
     * Set by Back in most modes and cleared at the start of every call.
     */
    protected static boolean closeRequested = false;

    private String[] items;
    private int itemCount;
    private int visibleCount;

    /**
     * In mode 6, a non-zero flag at selection[2] makes confirm open area 1 instead of moving on.
     */
    private short[] itemFlags;

    private static Bitmap bitmap;
    private static int animFrame = 0;
    static int appearanceIndex;

    private String[] labels;

    /**
     * In mode 6, indices 0 to 2 hold stat values and index 3 the pool of unspent points. In modes
     * 7 and 11, a zero at selection[0] blocks confirm.
     */
    protected static int[] iconIds;

    protected static AnimatedSprite[] items2;

    protected static boolean compact = false;

    /**
     * The four part values, in setPart order: prices[0..2] are parts 0 to 2 and prices[3] is part
     * 3. The defaults lie inside the cycles stepped in handleAction.
     */
    public static short[] prices = {499, 999, 1599, 99};

    // Option values of the settings screen (mode 21)
    static int[] costs;

    static boolean active2 = false;

    private String[] labels2;

    private String[] codes;

    private String[] descriptions;

    private String[] answers;

    /**
     * In mode 7, true when area 1 was entered from area 0 and false when entered from area 2.
     */
    private static boolean flagBonus = false;

    // -- Action dispatch --

    protected final void handleAction() {
        // Handles GameLoop.pendingAction for the current mode, then the key from
        // GameLoop.getPressedKey(). Both result flags are cleared on every call, even when the
        // menu is inactive, so a caller never sees the result of an earlier press.
        confirmed = false;
        closeRequested = false;
        if (!active2) {
            return;
        }
        GameState.eatEvent = false;
        try {
            // These modes always handle keys in a fixed area, whatever focusArea an earlier press
            // left: mode 1 in area 0, modes 3, 9 and 12 in area 2, and mode 16 in area 1.
            if (mode == 1) focusArea = 0;
            if (mode == 3 || mode == 9 || mode == 12) focusArea = 2;
            if (mode == 16) focusArea = 1;
            // -8 and -6 share the confirm path. Any code other than those, -7 and 1 to 4 reaches
            // only the key handling after the switch.
            switch (GameLoop.pendingAction)
            {
                // Confirm
                case -8:
                case -6:
                    // When both cursors point at the same index, the confirm is rewritten to -7,
                    // the Back code. The call returns without confirming.
                    if (mode == 12 && selection[2] == selection[0]) {
                        GameLoop.pendingAction = -7;
                        return;
                    }
                    if (mode == 6) {
                        // A flagged entry opens its sub-list in area 1 first. Only a confirm from
                        // area 0 sends the request.
                        if (itemFlags[selection[2]] != 0 && focusArea == 2) {
                            focusArea = 1;
                            return;
                        }
                        if (focusArea == 0) {
                            // Sends the four part values joined by "|", which with the defaults is
                            // "499|999|1599|99", together with the player's id and position.
                            GameState.sendRequest("use", String.valueOf(prices[0]) + "|" + String.valueOf(prices[1]) + "|" + String.valueOf(prices[2]) + "|" + String.valueOf(prices[3]), GameState.player.id, String.valueOf(GameState.player.x), String.valueOf(GameState.player.y), true);
                            submitSetPoint();
                            return;
                        }
                    } else if (mode == 7) {
                        // Only an entry with a non-zero iconIds value can be opened. flagBonus
                        // records that area 1 was entered from area 0, so Back returns there.
                        if (focusArea == 0 && labels != null && selection[0] < labels.length && iconIds[selection[0]] != 0) {
                            focusArea = 1;
                            flagBonus = true;
                            return;
                        }
                        // Entered from area 2, so Back returns to area 2.
                        if (focusArea == 2 && answers != null && selection[2] < answers.length) {
                            focusArea = 1;
                            flagBonus = false;
                            return;
                        }
                    } else {
                        if (mode == 8 && focusArea == 3) {
                            focusArea = 2;
                            return;
                        }
                        if (mode == 20) {
                            // The trading check comes first, so even the cells that only open area
                            // 1 are refused while trading.
                            if (GameState.trading) {
                                GameState.showMessage("跑商状态不能使用世界传送");
                                return;
                            }
                            // These cells open area 1 instead of travelling.
                            if (focusArea == 2 && (selection[2] == 0 || selection[2] == 10 || selection[2] == 12
                                    || selection[2] == 13 || selection[2] == 20 || selection[2] == 23
                                    || selection[2] == 32 || selection[2] == 37 || selection[2] == 46)) {
                                focusArea = 1;
                                return;
                            }
                            // Room 99 blocks travel. A non-numeric room id throws here, and
                            // nothing is sent.
                            if (Integer.parseInt(GameState.roomInfo[0]) == 99) {
                                GameState.showMessage("本地图不能使用世界传送");
                                return;
                            }
                            // answers is indexed by grid cell, so it needs an entry for every cell
                            // the grid moves can reach.
                            GameState.sendRequest("changeroom", "0", answers[selection[2]], null, null, true);
                            return;
                        }
                        if (mode == 17) {
                            // Sends the first two labels2 entries, then goes back to menu page 2,
                            // the same as Back does in this mode.
                            GameState.sendRequest("intensify", labels2[0], labels2[1], null, null, true);
                            GameState.menuState = 1;
                            DisplayUtil.handleMenuSelect(2);
                            return;
                        }
                        if (mode == 16) {
                            advanceSelection();
                            return;
                        }
                        if (mode == 19) {
                            SaveData.pendingValues = null;
                            GameLoop.loaded = true;
                            GameLoop.useAltLayout = false;
                            GameLoop.setState((byte) 4);
                            GameLoop.loadRecord(1);
                            return;
                        }
                        // Modes 22 and 23 confirm from any area.
                        if (mode == 22 || mode == 23) { confirmed = true; return; }
                        if (focusArea == 2) {
                            // && binds tighter than ||, so this reads (mode 5 with no answers) or
                            // (mode 11 with a zero iconIds entry). Both ignore the confirm.
                            if (mode == 5 && answers == null || mode == 11 && iconIds[selection[0]] == 0) return;
                            // While rows remain below the visible window, confirm steps the cursor
                            // instead of confirming.
                            if (mode == 2 && items != null && scrollOffsets[2] + visibleCount < itemCount) {
                                moveCursor(1);
                                return;
                            }
                            if ((mode == 5 || mode == 11 || mode == 24 || mode == 15 && selection[0] == 0) && answers != null
                                    && selection[2] < answers.length) {
                                focusArea = 1;
                                return;
                            }
                            // && binds tighter than ||. Mode 8 needs selection[0] below 2, mode 13
                            // always passes, and mode 18 needs answers to be non-null.
                            if (mode == 8 && selection[0] < 2 || mode == 13 || mode == 18 && answers != null) {
                                // On screen 13 the first row can't be opened.
                                if (GameState.screenId == 13 && selection[2] == 0) return;
                                // Page navigation entries confirm directly
                                if (mode == 18 && getAnswer().startsWith("page_")) {
                                    confirmed = true;
                                    return;
                                }
                                focusArea = 1;
                                return;
                            }
                            if (mode == 2 && labels2 != null) {
                                if (!getAnswer().startsWith("page_")) {
                                    focusArea = 1;
                                    return;
                                }
                            } else if (mode == 14) {
                                // Mode 14 only sends the request, and confirmed stays false.
                                GameState.prepareRequest();
                                GameState.sendRequest("lookme", "0", null, null, null, true);
                                return;
                            }
                        }
                    }
                    // Any confirm not handled above ends here with confirmed set.
                    confirmed = true;
                    break;
                // Back
                case -7:
                    // Back does nothing in mode 10.
                    if (mode == 10) return;
                    if (mode == 17) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(2);
                        return;
                    }
                    // Leaving area 1 in mode 2 also resets the mode to 0.
                    if (mode == 2 && focusArea == 1) {
                        focusArea = 2;
                        mode = 0;
                        return;
                    }
                    // Mode 19 opens the main menu and still falls through to set closeRequested.
                    if (mode == 19) {
                        GameLoop.screenState = 1;
                        GameLoop.openMainMenu();
                    } else {
                        if (mode == 20) { if (focusArea == 1) { focusArea = 2; return; } closeRequested = true; return; }
                        // In these modes Back first leaves area 1. From any other area it closes
                        // the menu.
                        if (mode == 6 || mode == 11 || mode == 24 || mode == 15) {
                            if (focusArea == 1) { focusArea = 2; return; }
                        } else {
                            // Returns to the area that opened area 1, as recorded in flagBonus on
                            // confirm.
                            if (mode == 7 && focusArea == 1) {
                                if (flagBonus) {
                                    focusArea = 0;
                                    return;
                                }
                                focusArea = 2;
                                return;
                            }
                            if (mode == 5 || mode == 13 || mode == 18) {
                                if (focusArea == 1) { focusArea = 2; return; }
                                closeRequested = true; return;
                            }
                            if (mode == 8) {
                                if (focusArea == 1 || focusArea == 3) { focusArea = 2; return; }
                                closeRequested = true; return;
                            }
                            // Back also scrolls while rows remain below the visible window, the
                            // same as confirm.
                            if (mode == 2 && focusArea == 2 && items != null && scrollOffsets[2] + visibleCount < itemCount) {
                                moveCursor(1);
                                return;
                            }
                        }
                    }
                    // Back closes the menu unless a branch above returned.
                    closeRequested = true;
                    break;
                case 1:
                    if (mode == 17) return;
                    if (mode == 5) {
                        if (focusArea == 2) {
                            // From the first eight cells, the cursor leaves area 2 only on screens
                            // 16, 17, 18 and 20, and otherwise stays put.
                            if (selection[focusArea] < 8) {
                                if (GameState.screenId == 16 || GameState.screenId == 17 || GameState.screenId == 18 || GameState.screenId == 20) {
                                    focusArea = 0;
                                }
                                break;
                            }
                            moveCursor(-8);
                            DisplayUtil.handleSoftKey(0, false);
                        } else if (focusArea == 1) {
                            moveCursor(-1);
                        }
                    } else if (mode == 22 || mode == 23) {
                        selection[2]--;
                        if (selection[2] < 0) selection[2] = 5;
                    } else if (mode == 4) {
                        // Mode 4 is a grid of 3 columns. This moves one row back and does nothing
                        // on the first row.
                        if (selection[1] > 2) { selection[1] -= 3; }
                    } else if (mode == 6) {
                        // Moving past the first tab wraps to cell 9 of area 2.
                        if (focusArea == 0 && selection[0] == 0) {
                            focusArea = 2;
                            selection[2] = 9;
                            DisplayUtil.handleSoftKey(2, false);
                        } else if (focusArea == 0 && selection[0] > 0) {
                            selection[0]--;
                        } else if (focusArea == 2) {
                            if (selection[2] == 9) {
                                moveCursor(-4);
                            } else if (selection[2] == 8) {
                                moveCursor(-3);
                            } else {
                                moveCursor(-2);
                            }
                            DisplayUtil.handleSoftKey(2, false);
                        } else if (focusArea == 1) {
                            moveCursor(-1);
                        }
                    } else if (mode == 7) {
                        // From the first eight cells of area 2, the cursor moves to area 0.
                        if (focusArea == 2 && selection[focusArea] < 8) {
                            focusArea = 0;
                            DisplayUtil.handleSoftKey(3, true);
                        } else if (focusArea != 1) {
                            moveCursor(-8);
                            DisplayUtil.handleSoftKey(3, false);
                        } else {
                            moveCursor(-1);
                        }
                    } else if (mode == 11 && focusArea == 2) {
                        moveCursor(-8);
                        DisplayUtil.handleSoftKey(5, false);
                    } else if (mode == 13) {
                        if (focusArea == 1) {
                            moveCursor(-1);
                        } else if (focusArea == 2) {
                            if (selection[0] == 0 && selection[2] > 6) {
                                moveCursor(-5);
                            } else {
                                focusArea = 0;
                            }
                            DisplayUtil.handleSoftKey(1, false);
                        }
                    } else if (mode == 15) {
                        if (focusArea != 0) {
                            moveCursor(-1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.handleSoftKey(6, false);
                        }
                    } else if (mode == 24) {
                        if (focusArea == 0) {
                            focusArea = 2;
                        }
                        if (focusArea != 0) {
                            moveCursor(-1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.handleSoftKey(7, false);
                        }
                    } else if (mode == 2 && compact && descriptions != null) {
                        // Wrap from the first entry to the last one
                        if (selection[2] == 0) {
                            // The last selectable entry is descriptions.length - 2. With 10
                            // descriptions the cursor wraps to 8 and the window starts at 5,
                            // showing rows 5 to 8. With fewer than 6, the window does not move.
                            selection[2] = descriptions.length - 2;
                            if (descriptions.length >= 6) {
                                scrollOffsets[2] = selection[2] - 3;
                            }
                        } else {
                            selection[2]--;
                            // Continuing that example, the window starts moving back once the
                            // cursor drops below 5, so cursor 4 gives offset 4.
                            if (selection[2] < descriptions.length - 5 && scrollOffsets[2] > 0) {
                                scrollOffsets[2]--;
                            }
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            // Each listed cell moves to one neighbour. A cell not listed keeps its
                            // position.
                            if (selection[2] == 9) selection[2] = 8;
                            else if (selection[2] == 6) selection[2] = 7;
                            else if (selection[2] == 2) selection[2] = 3;
                            else if (selection[2] == 3) selection[2] = 4;
                            else if (selection[2] == 4) selection[2] = 10;
                            else if (selection[2] == 10) selection[2] = 11;
                            else if (selection[2] == 35) selection[2] = 34;
                            else if (selection[2] == 14) selection[2] = 12;
                            else if (selection[2] == 32) selection[2] = 33;
                            else if (selection[2] == 30) selection[2] = 29;
                            else if (selection[2] == 18) selection[2] = 17;
                            else if (selection[2] == 17) selection[2] = 19;
                            else if (selection[2] == 19) selection[2] = 20;
                            else if (selection[2] == 20) selection[2] = 26;
                            else if (selection[2] == 26) selection[2] = 27;
                            else if (selection[2] == 27) selection[2] = 36;
                            else if (selection[2] == 36) selection[2] = 37;
                            else if (selection[2] == 37) selection[2] = 41;
                            else if (selection[2] == 44) selection[2] = 42;
                            else if (selection[2] == 23) selection[2] = 24;
                            else if (selection[2] == 24) selection[2] = 25;
                            else if (selection[2] == 46) selection[2] = 47;
                            else if (selection[2] == 47) selection[2] = 48;
                            else if (selection[2] == 39) selection[2] = 40;
                            else if (selection[2] == 29) selection[2] = 28;
                            else if (selection[2] == 37) selection[2] = 41;
                            else if (selection[2] == 42) selection[2] = 43;
                        }
                    } else if (mode == 21) {
                        // Mode 21 settings: index navigation with wrap
                        if (selection[2] == 0) {
                            // The 15 options wrap: 0 goes to 14 and 14 goes to 0.
                            selection[2] = 14;
                        }
                        else {
                            selection[2] = selection[2] - 1;
                        }
                        // The window starts at the page holding the cursor, e.g. with visibleCount
                        // 6, cursor 14 gives offset 12. A visibleCount of 0 throws
                        // ArithmeticException.
                        scrollOffsets[2] = (selection[2] / visibleCount) * visibleCount;
                    } else if (mode == 16) {
                        // Mode 16 uses only cells 0, 4 and 5. This steps 5 to 4 to 0 and stops at
                        // 0.
                        if (selection[1] == 5) {
                            selection[1] = 4;
                        } else if (selection[1] == 4) {
                            selection[1] = 0;
                        }
                    } else if (mode == 8 && focusArea == 3) {
                        return;
                    } else if (focusArea == 0 && mode != 1) {
                        break;
                    } else {
                        moveCursor(-1);
                        // refreshMenuItems follows every cursor move in modes 9 and 12.
                        if ((mode == 9 || mode == 12)) GameLoop.refreshMenuItems();
                    }
                    break;
                case 2:
                    // This key does nothing in modes 2, 3, 9, 12 and 17.
                    if (mode == 2 || mode == 3 || mode == 9 || mode == 12 || mode == 17) return;
                    if (mode == 6) {
                        if (focusArea == 0) {
                            // Moving a point from the pool iconIds[3] to the selected stat keeps
                            // the sum of iconIds[0..3] unchanged. With the pool empty, the cursor
                            // jumps to entry 3 instead.
                            if (selection[0] < 3) {
                                if (iconIds[3] > 0) {
                                    iconIds[selection[0]]++;
                                    iconIds[3]--;
                                }
                                else {
                                    selection[0] = 3;
                                }
                            }
                        } else if (focusArea == 2) {
                            moveCursor(1);
                            DisplayUtil.handleSoftKey(2, false);
                        }
                        if (selection[0] == 4) {
                            // prices[3] steps by 2, so it keeps its parity. Odd values run 1, 3,
                            // ... 63, then 99, then 1. Even values run 2, 4, ... 64, then 98, then
                            // 2.
                            prices[3] += 2;
                            if (prices[3] == 100) {
                                prices[3] = 2;
                            }
                            else if (prices[3] == 101) {
                                prices[3] = 1;
                            }
                            else if (prices[3] == 65) {
                                prices[3] = 99;
                            }
                            else if (prices[3] == 66) {
                                prices[3] = 98;
                            }
                        }
                        else if (selection[0] == 5) {
                            // prices[0] cycles through 391..422 and 499: 422 steps to 499 and 499
                            // steps to 391. The decreasing steps walk the same set backwards.
                            prices[0]++;
                            if(prices[0] == 423) {
                                prices[0] = 499;
                            }
                            else if(prices[0] == 500) {
                                prices[0] = 391;
                            }
                        }
                        else if (selection[0] == 6) {
                            // prices[1] steps through 901..931, then 999, then back to 901.
                            prices[1]++;
                            if(prices[1] == 932) {
                                prices[1] = 999;
                            }
                            else if(prices[1] == 1000) {
                                prices[1] = 901;
                            }
                        }
                        else if (selection[0] == 7) {
                            // prices[2] cycles through 1501..1532, 1599, 1601, 1603..1632,
                            // 1701..1716 and 1751..1766, then back to 1501. The decreasing steps
                            // walk the same set backwards.
                            prices[2]++;
                            if(prices[2] == 1767) {
                                prices[2] = 1501;
                            }
                            else if(prices[2] == 1717) {
                                prices[2] = 1751;
                            }
                            else if(prices[2] == 1533) {
                                prices[2] = 1599;
                            }
                            else if(prices[2] == 1600) {
                                prices[2] = 1601;
                            }
                            else if(prices[2] == 1602) {
                                prices[2] = 1603;
                            }
                            else if(prices[2] == 1633) {
                                prices[2] = 1701;
                            }
                        }
                        // Both labels get the same part so they stay in step. Part 3 takes
                        // prices[3], and parts 0 to 2 take prices[0] to prices[2].
                        if ((selection[0] == 0) || (selection[0] == 4)) {
                            GameState.player.nameLabel.setPart(3, prices[3], 0);
                            GameState.player.hpLabel.setPart(3, prices[3], 0);
                        }
                        else if (selection[0] == 5) {
                            GameState.player.nameLabel.setPart(0, prices[0], 0);
                            GameState.player.hpLabel.setPart(0, prices[0], 0);
                        }
                        else if (selection[0] == 6) {
                            GameState.player.nameLabel.setPart(1, prices[1], 0);
                            GameState.player.hpLabel.setPart(1, prices[1], 0);
                        }
                        else if (selection[0] == 7) {
                            GameState.player.nameLabel.setPart(2, prices[2], 0);
                            GameState.player.hpLabel.setPart(2, prices[2], 0);
                        }
                        return;
                    }
                    if (mode == 22 || mode == 23) {
                        if (selection[2] == 0) {
                            // Each gender value resets prices[3] to 99 or 98. The later ±2 steps
                            // then stay among the odd or the even values respectively.
                            if (GameLoop.gender.endsWith("\u5973\u6027")) {
                                GameLoop.gender = "\u7537\u6027";
                                prices[3] = 99;
                            } else {
                                GameLoop.gender = "\u5973\u6027";
                                prices[3] = 98;
                            }
                        } else if (selection[2] == 1) {
                            prices[3] += 2;
                            if (prices[3] == 100) {
                                prices[3] = 2;
                            } else if (prices[3] == 101) {
                                prices[3] = 1;
                            } else if (prices[3] == 65) {
                                prices[3] = 99;
                            } else if (prices[3] == 66) {
                                prices[3] = 98;
                            }
                        } else if (selection[2] == 2) {
                            prices[0]++;
                            if (prices[0] == 423) {
                                prices[0] = 499;
                            } else if (prices[0] == 500) {
                                prices[0] = 391;
                            }
                        } else if (selection[2] == 3) {
                            prices[1]++;
                            if (prices[1] == 932) {
                                prices[1] = 999;
                            } else if (prices[1] == 1000) {
                                prices[1] = 901;
                            }
                        } else if (selection[2] == 4) {
                            prices[2]++;
                            if (prices[2] == 1767) {
                                prices[2] = 1501;
                            } else if (prices[2] == 1717) {
                                prices[2] = 1751;
                            } else if (prices[2] == 1533) {
                                prices[2] = 1599;
                            } else if (prices[2] == 1600) {
                                prices[2] = 1601;
                            } else if (prices[2] == 1602) {
                                prices[2] = 1603;
                            } else if (prices[2] == 1633) {
                                prices[2] = 1701;
                            }
                        } else {
                            if (selection[2] == 5) {
                                // Poses cycle 0 to 7.
                                if (++appearanceIndex == 8) {
                                    appearanceIndex = 0;
                                }
                                GameState.player.nameLabel.setPose(appearanceIndex);
                                return;
                            }
                            if (selection[2] == 6) {
                                // animFrame runs 1 to 31, skipping 14 and 30, then returns to 0.
                                // Frames 1-9 use pose 5, 10-19 pose 6 and 20-31 pose 7. Frame 0
                                // restores the pose chosen through appearanceIndex.
                                if (++animFrame == 32) {
                                    animFrame = 0;
                                } else if (animFrame == 14) {
                                    animFrame = 15;
                                } else if (animFrame == 30) {
                                    animFrame = 31;
                                }
                                if (animFrame != 0) {
                                    if (animFrame < 10) {
                                        GameState.player.nameLabel.setPose(5);
                                    } else if (animFrame < 20) {
                                        GameState.player.nameLabel.setPose(6);
                                    } else {
                                        GameState.player.nameLabel.setPose(7);
                                    }
                                    GameState.player.skillEffect = new AnimatedSprite("sk30", 0);
                                    return;
                                }
                                GameState.player.nameLabel.setPose(appearanceIndex);
                                return;
                            }
                        }
                        if (selection[2] == 0 || selection[2] == 1) {
                            GameState.player.nameLabel.setPart(3, prices[3], 0);
                            GameState.player.hpLabel.setPart(3, prices[3], 0);
                        } else if (selection[2] == 2) {
                            GameState.player.nameLabel.setPart(0, prices[0], 0);
                            GameState.player.hpLabel.setPart(0, prices[0], 0);
                        } else if (selection[2] == 3) {
                            GameState.player.nameLabel.setPart(1, prices[1], 0);
                            GameState.player.hpLabel.setPart(1, prices[1], 0);
                        } else if (selection[2] == 4) {
                            GameState.player.nameLabel.setPart(2, prices[2], 0);
                            GameState.player.hpLabel.setPart(2, prices[2], 0);
                        }
                        return;
                    }
                    if (mode == 4) {
                        // Mode 4 allows indices 0-11 when labels2 holds 12 entries, and 0-8
                        // otherwise.
                        if (labels2.length == 12) {
                            if (selection[1] < 11) selection[1]++;
                        } else if (selection[1] < 8) {
                            selection[1]++;
                        }
                    } else if (mode == 11) {
                        if (focusArea == 2) {
                            moveCursor(1);
                            DisplayUtil.handleSoftKey(5, false);
                        }
                    } else if (mode == 13) {
                        if (focusArea == 0) {
                            selection[focusArea]++;
                            // Area 0 has three tabs, 0 to 2, wrapping at both ends.
                            if (selection[focusArea] == 3) selection[focusArea] = 0;
                        } else if (focusArea == 2) {
                            selection[focusArea]++;
                            // Area 2 holds three groups, 0-16, 17-21 and 22-27, and the cursor
                            // wraps within its group: 16 goes to 0, 21 to 17 and 27 to 22.
                            if (selection[focusArea] == 17) selection[focusArea] = 0;
                            else if (selection[focusArea] == 22) selection[focusArea] = 17;
                            else if (selection[focusArea] == 28) selection[focusArea] = 22;
                            DisplayUtil.handleSoftKey(1, false);
                        }
                    } else if (mode == 5) {
                        if (focusArea != 1) {
                            // Tab 2 jumps straight to 4, and tab 4 wraps to 0.
                            if (focusArea == 0 && selection[0] == 4) {
                                selection[0] = 0;
                            } else if (focusArea == 0 && selection[0] == 2) {
                                selection[0] += 2;
                            } else {
                                moveCursor(1);
                            }
                            DisplayUtil.handleSoftKey(0, false);
                        }
                    } else if (mode == 8 || mode == 18) {
                        if (focusArea == 3) return;
                        // The cursor stops at the last labels entry.
                        if (focusArea != 1 && selection[0] < labels.length - 1) {
                            selection[0]++;
                        }
                        if (mode == 18 && focusArea == 2) {
                            DisplayUtil.handleSoftKey(4, false);
                        }
                    } else if (mode == 15) {
                        // Mode 15 has two tabs, 0 and 1.
                        if (selection[0] <= 0) {
                            selection[0]++;
                            DisplayUtil.handleSoftKey(6, true);
                        }
                    } else if (mode == 24) {
                        // Mode 24 has four tabs, 0 to 3.
                        if (selection[0] < 3) {
                            selection[0]++;
                            DisplayUtil.handleSoftKey(7, true);
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            if (selection[2] == 0) selection[2] = 1;
                            else if (selection[2] == 1) selection[2] = 2;
                            else if (selection[2] == 4) selection[2] = 5;
                            else if (selection[2] == 5) selection[2] = 6;
                            else if (selection[2] == 6) selection[2] = 9;
                            else if (selection[2] == 17) selection[2] = 16;
                            else if (selection[2] == 16) selection[2] = 15;
                            else if (selection[2] == 15) selection[2] = 14;
                            else if (selection[2] == 14) selection[2] = 10;
                            else if (selection[2] == 7) selection[2] = 8;
                            else if (selection[2] == 12) selection[2] = 11;
                            else if (selection[2] == 11) selection[2] = 13;
                            else if (selection[2] == 23) selection[2] = 22;
                            else if (selection[2] == 22) selection[2] = 21;
                            else if (selection[2] == 21) selection[2] = 20;
                            else if (selection[2] == 26) selection[2] = 29;
                            else if (selection[2] == 27) selection[2] = 28;
                            else if (selection[2] == 28) selection[2] = 31;
                            else if (selection[2] == 31) selection[2] = 32;
                            else if (selection[2] == 32) selection[2] = 35;
                            else if (selection[2] == 33) selection[2] = 34;
                            else if (selection[2] == 46) selection[2] = 45;
                            else if (selection[2] == 45) selection[2] = 44;
                            else if (selection[2] == 44) selection[2] = 37;
                            else if (selection[2] == 37) selection[2] = 38;
                            else if (selection[2] == 38) selection[2] = 39;
                            else if (selection[2] == 42) selection[2] = 41;
                            else if (selection[2] == 20) selection[2] = 30;
                        }
                    } else if (mode == 21) {
                        // Mode 21 settings: change the option under the cursor
                        if (selection[2] == 0) {
                            // For this option and the other on/off options here, 0 turns the
                            // feature on.
                            costs[0] = costs[0] == 0 ? 1 : 0;
                            if (costs[0] == 0) GameState.showEffects = true;
                            else GameState.showEffects = false;
                        } else if (selection[2] == 1) {
                            // Three settings: 0, 1 and 2 give a scrollStep of 2, 4 and 6.
                            if (costs[1] == 2) costs[1] = 0;
                            else costs[1]++;
                            if (costs[1] == 0)
                                GameState.scrollStep = 2;
                            else if (costs[1] == 1)
                                GameState.scrollStep = 4;
                            else
                                GameState.scrollStep = 6;
                        } else if (selection[2] == 2) {
                            // Level 0 switches sound off. Levels 1 to 5 switch it on at that
                            // level.
                            if (costs[2] == 5) costs[2] = 0;
                            else costs[2]++;
                            if (costs[2] == 0) {
                                // Sound off: release the players
                                GameState.soundOn = false;
                                // Each non-null player gets its own MusicPlayer.release() call
                                // before its field is cleared.
                                if (GameLoop.popupFifth != null) { MusicPlayer.release(); GameLoop.popupFifth = null; }
                                if (GameLoop.popupSixth != null) { MusicPlayer.release(); GameLoop.popupSixth = null; }
                                if (GameLoop.popupSeventh != null) { MusicPlayer.release(); GameLoop.popupSeventh = null; }
                                if (GameLoop.popupNinth != null) { MusicPlayer.release(); GameLoop.popupNinth = null; }
                                if (GameLoop.popupEighth != null) { MusicPlayer.release(); GameLoop.popupEighth = null; }
                                if (GameLoop.popupFourth != null) { MusicPlayer.release(); GameLoop.popupFourth = null; }
                                if (GameLoop.popupSecond != null) { MusicPlayer.release(); GameLoop.popupSecond = null; }
                                if (GameLoop.popupThird != null) { MusicPlayer.release(); GameLoop.popupThird = null; }
                                if (GameLoop.popupMain != null) { MusicPlayer.release(); GameLoop.popupMain = null; }
                            } else {
                                GameState.soundOn = true;
                                GameState.soundLevel = (byte) costs[2];
                            }
                        } else if (selection[2] == 3) {
                            // The request always carries "0". The new value is kept only in
                            // costs[3].
                            costs[3] = costs[3] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchTeam", "0", null, null, null, true);
                        } else if (selection[2] == 4) {
                            costs[4] = costs[4] == 0 ? 1 : 0;
                            if (costs[4] == 0) GameState.frameMode = 1;
                            else GameState.frameMode = 0;
                        } else if (selection[2] == 5) {
                            // The level, 0 to 2, goes out with a request on every change.
                            if (costs[5] == 2) costs[5] = 0;
                            else costs[5]++;
                            GameState.prepareRequest();
                            GameState.sendRequest("ai", String.valueOf(costs[5]), null, null, null, true);
                        } else if (selection[2] == 6) {
                            costs[6] = costs[6] == 0 ? 1 : 0;
                            if (costs[6] == 0) GameState.hintMode = 1;
                            else GameState.hintMode = 0;
                        } else if (selection[2] == 7) {
                            if (costs[7] == 3) costs[7] = 0;
                            else costs[7]++;
                            GameState.chatLevel = (byte) costs[7];
                        } else if (selection[2] == 8) {
                            if (costs[8] == 2) costs[8] = 0;
                            else costs[8]++;
                            GameState.speedLevel = (byte) costs[8];
                        } else if (selection[2] == 9) {
                            // Stored only; nothing else changes here.
                            costs[9]++;
                            if (costs[9] > 2) costs[9] = 0;
                        } else if (selection[2] == 10) {
                            costs[10] = costs[10] == 0 ? 1 : 0;
                            if (costs[10] == 0) GameState.showPlayers = true;
                            else GameState.showPlayers = false;
                        } else if (selection[2] == 11) {
                            costs[11] = costs[11] == 0 ? 1 : 0;
                            if (costs[11] == 0) GameState.showNames = true;
                            else GameState.showNames = false;
                        } else if (selection[2] == 12) {
                            // As with the team switch, the request carries "0", and the new value
                            // is kept only in costs[12].
                            costs[12] = costs[12] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchFriends", "0", null, null, null, true);
                        } else if (selection[2] == 13) {
                            costs[13]--;
                            if (costs[13] < 0) costs[13] = 3;
                            // Styles cycle 0 to 3.
                            Session.setStyle(costs[13]);
                        } else if (selection[2] == 14) {
                            costs[14] = costs[14] == 0 ? 1 : 0;
                            if (costs[14] == 0) GameState.autoAttack = true;
                            else GameState.autoAttack = false;
                        }
                    } else if (mode == 16) {
                        // Steps 0 to 4 to 5 and stops at 5.
                        if (selection[1] == 0) {
                            selection[1] = 4;
                        } else if(selection[1] == 4) {
                            selection[1] = 5;
                        }
                    } else {
                        moveCursor(1);
                        if (mode == 7) DisplayUtil.handleSoftKey(3, false);
                    }
                    break;
                case 3:
                    if (mode == 6) {
                        if (focusArea == 0) {
                            if (selection[0] < 7) selection[0]++;
                        } else if (focusArea == 2 && selection[2] < 5) {
                            moveCursor(2);
                            DisplayUtil.handleSoftKey(2, false);
                        } else if (focusArea == 2 && selection[2] == 5) {
                            moveCursor(4);
                            DisplayUtil.handleSoftKey(2, false);
                        } else if (focusArea == 2 && selection[2] > 5) {
                            focusArea = 0;
                            selection[1] = 0;
                        } else if (focusArea == 1) {
                            moveCursor(1);
                        }
                    } else if (mode == 22 || mode == 23) {
                        selection[2]++;
                        if (selection[2] == 7) selection[2] = 0;
                    } else if (mode == 4) {
                        if (labels2.length == 12) {
                            // Moves one row on in the 3-column grid: to index 11 at most with 12
                            // entries, and to 8 otherwise.
                            if (selection[1] < 9) selection[1] += 3;
                        } else if (selection[1] < 6) {
                            selection[1] += 3;
                        }
                    } else if (mode == 8 && focusArea == 3) {
                        return;
                    } else if (mode == 7) {
                        if (focusArea == 0
                                && (selection[0] >= 8 || labels == null || labels != null && selection[0] + 8 >= labels.length)) {
                            focusArea = 2;
                            DisplayUtil.handleSoftKey(3, true);
                        } else if (focusArea != 1) {
                            moveCursor(8);
                            DisplayUtil.handleSoftKey(3, false);
                        } else {
                            moveCursor(1);
                        }
                    } else if (mode == 10) {
                        if (focusArea == 1) moveCursor(1);
                    } else if (mode == 11 && focusArea == 2) {
                        moveCursor(8);
                        DisplayUtil.handleSoftKey(5, false);
                    } else if (mode == 13) {
                        if (focusArea == 1) {
                            moveCursor(1);
                        } else if (focusArea == 2) {
                            if (selection[0] == 0) {
                                // In the first group, 12 or higher wraps to 0, and 0 and 1 step to
                                // the next cell.
                                if (selection[2] >= 12) {
                                    selection[2] = 0;
                                }
                                else if (selection[2] == 0) {
                                    selection[2] = 1;
                                } else if (selection[2] == 1) {
                                    selection[2] = 2;
                                }
                                 else {
                                    moveCursor(5);
                                }
                            }
                        }
                        else if (focusArea == 0) {
                            focusArea = 2;
                            // Entering area 2 puts the cursor at the start of the tab's group: 0,
                            // 17 or 22.
                            if (selection[0] == 0) {
                                selection[2] = 0;
                            }
                            else if (selection[0] == 1) {
                                selection[2] = 17;
                            }
                            else if (selection[0] == 2) {
                                selection[2] = 22;
                            }
                        }
                        DisplayUtil.handleSoftKey(1, false);
                    } else if (mode == 5) {
                        if (focusArea == 0) {
                            focusArea = 2;
                        } else if (focusArea == 1) {
                            moveCursor(1);
                        } else if (selection[2] < 24) {
                            moveCursor(8);
                            DisplayUtil.handleSoftKey(0, false);
                        }
                    } else if (mode == 15) {
                        if (focusArea != 0) {
                            moveCursor(1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.handleSoftKey(6, false);
                        }
                    } else if (mode == 24) {
                        if (focusArea == 0) {
                            focusArea = 2;
                        }
                        if (focusArea != 0) {
                            moveCursor(1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.handleSoftKey(6, false);
                        }
                    } else if (mode == 16) {
                        if (selection[1] == 0) {
                            selection[1] = 4;
                        } else if(selection[1] == 4) {
                            selection[1] = 5;
                        }
                    } else if (mode == 2 && compact && descriptions != null) {
                        // Wrap from the last entry to the first one
                        if (selection[2] == descriptions.length - 2) {
                            // With 10 descriptions, entry 8 wraps to 0 and the window returns to
                            // the top.
                            selection[2] = 0;
                            scrollOffsets[2] = 0;
                        } else {
                            selection[2]++;
                            // Scroll only when the cursor leaves the visible rows
                            if (selection[2] > 3 && selection[2] - scrollOffsets[2] == 4) {
                                // With offset 0, reaching cursor 4 moves the window to start at 1,
                                // so four rows show at a time.
                                scrollOffsets[2]++;
                            }
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            if (selection[2] == 48) selection[2] = 47;
                            else if (selection[2] == 47) selection[2] = 46;
                            else if (selection[2] == 25) selection[2] = 24;
                            else if (selection[2] == 24) selection[2] = 23;
                            else if (selection[2] == 43) selection[2] = 42;
                            else if (selection[2] == 42) selection[2] = 44;
                            else if (selection[2] == 41) selection[2] = 37;
                            else if (selection[2] == 37) selection[2] = 36;
                            else if (selection[2] == 36) selection[2] = 27;
                            else if (selection[2] == 27) selection[2] = 26;
                            else if (selection[2] == 26) selection[2] = 20;
                            else if (selection[2] == 20) selection[2] = 19;
                            else if (selection[2] == 19) selection[2] = 17;
                            else if (selection[2] == 17) selection[2] = 18;
                            else if (selection[2] == 28) selection[2] = 29;
                            else if (selection[2] == 29) selection[2] = 30;
                            else if (selection[2] == 40) selection[2] = 39;
                            else if (selection[2] == 33) selection[2] = 32;
                            else if (selection[2] == 12) selection[2] = 14;
                            else if (selection[2] == 34) selection[2] = 35;
                            else if (selection[2] == 11) selection[2] = 10;
                            else if (selection[2] == 10) selection[2] = 4;
                            else if (selection[2] == 4) selection[2] = 3;
                            else if (selection[2] == 3) selection[2] = 2;
                            else if (selection[2] == 7) selection[2] = 6;
                            else if (selection[2] == 8) selection[2] = 9;
                        }
                    } else if (mode == 21) {
                        // Mode 21 settings: index navigation with wrap
                        if (selection[2] == 14) {
                            selection[2] = 0;
                        }
                        else {
                            selection[2] = selection[2] + 1;
                        }
                        // Same page rule as the other direction.
                        scrollOffsets[2] = (selection[2] / visibleCount) * visibleCount;
                    } else {
                        moveCursor(1);
                        if ((mode == 9 || mode == 12)) GameLoop.refreshMenuItems();
                    }
                    break;
                case 4:
                    if (mode == 2 || mode == 9 || mode == 12 || mode == 17) return;
                    if (mode == 22 || mode == 23) {
                        if (selection[2] == 0) {
                            if (GameLoop.gender.endsWith("\u5973\u6027")) {
                                GameLoop.gender = "\u7537\u6027";
                                prices[3] = 99;
                            } else {
                                GameLoop.gender = "\u5973\u6027";
                                prices[3] = 98;
                            }
                        } else if (selection[2] == 1) {
                            prices[3] -= 2;
                            if (prices[3] == 0) {
                                prices[3] = 98;
                            } else if (prices[3] == -1) {
                                prices[3] = 99;
                            } else if (prices[3] == 97) {
                                prices[3] = 63;
                            } else if (prices[3] == 96) {
                                prices[3] = 64;
                            }
                        } else if (selection[2] == 2) {
                            prices[0]--;
                            if (prices[0] < 391) {
                                prices[0] = 499;
                            } else if (prices[0] == 498) {
                                prices[0] = 422;
                            }
                        } else if (selection[2] == 3) {
                            prices[1]--;
                            if (prices[1] < 901) {
                                prices[1] = 999;
                            } else if (prices[1] == 998) {
                                prices[1] = 932;
                            }
                        } else if (selection[2] == 4) {
                            prices[2]--;
                            if (prices[2] == 1500) {
                                prices[2] = 1766;
                            } else if (prices[2] == 1750) {
                                prices[2] = 1716;
                            } else if (prices[2] == 1700) {
                                prices[2] = 1632;
                            } else if (prices[2] == 1598) {
                                prices[2] = 1532;
                            } else if (prices[2] == 1602) {
                                prices[2] = 1601;
                            } else if (prices[2] == 1600) {
                                prices[2] = 1599;
                            }
                        } else {
                            if (selection[2] == 5) {
                                if (++appearanceIndex == 8) {
                                    appearanceIndex = 0;
                                }
                                GameState.player.nameLabel.setPose(appearanceIndex);
                                return;
                            }
                            if (selection[2] == 6) {
                                if (++animFrame == 32) {
                                    animFrame = 0;
                                } else if (animFrame == 14) {
                                    animFrame = 15;
                                } else if (animFrame == 30) {
                                    animFrame = 31;
                                }
                                if (animFrame != 0) {
                                    if (animFrame < 10) {
                                        GameState.player.nameLabel.setPose(5);
                                    } else if (animFrame < 20) {
                                        GameState.player.nameLabel.setPose(6);
                                    } else {
                                        GameState.player.nameLabel.setPose(7);
                                    }
                                    GameState.player.skillEffect = new AnimatedSprite("sk" + animFrame, 0);
                                    return;
                                }
                                GameState.player.nameLabel.setPose(appearanceIndex);
                                return;
                            }
                        }
                        if (selection[2] == 0 || selection[2] == 1) {
                            GameState.player.nameLabel.setPart(3, prices[3], 0);
                            GameState.player.hpLabel.setPart(3, prices[3], 0);
                        } else if (selection[2] == 2) {
                            GameState.player.nameLabel.setPart(0, prices[0], 0);
                            GameState.player.hpLabel.setPart(0, prices[0], 0);
                        } else if (selection[2] == 3) {
                            GameState.player.nameLabel.setPart(1, prices[1], 0);
                            GameState.player.hpLabel.setPart(1, prices[1], 0);
                        } else if (selection[2] == 4) {
                            GameState.player.nameLabel.setPart(2, prices[2], 0);
                            GameState.player.hpLabel.setPart(2, prices[2], 0);
                        }
                        return;
                    }
                    if (mode == 16) {
                        if (selection[1] == 5) {
                            selection[1] = 4;
                        } else if (selection[1] == 4) {
                            selection[1] = 0;
                        }
                    } else if (mode == 3) {
                        // Mode 3 cycles selection[2] downward through 9..0, with 0 wrapping to 9.
                        if (selection[2] == 0) {
                            selection[2] = 9;
                            return;
                        }
                        selection[2]--;
                        return;
                    } else if (mode == 5) {
                        if (focusArea != 1) {
                            if (focusArea == 0 && selection[0] == 4) {
                                // Mirrors the other direction: 4 goes back to 2, and 0 wraps to 4.
                                selection[0] -= 2;
                            } else if (focusArea == 0 && selection[0] == 0) {
                                selection[0] = 4;
                            } else {
                                moveCursor(-1);
                            }
                            DisplayUtil.handleSoftKey(0, false);
                        }
                    } else if (mode == 6) {
                        if (focusArea == 0) {
                            // Take a point back, but not below the base value
                            if (selection[0] == 0) {
                                // Each stat has its own floor in GameState, and the pool grows by
                                // exactly what the stat loses.
                                if (iconIds[selection[0]] > GameState.minFirstStat) {
                                    iconIds[selection[0]]--;
                                    iconIds[3]++;
                                }
                            } else if (selection[0] == 1) {
                                if (iconIds[selection[0]] > GameState.minSecondStat) {
                                    iconIds[selection[0]]--;
                                    iconIds[3]++;
                                }
                            } else if (selection[0] == 2) {
                                if (iconIds[selection[0]] > GameState.minThirdStat) {
                                    iconIds[selection[0]]--;
                                    iconIds[3]++;
                                }
                            } else if (selection[0] == 3) {
                                // Entry 3 only moves the cursor back to stat 2.
                                selection[0]--;
                            }
                        } else if (focusArea == 2) {
                            moveCursor(-1);
                            DisplayUtil.handleSoftKey(2, false);
                        }
                        if (selection[0] == 4) {
                            prices[3] -= 2;
                            if (prices[3] == 0) {
                                prices[3] = 98;
                            } else if (prices[3] == -1) {
                                prices[3] = 99;
                            } else if (prices[3] == 97) {
                                prices[3] = 63;
                            } else if (prices[3] == 96) {
                                prices[3] = 64;
                            }
                        } else if (selection[0] == 5) {
                            prices[0]--;
                            if (prices[0] < 391) {
                                prices[0] = 499;
                            } else if (prices[0] == 498) {
                                prices[0] = 422;
                            }
                        } else if (selection[0] == 6) {
                            prices[1]--;
                            if (prices[1] < 901) {
                                prices[1] = 999;
                            } else if (prices[1] == 998) {
                                prices[1] = 932;
                            }
                        } else if (selection[0] == 7) {
                            prices[2]--;
                            if (prices[2] == 1500) {
                                prices[2] = 1766;
                            } else if (prices[2] == 1750) {
                                prices[2] = 1716;
                            } else if (prices[2] == 1700) {
                                prices[2] = 1632;
                            } else if (prices[2] == 1598) {
                                prices[2] = 1532;
                            } else if (prices[2] == 1602) {
                                prices[2] = 1601;
                            } else if (prices[2] == 1600) {
                                prices[2] = 1599;
                            }
                        }
                        if (selection[0] == 0 || selection[0] == 4) {
                            GameState.player.nameLabel.setPart(3, prices[3], 0);
                            GameState.player.hpLabel.setPart(3, prices[3], 0);
                        } else if (selection[0] == 5) {
                            GameState.player.nameLabel.setPart(0, prices[0], 0);
                            GameState.player.hpLabel.setPart(0, prices[0], 0);
                        } else if (selection[0] == 6) {
                            GameState.player.nameLabel.setPart(1, prices[1], 0);
                            GameState.player.hpLabel.setPart(1, prices[1], 0);
                        } else if (selection[0] == 7) {
                            GameState.player.nameLabel.setPart(2, prices[2], 0);
                            GameState.player.hpLabel.setPart(2, prices[2], 0);
                        }
                        return;
                    } else if (mode == 11) {
                        if (focusArea == 2) {
                            moveCursor(-1);
                            DisplayUtil.handleSoftKey(5, false);
                        }
                    } else if (mode == 13) {
                        if (focusArea == 0) {
                            selection[focusArea]--;
                            if (selection[focusArea] == -1) selection[focusArea] = 2;
                        } else if (focusArea == 2) {
                            selection[focusArea]--;
                            // Same groups as the other direction: 0 wraps to 16, 17 to 21 and 22
                            // to 27.
                            if (selection[focusArea] == -1) selection[focusArea] = 16;
                            else if (selection[focusArea] == 16) selection[focusArea] = 21;
                            else if (selection[focusArea] == 21) selection[focusArea] = 27;
                            DisplayUtil.handleSoftKey(1, false);
                        }
                    } else if (mode == 15) {
                        if (selection[0] > 0) {
                            selection[0]--;
                            DisplayUtil.handleSoftKey(6, true);
                        }
                    } else if (mode == 24) {
                        if (selection[0] > 0) {
                            selection[0]--;
                            DisplayUtil.handleSoftKey(7, true);
                        }
                    } else if (mode == 8 || mode == 18) {
                        if (focusArea == 3) return;
                        if (focusArea != 1 && selection[0] > 0) {
                            selection[0]--;
                        }
                        if (mode == 18 && focusArea == 2) {
                            DisplayUtil.handleSoftKey(4, false);
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            if (selection[2] == 2) selection[2] = 1;
                            else if (selection[2] == 1) selection[2] = 0;
                            else if (selection[2] == 9) selection[2] = 6;
                            else if (selection[2] == 6) selection[2] = 5;
                            else if (selection[2] == 5) selection[2] = 4;
                            else if (selection[2] == 8) selection[2] = 7;
                            else if (selection[2] == 10) selection[2] = 14;
                            else if (selection[2] == 14) selection[2] = 15;
                            else if (selection[2] == 15) selection[2] = 16;
                            else if (selection[2] == 16) selection[2] = 17;
                            else if (selection[2] == 13) selection[2] = 11;
                            else if (selection[2] == 11) selection[2] = 12;
                            else if (selection[2] == 30) selection[2] = 20;
                            else if (selection[2] == 20) selection[2] = 21;
                            else if (selection[2] == 21) selection[2] = 22;
                            else if (selection[2] == 22) selection[2] = 23;
                            else if (selection[2] == 29) selection[2] = 26;
                            else if (selection[2] == 35) selection[2] = 32;
                            else if (selection[2] == 32) selection[2] = 31;
                            else if (selection[2] == 31) selection[2] = 28;
                            else if (selection[2] == 28) selection[2] = 27;
                            else if (selection[2] == 34) selection[2] = 33;
                            else if (selection[2] == 39) selection[2] = 38;
                            else if (selection[2] == 38) selection[2] = 37;
                            else if (selection[2] == 37) selection[2] = 44;
                            else if (selection[2] == 44) selection[2] = 45;
                            else if (selection[2] == 45) selection[2] = 46;
                            else if (selection[2] == 41) selection[2] = 42;
                        }
                    } else if (mode == 4) {
                        if (selection[1] > 0) selection[1]--;
                    } else if (mode == 21) {
                        // Mode 21 settings: change the option under the cursor
                        if (selection[2] == 0) {
                            costs[0] = costs[0] == 0 ? 1 : 0;
                            if (costs[0] == 0) GameState.showEffects = true;
                            else GameState.showEffects = false;
                        } else if (selection[2] == 1) {
                            // Same cycles as the other key, run in reverse.
                            if (costs[1] == 0) costs[1] = 2;
                            else costs[1]--;
                            if (costs[1] == 0)
                                GameState.scrollStep = 2;
                            else if (costs[1] == 1)
                                GameState.scrollStep = 4;
                            else
                                GameState.scrollStep = 6;
                        } else if (selection[2] == 2) {
                            if (costs[2] == 0) costs[2] = 5;
                            else costs[2]--;
                            if (costs[2] == 0) {
                                // Sound off: release the players
                                GameState.soundOn = false;
                                if (GameLoop.popupFifth != null) { MusicPlayer.release(); GameLoop.popupFifth = null; }
                                if (GameLoop.popupSixth != null) { MusicPlayer.release(); GameLoop.popupSixth = null; }
                                if (GameLoop.popupSeventh != null) { MusicPlayer.release(); GameLoop.popupSeventh = null; }
                                if (GameLoop.popupNinth != null) { MusicPlayer.release(); GameLoop.popupNinth = null; }
                                if (GameLoop.popupEighth != null) { MusicPlayer.release(); GameLoop.popupEighth = null; }
                                if (GameLoop.popupFourth != null) { MusicPlayer.release(); GameLoop.popupFourth = null; }
                                if (GameLoop.popupSecond != null) { MusicPlayer.release(); GameLoop.popupSecond = null; }
                                if (GameLoop.popupThird != null) { MusicPlayer.release(); GameLoop.popupThird = null; }
                                if (GameLoop.popupMain != null) { MusicPlayer.release(); GameLoop.popupMain = null; }
                            } else {
                                GameState.soundOn = true;
                                GameState.soundLevel = (byte) costs[2];
                            }
                        } else if (selection[2] == 3) {
                            costs[3] = costs[3] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchTeam", "0", null, null, null, true);
                        } else if (selection[2] == 4) {
                            costs[4] = costs[4] == 0 ? 1 : 0;
                            if (costs[4] == 0) GameState.frameMode = 1;
                            else GameState.frameMode = 0;
                        } else if (selection[2] == 5) {
                            if (costs[5] == 0) costs[5] = 2;
                            else costs[5]--;
                            GameState.prepareRequest();
                            GameState.sendRequest("ai", String.valueOf(costs[5]), null, null, null, true);
                        } else if (selection[2] == 6) {
                            costs[6] = costs[6] == 0 ? 1 : 0;
                            if (costs[6] == 0) GameState.hintMode = 1;
                            else GameState.hintMode = 0;
                        } else if (selection[2] == 7) {
                            if (costs[7] == 0) costs[7] = 3;
                            else costs[7]--;
                            GameState.chatLevel = (byte) costs[7];
                        } else if (selection[2] == 8) {
                            if (costs[8] == 0) costs[8] = 2;
                            else costs[8]--;
                            GameState.speedLevel = (byte) costs[8];
                        } else if (selection[2] == 9) {
                            costs[9]--;
                            if (costs[9] < 0) costs[9] = 2;
                        } else if (selection[2] == 10) {
                            costs[10] = costs[10] == 0 ? 1 : 0;
                            if (costs[10] == 0) GameState.showPlayers = true;
                            else GameState.showPlayers = false;
                        } else if (selection[2] == 11) {
                            costs[11] = costs[11] == 0 ? 1 : 0;
                            if (costs[11] == 0) GameState.showNames = true;
                            else GameState.showNames = false;
                        } else if (selection[2] == 12) {
                            costs[12] = costs[12] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchFriends", "0", null, null, null, true);
                        } else if (selection[2] == 13) {
                            costs[13]++;
                            if (costs[13] > 3) costs[13] = 0;
                            Session.setStyle(costs[13]);
                        } else if (selection[2] == 14) {
                            costs[14] = costs[14] == 0 ? 1 : 0;
                            if (costs[14] == 0) GameState.autoAttack = true;
                            else GameState.autoAttack = false;
                        }
                    } else {
                        moveCursor(-1);
                        if (mode == 7) DisplayUtil.handleSoftKey(3, false);
                    }
                    break;
                default:
                    break;
            }
            // Digit keys: 1..9 pick rows 0..8, 0 picks row 10
            if (focusArea == 1 && labels2 != null) {
                int key = GameLoop.getPressedKey();
                // Key 10 maps to row 9. Keys above 10 pass through unchanged and must still fit
                // the list.
                if (key == 0) { key = 10; } else if (key <= 10) { key--; }
                // A row is picked only when labels2 has an entry at that index and, outside modes
                // 16 and 17, the index is below scrollOffsets[1] + visibleCount. In mode 0 any
                // existing row is accepted. A negative key stays negative after the remap and
                // never matches.
                if (mode != 16 && mode != 17 && key >= 0 && labels2.length > key && (scrollOffsets[1] + visibleCount > key || (mode == 0 && labels2.length > key))) {
                    selection[1] = key;
                    confirmed = true;
                }
            }
            else if (mode == 2 && descriptions != null) {
                int key = GameLoop.getPressedKey();
                if (key == 0) { key = 10; } else if (key <= 10) { key--; }
                // Only a row inside the window and below 12 is picked. For example, with offset 4
                // and visibleCount 4, only keys for rows 4 to 7 act.
                if(key >= 0 && key <= 11 && descriptions.length > key && key >= scrollOffsets[2] && (scrollOffsets[2] + visibleCount) > key) {
                    selection[2] = key;
                    confirmed = true;
                }
            }
            // Mode 25: bind the selected entry to a quickbar key
            else if (mode == 25) {
                // Mode 25 is reached only when the area 1 list and the mode 2 list checks above
                // did not apply.
                int key = GameLoop.getPressedKey();
                // Key 10 switches the quickbar page
                if (key == 10) {
                    // The page changes before the slot code runs, so this same press is then
                    // handled on the new page. No page accepts key 10, so the press only switches
                    // the page.
                    GameState.quickbarPage++;
                    if (GameState.quickbarPage == 3) GameState.quickbarPage = 0;
                }
                // Entry 2 of the list clears a binding instead of setting one.
                if (selection[2] == 2) {
                    // Clear the binding of the pressed key
                    if (GameState.quickbarPage == 0) {
                        if (key == 1 || key == 3 || key == 7 || key == 9) {
                            int slot;
                            // Page 0 binds only keys 1, 3, 7 and 9, to slots 0 to 3 in that order.
                            if (key == 1) slot = 0;
                            else if (key == 3) slot = 1;
                            else if (key == 7) slot = 2;
                            else slot = 3;
                            // A cleared slot has elements 0 to 2 set to 0, but element 3 is still
                            // set to 1, the same as in a bound slot.
                            GameState.quickbarSlots[slot][0] = 0;
                            GameState.quickbarSlots[slot][1] = 0;
                            GameState.quickbarSlots[slot][2] = 0;
                            GameState.quickbarSlots[slot][3] = 1;
                        } else if (key == 2 || key == 4 || key == 6 || key == 8) {
                            // Keys 2, 4, 6 and 8 are never bound on page 0. A tip is shown, and
                            // only when tips are on.
                            if (GameState.showTips) GameState.showTip("@1快捷栏第一页@72,4,6,8@1键为固定移动键");
                        } else if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        }
                    } else if (GameState.quickbarPage == 1) {
                        if (key == 5) {
                            // Key 5 is never bound on any page.
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 8) {
                            // Page 1 maps keys 1-4 to slots 4-7 and keys 6-8 to slots 8-10, e.g.
                            // key 1 gives 4, key 4 gives 7, key 6 gives 8 and key 8 gives 10. Key
                            // 5 is caught above, so slot 7 is reached only from key 4.
                            int dg = key <= 4 ? key + 3 : key + 2;
                            GameState.quickbarSlots[dg][0] = 0;
                            GameState.quickbarSlots[dg][1] = 0;
                            GameState.quickbarSlots[dg][2] = 0;
                            GameState.quickbarSlots[dg][3] = 1;
                        } else if (key == 9) {
                            // Key 9 can't be bound on page 1.
                            if (GameState.showTips) GameState.showTip("@79@1键为固定坐骑开关键");
                        }
                    } else if (GameState.quickbarPage == 2) {
                        if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 9) {
                            // Page 2 maps keys 1-4 to slots 11-14 and keys 6-9 to slots 15-18,
                            // e.g. key 6 gives 15 and key 9 gives 18. The three pages together use
                            // slots 0 to 18 with no overlap.
                            int dg = key <= 4 ? key + 10 : key + 9;
                            GameState.quickbarSlots[dg][0] = 0;
                            GameState.quickbarSlots[dg][1] = 0;
                            GameState.quickbarSlots[dg][2] = 0;
                            GameState.quickbarSlots[dg][3] = 1;
                        }
                    }
                } else {
                    // Bind the selected entry to the pressed key
                    if (GameState.quickbarPage == 0) {
                        if (key == 1 || key == 3 || key == 7 || key == 9) {
                            int slot;
                            if (key == 1) slot = 0;
                            else if (key == 3) slot = 1;
                            else if (key == 7) slot = 2;
                            else slot = 3;
                            // The slot keeps the id parsed from answers, the list index and type
                            // 2. A non-numeric answer throws before anything is written, so the
                            // slot is left unchanged.
                            GameState.quickbarSlots[slot][0] = Integer.parseInt(answers[selection[2]]);
                            GameState.quickbarSlots[slot][1] = selection[2];
                            GameState.quickbarSlots[slot][2] = 2;
                            GameState.quickbarSlots[slot][3] = 1;
                        } else if (key == 2 || key == 4 || key == 6 || key == 8) {
                            if (GameState.showTips) GameState.showTip("@1快捷栏第一页@72,4,6,8@1键为固定移动键");
                        } else if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        }
                    } else if (GameState.quickbarPage == 1) {
                        if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 8) {
                            int dg = key <= 4 ? key + 3 : key + 2;
                            GameState.quickbarSlots[dg][0] = Integer.parseInt(answers[selection[2]]);
                            GameState.quickbarSlots[dg][1] = selection[2];
                            GameState.quickbarSlots[dg][2] = 2;
                            GameState.quickbarSlots[dg][3] = 1;
                        } else if (key == 9) {
                            if (GameState.showTips) GameState.showTip("@79@1键为固定坐骑开关键");
                        }
                    } else if (GameState.quickbarPage == 2) {
                        if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 9) {
                            int dg = key <= 4 ? key + 10 : key + 9;
                            GameState.quickbarSlots[dg][0] = Integer.parseInt(answers[selection[2]]);
                            GameState.quickbarSlots[dg][1] = selection[2];
                            GameState.quickbarSlots[dg][2] = 2;
                            GameState.quickbarSlots[dg][3] = 1;
                        }
                    }
                }
            } else {
                // Keys 4, 5 and 6 reach here only when none of the digit branches above applied.
                int key = GameLoop.getPressedKey();
                if (key == 5) {
                    // Page down through the list, wrapping to the top
                    if (mode == 5) {
                        // Pages by 7 rows and wraps to 0 once past itemCount, e.g. offsets 0, 7,
                        // 14, then 0 with 20 items.
                        scrollOffsets[focusArea] = (scrollOffsets[focusArea] + 7);
                        if (scrollOffsets[focusArea] >= itemCount) scrollOffsets[focusArea] = 0;
                    } else if (mode == 8 && focusArea == 3) {
                        scrollOffsets[focusArea] = (scrollOffsets[focusArea] + 7);
                        // Same paging, bounded by codes.length.
                        if (scrollOffsets[focusArea] >= codes.length) scrollOffsets[focusArea] = 0;
                    }
                } else if (key == 4) {
                    // Switch to the neighbouring menu page
                    if (mode == 14) {
                        // Keys 4 and 6 open the menu pages on either side of the current one, e.g.
                        // mode 6 goes to 0 on key 4 and to 2 on key 6. Modes 5 and 13 switch only
                        // on quickbar page 0.
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(10);
                    } else if (mode == 6) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(0);
                    } else if (mode == 5 && GameState.quickbarPage == 0) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(1);
                    } else if (mode == 13 && GameState.quickbarPage == 0) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(2);
                    } else if (mode == 20 && focusArea == 2) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(3);
                    } else if(mode == 21) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(4);
                    } else if(mode == 15) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(5);
                    } else if(mode == 18) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(6);
                    } else if(mode == 8) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(8);
                    }
                } else if (key == 6) {
                    // Switch to the neighbouring menu page
                    if (mode == 14) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(1);
                    } else if (mode == 6) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(2);
                    } else if (mode == 5 && GameState.quickbarPage == 0) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(3);
                    } else if (mode == 13 && GameState.quickbarPage == 0) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(4);
                    } else if (mode == 20 && focusArea == 2) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(5);
                    } else if(mode == 21) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(6);
                    } else if(mode == 15) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(8);
                    } else if(mode == 18) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(10);
                    } else if(mode == 8) {
                        GameState.menuState = 1;
                        DisplayUtil.handleMenuSelect(0);
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure in the handler ends here: a null list, an index past an array end, a
            // non-numeric string or a visibleCount of 0. Changes made before the throw stay in
            // place, and the rest of the press is dropped.
            DialogController.logError("mhEx", ex);
            ex.printStackTrace();
        }
    }

}
