package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Menu screens drawn on the canvas: task and achievement lists, item details,
 * the map, the world list, look selection and a score list.
 */
public final class MenuRenderer {

    private static int originX;
    private static int topY;
    private static int boxWidth;
    private static int boxHeight;
    private static int panelX;
    private static int panelY;
    private static int rowHeight;
    static boolean active;
    /**
     * This is the horizontal scroll offset of the value row in the detail panel. Being static, it
     * is shared by all instances.
     */
    private static int itemIndex;

    public static int count;

    protected static int[] iconIds;
    protected static boolean compact;
    protected static Bitmap background;
    protected static boolean hasBanner;
    protected static String title;
    protected static int mode;
    private static int actionIndex;

    public static short[] prices = {0x01F3, 0x03E7, 0x063F, 0x0063};
    static int[] costs;

    private static Bitmap chengTop;
    private static Bitmap chengBottom;
    private static Bitmap bitmap;

    private String[] labels;
    private String[] items;
    private String[] labels2;
    private String[] descriptions;
    private String[] answers;
    private int visibleCount;
    private int itemCount;

    protected int focusArea;
    private int[][] grid2;
    private String[][] itemVariants;

    /**
     * Index 2 of selection and of scrollOffsets is the one every screen here reads and writes;
     * both arrays hold four areas.
     */
    protected int[] selection = new int[4];
    private int[] scrollOffsets = new int[4];

    private void drawMainMenu(Canvas canvas) {
        Gfx.setColor(0x0);
        Gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        // Mode 0xF shows the task header with side tabs; any other mode shows only the centred
        // title.
        if (mode == 0xF) { // header with left/right tab buttons
            MenuRenderer.drawFrame(-0xA, 0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5, canvas);
            MenuRenderer.drawFrame((UiUtil.charWidth << 1) + 15, 0,
                    Screen.screenWidth - (((UiUtil.charWidth << 1) + 15) << 1), UiUtil.fontHeight + 0x5, canvas);
            MenuRenderer.drawFrame(Screen.screenWidth - ((UiUtil.charWidth << 1) + 15), 0,
                    (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5, canvas);
            Gfx.setColor(0xFFFF00);
            Gfx.drawString("4设置", 0x4, 0x2, 0x0);
            Gfx.drawString("我的任务", Screen.screenWidth >> 1, 0x2, 0x10 | 0x1);
            Gfx.drawString("6关系", Screen.screenWidth - ((UiUtil.charWidth << 1) + 11), 0x2,
                    0x0);
            if (Screen.touchX > 0) {
                if (UiUtil.hitTest(Screen.touchX, Screen.touchY, -0xA, 0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    // 0x34 and 0x36 are the character codes of '4' and '6', matching the tab
                    // labels. Setting touchX to -1 uses up the touch so that no later hit test in
                    // this frame reacts to it.
                    Screen.pendingAction = 0x34; Screen.touchX = -1;
                } else if (UiUtil.hitTest(Screen.touchX, Screen.touchY, Screen.screenWidth - ((UiUtil.charWidth << 1) + 15),
                        0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    Screen.pendingAction = 0x36; Screen.touchX = -1;
                }
            }
        } else { // header: just 我的成就
            MenuRenderer.drawFrame((UiUtil.charWidth << 1) + 15, 0,
                    Screen.screenWidth - (((UiUtil.charWidth << 1) + 15) << 1), UiUtil.fontHeight + 0x5, canvas);
            Gfx.setColor(0xFFFF00);
            Gfx.drawString("我的成就", Screen.screenWidth >> 1, 0x2, 0x10 | 0x1);
        }
        // Middle list, six rows high
        int listY = rowHeight * 6;
        drawTabs(canvas);
        MenuRenderer.drawFrame(0, panelY, Screen.screenWidth, listY + 2, canvas);
        drawList(canvas, Screen.screenWidth - (panelX << 1), listY);
        // Bottom panel
        int bottomY = listY + panelY + 7;
        MenuRenderer.drawFrame(0, bottomY, Screen.screenWidth, Screen.screenHeight - bottomY, canvas);
        drawScrollLines(canvas, 0xF, bottomY + 5,
                Screen.screenWidth - (0xF << 1), Screen.screenHeight - bottomY - 0xA);
        // The item list is drawn last so that it overlays the panels when focus is on area 1.
        if (focusArea == 1) drawItemList(canvas);
    }

    // ═══ item detail panel ════════════════════════════════════════

    private void drawDetailPanel(Canvas canvas) {
        Gfx.setColor(0x0);
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        MenuRenderer.drawFrame((Screen.screenWidth - 140) >> 1, topY, 140,
                UiUtil.fontHeight + 0x5, canvas);
        MenuRenderer.drawFrame(0, panelY - 0xF, Screen.screenWidth, Screen.screenHeight
                - panelY + 0xF, canvas);
        // Title
        Gfx.setColor(0xFFFFFF);
        UiUtil.drawTextWithIcons(canvas, 0xFFFFFF, labels[1],
                originX, topY + 2);
        // This centres one line of text in a 32 px row; with fontHeight 16, y1 = 8.
        int y1 = (32 - UiUtil.fontHeight) >> 1;
        // Number sprites are taken as 8 px high; with fontHeight 16 they sit 4 px lower than the
        // text.
        int digitDy = (UiUtil.fontHeight - 8) >> 1;
        Gfx.drawString(labels[2], panelX + 3, panelY + y1, 0x0);
        Gfx.drawString(labels[3], panelX + 98, panelY + y1, 0x0);
        // Separator line + number
        Gfx.setColor(0xD1D1C);
        Gfx.strokeLine(0x19, panelY + y1 + UiUtil.fontHeight + 4,
                Screen.screenWidth - 0x19, panelY + y1 + UiUtil.fontHeight + 4);
        Gfx.setColor(0xFFFFFF);
        int nameW = (int) Screen.paint.measureText(labels[2]);
        UiUtil.drawNumberSprite(iconIds[0], panelX + 104 + nameW,
                panelY + y1 + digitDy, 0x0);
        // The name scrolls as a marquee when it does not fit
        int slotW = UiUtil.charWidth * descriptions[selection[2]].length();
        // The name overflows when nameW, a 5 px gap and the text together exceed 98 px. The slot
        // is then cut to 88 - nameW and scrolled instead.
        boolean overflow = nameW + 5 + slotW > 98;
        if (overflow) slotW = 88 - nameW;
        drawSlotBar(panelX + 5 + nameW, panelY + y1, slotW, 0x0);
        Gfx.setColor(0xFFFFFF);
        if (overflow) {
            Gfx.clipRect(panelX + 5 + nameW, panelY + y1, slotW, 0x14);
            // tick & 0x3F gives 0..63, so the name slides left by up to 63 px and then snaps back
            // every 64 ticks. The clip above keeps it inside the slot.
            Gfx.drawString(descriptions[selection[2]],
                    panelX + 0x10 + nameW - (GameState.tick & 0x3F), panelY + y1, 0x0);
        } else {
            Gfx.drawString(descriptions[selection[2]], panelX + 6 + nameW,
                    panelY + y1, 0x0);
        }
        Gfx.setColor(0xFFFFFF);
        // Stats column
        Gfx.clipRect((Screen.screenWidth - 176) >> 1, topY - 8, boxWidth, boxHeight + 8);
        int y2;
        // Mode 0x10 shows a level with a variant name, or 无 when iconIds[0] is 0. Other modes show
        // a scrolling label and value.
        if (mode == 0x10) {
            Gfx.drawString(labels[4], panelX + 3, panelY + y1 + 0x20, 0x0);
            if (iconIds[0] != 0) {
                UiUtil.drawNumberSprite(iconIds[0], panelX + 3 + nameW,
                        panelY + y1 + 0x20 + digitDy, 0x0);
                Gfx.drawString("级", panelX + 10 + nameW, panelY + y1 + 0x20, 0x0);
                Gfx.drawString(items[selection[2]],
                        panelX + nameW + 10 + UiUtil.charWidth, panelY + y1 + 0x20, 0x0);
            } else {
                Gfx.drawString("无", panelX + 3 + nameW,
                        panelY + y1 + 0x20, 0x0);
            }
            y2 = y1 + 0x20;
        } else {
            int valW = (int) Screen.paint.measureText(items[selection[2]]);
            // itemIndex is static, so the offset carries over between frames. It only advances, by
            // 2 px per frame, while the label plus the value is wider than 138 px.
            if (Screen.paint.measureText(labels[4]) + valW > 138.0f) itemIndex += 2;
            // Once the value's right edge has passed panelX, the offset restarts at -138 so the
            // text comes in again from the right.
            if (valW + (panelX + nameW + 3 - itemIndex) <= panelX) itemIndex = -138;
            Gfx.drawString(labels[4], panelX + 3 - itemIndex,
                    panelY + y1 + 0x20, 0x0);
            Gfx.drawString(items[selection[2]],
                    panelX + nameW + 3 - itemIndex, panelY + y1 + 0x20, 0x0);
            y2 = y1 + 0x20;
        }
        Gfx.setColor(0xD1D1C);
        Gfx.strokeLine(0x19, panelY + y2 + UiUtil.fontHeight + 4,
                Screen.screenWidth - 0x19, panelY + y2 + UiUtil.fontHeight + 4);
        Gfx.setColor(0xFFFFFF);
        int y3;
        if (mode == 0x10) {
            Gfx.drawString(labels[5] + ":+" + iconIds[1], panelX + 3,
                    panelY + y2 + 0x20, 0x0);
            Gfx.setColor(0xD1D1C);
            Gfx.strokeLine(0x19, panelY + y2 + 0x20 + UiUtil.fontHeight + 4,
                    Screen.screenWidth - 0x19, panelY + y2 + 0x20 + UiUtil.fontHeight + 4);
            Gfx.setColor(0xFFFFFF);
            Gfx.drawString(labels[7] + ":+" + iconIds[2] + "~" + iconIds[10], panelX + 3,
                    panelY + y2 + 0x20 + 0x20, 0x0);
            Gfx.setColor(0xD1D1C);
            y3 = y2 + 0x40;
            Gfx.strokeLine(0x19, panelY + y3 + UiUtil.fontHeight + 4,
                    Screen.screenWidth - 0x19, panelY + y3 + UiUtil.fontHeight + 4);
        } else {
            y3 = y2;
        }
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Gfx.setColor(0xFFFFFF);
        // The icon after this value is placed by counting characters times charWidth rather than
        // by measuring the text.
        Gfx.drawString(labels[8] + ":+" + iconIds[7], panelX + 3,
                panelY + y3 + 0x20, 0x0);
        // Icon after the value
        UiUtil.drawCursorCell(panelX + 0xA
                + (labels[8].length() + String.valueOf(iconIds[7]).length() + 1)
                * UiUtil.charWidth,
                panelY + y3 + 0x20 + 2, 0x1F);
        Gfx.setColor(0xD1D1C);
        Gfx.strokeLine(0x19, panelY + y3 + 0x20 + UiUtil.fontHeight + 4,
                Screen.screenWidth - 0x19, panelY + y3 + 0x20 + UiUtil.fontHeight + 4);
        int y4 = y3 + 0x40;
        int x2 = panelX + 0xA + nameW + UiUtil.charWidth + UiUtil.charWidth;
        Gfx.clipRect(panelX, panelY + y4, boxWidth, 0x14);
        // When both values match, the two options are shown still with a 0 cost. Otherwise they
        // scroll.
        if (iconIds[5] == iconIds[4]) {
            UiUtil.drawCursorCell(x2, panelY + y4, 0x21);
            Gfx.drawChar('或', x2 + 0xE, panelY + y4, 0x0);
            int scX = x2 + 0xE + UiUtil.charWidth;
            UiUtil.drawCursorCell(scX, panelY + y4, 0x20);
            UiUtil.drawNumberSprite(0x0, scX + 0xE,
                    panelY + y4 + digitDy, 0x0);
        } else {
            Gfx.clipRect(panelX + 0xA + nameW + UiUtil.charWidth + UiUtil.charWidth,
                    panelY + y4, 0x78 - UiUtil.charWidth - UiUtil.charWidth - panelX, 0x14);
            // The offset cycles every 64 ticks, so sx runs from x2 + 40 down to x2 - 86 and then
            // jumps back. The clip set just above keeps it inside the strip.
            int sx = x2 - (((GameState.tick & 0x3F) << 1) - 0x28);
            UiUtil.drawCursorCell(sx, panelY + y4, 0x21);
            UiUtil.drawNumberSprite(iconIds[6] >> 1, sx + 0xE,
                    panelY + y4 + digitDy, 0x0);
            // Each digit of a number sprite is counted as 6 px wide; 25 gives 12 px.
            int orX = sx + 0xE + String.valueOf(iconIds[6] >> 1).length() * 6;
            Gfx.drawChar('或', orX, panelY + y4, 0x0);
            int sx2 = orX + UiUtil.charWidth;
            UiUtil.drawCursorCell(sx2, panelY + y4, 0x20);
            // The second number is drawn only while it starts left of the right-hand slot at pp,
            // so it never runs into that slot.
            if (sx2 + 0xE < panelX + 0x8C + 0x1F - UiUtil.charWidth - UiUtil.charWidth) {
                UiUtil.drawNumberSprite(iconIds[6], sx2 + 0xE,
                        panelY + y4 + digitDy, 0x0);
            }
        }
        G_LABEL:
        {
            Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
        Gfx.setColor(0x0);
        // This black fill must come after the scrolling row so that it hides whatever scrolled
        // under the left label. The label and numbers are then drawn over it.
        Gfx.fillRect(panelX, panelY + y4, nameW + 0x12 + UiUtil.charWidth, 0x14);
        // Outside mode 0x10 this row is drawn in grey.
        if (mode == 0x10) {
            Gfx.setColor(0xFFFFFF);
        } else {
            Gfx.setColor(0x706969);
        }
        Gfx.drawString(labels[6], panelX + 3, panelY + y4, 0x0);
        UiUtil.drawNumberSprite(iconIds[4], panelX + 4 + nameW,
                panelY + y4 + digitDy, 0x0);
        drawSlotBar(panelX + 0xC + nameW, panelY + y4, 0xA, 4);
        Gfx.drawChar('↑', panelX + 0xC + nameW + UiUtil.charWidth,
                panelY + y4 + digitDy - 7, 0x0);
        UiUtil.drawNumberSprite(iconIds[5], panelX + 0xE + nameW,
                digitDy + (panelY + y4), 0x0);
        int pp = panelX + 0x8C + 0x1F - UiUtil.charWidth - UiUtil.charWidth;
        drawSlotBar(pp, panelY + y4, UiUtil.charWidth
                + UiUtil.charWidth, 5);
        Gfx.setColor(0xFFFFFF);
        Gfx.drawString(labels2[5], pp + 1, y4 + panelY, 0x0);
    }

    // ═══ numbered list ════════════════════════════════════════════

    private void drawListScreen(Canvas canvas) {
        int total = itemCount;
        // If items is null, nothing is drawn at all, not even the title frame.
        if (items == null) return;
        MenuRenderer.drawFrame(0, topY + 1, Screen.screenWidth, rowHeight + 4, canvas);
        MenuRenderer.drawFrame(0, topY - 0xC + (rowHeight << 1),
                Screen.screenWidth, rowHeight * (total + 1), canvas);
        int count2 = itemCount;
        int textW2 = (int) Screen.paint.measureText(labels[0]);
        UiUtil.drawTextWithIconsStyled(canvas, 0xFFAF884, 0x0, labels[0],
                (Screen.screenWidth - textW2) >> 1, topY + 3);
        int row = 2;
        int y = topY - 4;
        // Row numbering starts at 2, below the title frame. Rows run from the scroll offset up to
        // total, with no window limit.
        for (int i = scrollOffsets[2]; i < total; i++, row++) {
            UiUtil.drawTextWithIcons(canvas, 0xFFAF884, items[i],
                    originX, row * rowHeight + y);
        }
        // With linkQuality below 2 the warning blinks: it shows on 5 of every 8 ticks, when tick &
        // 7 is 3..7.
        if (ConnectionManager.linkQuality < 2 && (GameState.tick & 7) > 2) {
            // The clip is reset so that the warning can be drawn over the top of the screen
            // whatever clip was set before.
            Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            MenuRenderer.drawFrame(0, 0, Screen.screenWidth, rowHeight * 3 + 4, canvas);
            Gfx.setColor(0xFFFFFF);
            Gfx.drawString("警告：正在使用低速链接",
                    Screen.screenWidth >> 1, 5, 0x10 | 0x1);
            Gfx.drawString("可能造成游戏较卡断线等情况",
                    Screen.screenWidth >> 1, rowHeight + 7, 0x10 | 0x1);
        }
        drawArrowButton(0, Screen.screenHeight - 0x14, true, canvas);
        drawArrowButton(Screen.screenWidth - 0x1E,
                Screen.screenHeight - 0x14, false, canvas);
    }

    // ═══ item grid (icons) ────────────────────────────────────────

    private void drawItemGrid(Canvas canvas) {
        String selectedLabel = null;
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Gfx.setColor(0x0);
        Gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (descriptions != null) {
            for (int ii = 0; ii < descriptions.length; ii++) {
                // These indices take chengTop; every other cell takes chengBottom.
                if (ii == 0 || ii == 0xA || ii == 0xC || ii == 0xD || ii == 0x14
                        || ii == 0x17 || ii == 0x20 || ii == 0x25 || ii == 0x2E) {
                    Gfx.drawBitmapAnchored(chengTop,
                            grid2[ii][0] + originX + 0xA,
                            grid2[ii][1] + topY + 0x1E, 0x10 | 0x1);
                } else {
                    Gfx.drawBitmapAnchored(chengBottom,
                            grid2[ii][0] + originX + 0xA,
                            grid2[ii][1] + topY + 0x1E, 0x10 | 0x1);
                }
                if (Screen.touchX > 0 && UiUtil.hitTest(Screen.touchX, Screen.touchY,
                        grid2[ii][0] + originX + 0xA,
                        grid2[ii][1] + topY + 0x1E, 0x12, 0x12)) {
                    // A tap on the cell that is already selected sets action -6. A first tap only
                    // selects it.
                    if (selection[2] == ii) Screen.pendingAction = -6;
                    selection[2] = ii;
                    Screen.touchX = -1;
                }
            }
            selectedLabel = null;
            // The label is drawn in a second pass so that its frame lies over every cell drawn in
            // the first pass.
            for (int ii = 0; ii < descriptions.length; ii++) {
                if (ii != selection[2]) continue;
                MenuRenderer.drawFrame(
                        grid2[ii][0] - (descriptions[ii].length() * UiUtil.charWidth >> 1)
                                + originX,
                        grid2[ii][1] - 0xA + topY,
                        descriptions[ii].length() * UiUtil.charWidth + 0x14,
                        rowHeight, canvas);
                UiUtil.drawImage(Icons.marker,
                        grid2[ii][0] + 5 + originX, grid2[ii][1] + 0xA + topY, 0x1);
                Gfx.setColor(0xFFFF00);
                Gfx.drawString(descriptions[ii],
                        grid2[ii][0] + 0xA + originX,
                        grid2[ii][1] - 0xA + topY, 0x10 | 0x1);
                selectedLabel = descriptions[ii];
            }
        }
        if (labels != null) {
            MenuRenderer.drawFrame(-0xA, 0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5, canvas);
            MenuRenderer.drawFrame((UiUtil.charWidth << 1) + 15, 0,
                    Screen.screenWidth - (((UiUtil.charWidth << 1) + 15) << 1),
                    UiUtil.fontHeight + 0x5, canvas);
            MenuRenderer.drawFrame(Screen.screenWidth - ((UiUtil.charWidth << 1) + 15), 0,
                    (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5, canvas);
            Gfx.setColor(0xFFFF00);
            Gfx.drawString("4技能", 0x4, 0x2, 0x0);
            Gfx.drawString(labels[0], Screen.screenWidth >> 1, 0x2, 0x10 | 0x1);
            Gfx.drawString("6设置", Screen.screenWidth - ((UiUtil.charWidth << 1) + 11),
                    0x2, 0x0);
            if (Screen.touchX > 0) {
                if (UiUtil.hitTest(Screen.touchX, Screen.touchY, -0xA, 0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    Screen.pendingAction = 0x34; Screen.touchX = -1;
                } else if (UiUtil.hitTest(Screen.touchX, Screen.touchY, Screen.screenWidth - ((UiUtil.charWidth << 1) + 15),
                        0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    Screen.pendingAction = 0x36; Screen.touchX = -1;
                }
            }
        }
        // The move prompt is drawn last so that it sits above the grid and the header.
        if (focusArea == 1) {
            MenuRenderer.drawFrame((Screen.screenWidth - UiUtil.charWidth * 0xA >> 1) - 5, 0x32,
                    UiUtil.charWidth * 0xA + 0x14, rowHeight + 0xA, canvas);
            drawArrowButton((Screen.screenWidth - UiUtil.charWidth * 0xA >> 1) - 5,
                    0x5A, true, canvas);
            drawArrowButton(
                    (Screen.screenWidth + UiUtil.charWidth * 0xA >> 1)
                            - 25, 0x5A, false, canvas);
            Gfx.setColor(0xFFFFFF);
            Gfx.drawString("是否移动到" + selectedLabel, Screen.screenWidth >> 1,
                    0x37, 0x10 | 0x1);
        }
    }

    // ═══ task / quest list ────────────────────────────────────────

    private void drawTaskList(Canvas canvas) {
        int visible = visibleCount;
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Gfx.setColor(0x0);
        Gfx.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        MenuRenderer.drawFrame(0, UiUtil.fontHeight + 7,
                Screen.screenWidth,
                Screen.screenHeight - UiUtil.fontHeight
                        - 9, canvas);
        if (labels != null) {
            MenuRenderer.drawFrame(-0xA, 0, (UiUtil.charWidth << 1) + 25,
                    (UiUtil.fontHeight + 5), canvas);
            MenuRenderer.drawFrame((UiUtil.charWidth << 1) + 15, 0,
                    Screen.screenWidth - (((UiUtil.charWidth << 1) + 15) << 1),
                    UiUtil.fontHeight + 5, canvas);
            MenuRenderer.drawFrame(Screen.screenWidth - ((UiUtil.charWidth << 1) + 15),
                    0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 5, canvas);
            Gfx.setColor(0xFFFF00);
            Gfx.drawString("4世界", 0x4, 0x2, 0x0);
            Gfx.drawString(labels[0], Screen.screenWidth >> 1, 0x2, 0x10 | 0x1);
            Gfx.drawString("6任务", Screen.screenWidth - ((UiUtil.charWidth << 1) + 11),
                    0x2, 0x0);
            if (Screen.touchX > 0) {
                if (UiUtil.hitTest(Screen.touchX, Screen.touchY, -0xA, 0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    Screen.pendingAction = 0x34; Screen.touchX = -1;
                } else if (UiUtil.hitTest(Screen.touchX, Screen.touchY, Screen.screenWidth - ((UiUtil.charWidth << 1) + 15),
                        0, (UiUtil.charWidth << 1) + 25, UiUtil.fontHeight + 0x5)) {
                    Screen.pendingAction = 0x36; Screen.touchX = -1;
                }
            }
        }
        if (descriptions == null) return;
        int y = rowHeight + 0x11;
        // Rows are limited both by the array length and by the visible window that starts at
        // scrollOffsets[2].
        for (int i = scrollOffsets[2];
             i < descriptions.length && i < scrollOffsets[2] + visible;
             i++, y += rowHeight) {
            // A tap on a row selects it and also sets action 2 in the same frame.
            if (Screen.touchX > 0
                    && UiUtil.hitTest(Screen.touchX, Screen.touchY, 5, y,
                    Screen.screenWidth - 0xA, rowHeight)) {
                selection[2] = i;
                Screen.pendingAction = 2;
                Screen.touchX = -1;
            }
            if (i == selection[2]) drawHighlightRow(5, y, Screen.screenWidth - 0xA);
            Gfx.setColor(0xFF00);
            // costs[i] picks the variant text for row i. costs needs an entry for every row shown,
            // and each value must be a valid index into itemVariants[i].
            Gfx.drawString(
                    descriptions[i] + itemVariants[i][costs[i]],
                    0x14, y, 0x0);
        }
    }

    // ═══ character look select ────────────────────────────────────

    private void drawCharacterScreen(Canvas canvas) {
        UiUtil.clearRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        MenuRenderer.drawFrame(0, 0, Screen.screenWidth, 0x28, canvas);
        Gfx.setColor(0xFFFF00);
        Gfx.drawString("按方向键选择形象", Screen.screenWidth >> 1, 0xA,
                0x10 | 0x1);
        MenuRenderer.drawFrame(0, 0x2D, 0x64, 0x8C, canvas);
        GameState.avatar.body.draw(canvas, 0x46, 0x96, true);
        GameState.avatar.body.advance();
        // The effect plays only on the skill row once an action is set. On the action row the body
        // keeps animating; on every other row it is put back to frame 0 after each draw, so it
        // stays still.
        if (selection[2] == 6 && actionIndex != 0) {
            GameState.avatar.effect.draw(canvas, 0x46, 0x96, true);
            GameState.avatar.effect.advance();
        } else if (selection[2] != 5) {
            GameState.avatar.body.setFrame(0);
        }
        Gfx.setColor(0xFFF6);
        Gfx.drawString(Screen.gender, 0x96, 0x2D, 0x10 | 0x1);
        Gfx.drawString("头部", 0x96, 70, 0x10 | 0x1);
        Gfx.drawString("上身", 0x96, 95, 0x10 | 0x1);
        Gfx.drawString("下身", 0x96, 0x78, 0x10 | 0x1);
        Gfx.drawString("武器", 0x96, 0x91, 0x10 | 0x1);
        Gfx.drawString("动作", 50, 0x9B, 0x10 | 0x1);
        Gfx.drawString("技能", 50, 0xB9, 0x10 | 0x1);
        drawArrowButton(0, Screen.screenHeight - 60, true, canvas);
        drawArrowButton(Screen.screenWidth - 0x19,
                Screen.screenHeight - 60, false, canvas);
        // Left/right arrows beside each option
        Gfx.clipRect(120, 48, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 48);
        Gfx.clipRect(170, 48, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 48);
        Gfx.clipRect(120, 73, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 73);
        Gfx.clipRect(170, 73, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 73);
        Gfx.clipRect(120, 98, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 98);
        Gfx.clipRect(170, 98, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 98);
        Gfx.clipRect(120, 123, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 123);
        Gfx.clipRect(170, 123, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 123);
        Gfx.clipRect(120, 148, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 148);
        Gfx.clipRect(170, 148, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 148);
        Gfx.clipRect(20, 158, 10, 16);
        Icons.drawIcon(canvas, 4, 20, 158);
        Gfx.clipRect(70, 158, 10, 16);
        Icons.drawIcon(canvas, 5, 70, 158);
        Gfx.clipRect(20, 188, 10, 16);
        Icons.drawIcon(canvas, 4, 20, 188);
        Gfx.clipRect(70, 188, 10, 16);
        Icons.drawIcon(canvas, 5, 70, 188);
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Gfx.setColor(0xFFFF00);
        // Rows 0..4 give y = 45 + 25 * n (45, 70 … 145) at x 120. Rows 5 and 6 give y = 155 + 30 *
        // (n - 5) (155, 185) at x 20, in line with the arrows above.
        if (selection[2] < 5) Gfx.strokeRect(120, selection[2] * 0x19 + 45, 0x3C, 0x14);
        else Gfx.strokeRect(20, (selection[2] - 5) * 0x1E + 0x9B,
                0x3C, 0x14);
    }

    // ═══ score screen ─────────────────────────────────────────────

    private void drawScoreList(Canvas canvas) {
        int visible = visibleCount;
        int[] scoreValues = new int[answers.length];
        // This screen clears and draws only the area above Screen.contentTop.
        Gfx.clipRect(0, 0, Screen.screenWidth, Screen.contentTop);
        Gfx.setColor(0x0);
        Gfx.fillRect(0, 0, Screen.screenWidth, Screen.contentTop);
        MenuRenderer.drawFrame(0, UiUtil.fontHeight + 7,
                Screen.screenWidth,
                Screen.contentTop - UiUtil.fontHeight
                        - 9, canvas);
        if (labels != null) {
            MenuRenderer.drawFrame(0, 0, Screen.screenWidth, UiUtil.fontHeight + 5, canvas);
            Gfx.setColor(0xFFFF00);
            Gfx.drawString(labels[0], Screen.screenWidth >> 1, 0x2, 0x10 | 0x1);
            Gfx.setColor(0xFFFFFF);
            Gfx.drawString(labels[1], 0x14, rowHeight + 0x11, 0x0);
            Gfx.drawString(labels[2], 0x14, rowHeight * 2 + 0x11, 0x0);
        }
        if (descriptions == null) return;
        // Score rows start on the fourth line, below the two label lines.
        int y = rowHeight * 3 + 0x11;
        for (int i = scrollOffsets[2];
             i < descriptions.length && i < scrollOffsets[2] + visible;
             i++, y += rowHeight) {
            if (i == selection[2]) drawHighlightRow(5, y, Screen.screenWidth - 0xA);
            // parseInt throws NumberFormatException for a non-numeric answer. answers must also
            // cover every row index shown, since it sizes scoreValues.
            scoreValues[i] = Integer.parseInt(answers[i]);
            Gfx.setColor(0xFF00);
            Gfx.drawString(descriptions[i], 0x14, y, 0x0);
            Gfx.drawString(descriptions[i], 0x14, y, 0x0);
            UiUtil.drawCursorCell(descriptions[i].length() * UiUtil.charWidth + 0x23,
                    (UiUtil.fontHeight - 14) / 2 + y, scoreValues[i]);
        }
    }

    /**
     * area indexes selection, so it must be in 0..3.
     */
    protected final int getSelected(int area) { return selection[area]; }
}
