package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the menu chosen by the static mode and handles taps in the same pass, writing results to
 * GameLoop.pendingAction, selection and focusArea.
 */
public final class MenuRenderer {
    private String[] items, labels, labels2, descriptions, extras, codes;
    private String[][] grid;
    private short[] itemFlags;
    protected int focusArea;
    /**
     * One selected index per focus area, indexed the same way as scrollOffsets.
     */
    protected int[] selection = new int[4];
    protected static int mode;
    private int visibleCount, itemCount;
    private static int originX, topY;
    private static int contentX, contentY, contentX2, contentY2;
    private static int rowHeight;
    private int[] scrollOffsets = new int[4];
    private static int lastSelected;
    protected static String title;
    public static short[] prices = { 499, 999, 1599, 99 };
    protected static AnimatedSprite[] items2;
    protected static boolean compact;
    private static Bitmap bitmap;
    private static Bitmap menu34Icon, menu35Icon;
    protected static boolean hasBanner;
    protected static Bitmap background;
    protected static int[] iconIds;
    static int[] valueTable;
    static boolean active;

    /**
     * Height of the bottom panel drawn by mode 2, set while painting.
     */
    public static int count;

    // 按当前菜单类型绘制界面并处理触摸
    protected final void paint(Canvas canvas) {
        // Branches narrow the clip for single cells and icons. Resetting it at the start of every
        // frame means a frame that threw part way through cannot leave a narrow clip behind.
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        try {
            if (mode == 0) {
                drawItemList(canvas);
            } else if (mode == 1) {
                // 此类型不绘制
            } else if (mode == 2) {
                if (compact) {
                    // This local itemCount shadows the field and holds a y value, not a count. It
                    // starts at screenHeight and grows by one row per drawn line.
                    int itemCount = GameLoop.screenHeight;
                    // The panel is four rows tall. For example, with rowHeight 16 the frame starts
                    // 64 + 13 pixels above the bottom and is 78 pixels high.
                    int height = rowHeight << 2;
                    int endIndex = scrollOffsets[2] + this.visibleCount;

                    if (items != null) {
                        DrawUtil.clipRect(0, itemCount - height - 13, GameLoop.screenWidth, height + 14);
                        drawFrame(0, itemCount - height - 13, GameLoop.screenWidth, height + 14, canvas);
                        DrawUtil.setColor(13760255);
                        int totalItems = this.itemCount;

                        for (int i = scrollOffsets[2]; i < endIndex && i < totalItems; i++) {
                            StringUtils.drawTextWithIcons(canvas, 13760255, items[i], 20, itemCount - height - 10);
                            itemCount += rowHeight;
                        }

                        if (totalItems > 1) {
                            // The tap area starts 30 pixels above the bottom and is 60 pixels
                            // tall, so it also covers anything below the screen edge.
                            if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, 2, GameLoop.screenHeight - 30, GameLoop.screenWidth, 60)) {
                                GameLoop.pendingAction = -6;
                                // Setting touchX to -1 consumes the tap, so no later hit test in
                                // this frame or the next one can act on the same touch. Every
                                // branch below that handles a tap follows the same rule.
                                GameLoop.touchX = -1;
                            }
                        }
                        // count is the panel height, the same height + 14 used for the frame
                        // above.
                        count = height + 14;
                    } else if (this.descriptions != null) {
                        endIndex = scrollOffsets[2] + this.visibleCount;
                        int len = this.descriptions.length;

                        // 检测触摸滚动
                        if (GameLoop.touchX >= 0) {
                            if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 40, 50, 40)) {//下滚

                                if (selection[2] < descriptions.length - 1) {
                                    // The window moves down only when the selection is on its last
                                    // visible row. This keeps the selection between
                                    // scrollOffsets[2] and scrollOffsets[2] + visibleCount - 1.
                                    if (selection[2] - scrollOffsets[2] == visibleCount - 1) {
                                        scrollOffsets[2]++;
                                    }
                                    selection[2]++;
                                }
                                GameLoop.touchX = -1;
                            } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 62, 50, 40)) {//上滚

                                if (selection[2] > 0) {
                                    // Mirror of the downward case: the window moves up only when
                                    // the selection is on its first visible row.
                                    if (selection[2] - scrollOffsets[2] == 0) {
                                        scrollOffsets[2]--;
                                    }
                                    selection[2]--;
                                }
                                GameLoop.touchX = -1;
                            }
                        }

                        // descriptions[0] is the header, wrapped to the frame width. Entries from
                        // index 1 on are the options, so option i is drawn from descriptions[i +
                        // 1].
                        String newline[] = StringUtils.splitToWidth(descriptions[0], GameLoop.screenWidth - 40);
                        int yOffset = newline.length * rowHeight + 6;

                        int yPos;
                        if (len > 4) {// 条目多于四个

                            // The local itemCount still holds screenHeight here. With more than
                            // four entries the panel is capped at four option rows. For example,
                            // with screenHeight 320, rowHeight 16 and a one-line header, yOffset
                            // is 22 and yPos is 320 - 22 - 64 - 10 = 224.
                            yPos = itemCount - yOffset - rowHeight * 4 - 10;

                        } else {
                            // With len 3 and the same numbers, two option rows are reserved: yPos
                            // = 320 - 22 - 32 - 10 = 256.
                            yPos = itemCount - yOffset - (len - 1) * rowHeight - 10;
                        }
                        // count publishes how much of the screen height the bottom panel takes,
                        // measured from its top edge.
                        count = GameLoop.screenHeight - yPos;

                        DrawUtil.clipRect(0, yPos, GameLoop.screenWidth, yOffset + 18 + rowHeight * len);

                        drawFrame(0, yPos, GameLoop.screenWidth, yOffset + 20, canvas);

                        for (int i = 0; i < newline.length; i++) {
                            DrawUtil.setColor(13760255);
                            StringUtils.drawTextWithIcons(canvas, 13760255, newline[i], 20, yPos + 4); // 绘制描述文本及图标
                            yPos += rowHeight; // 移动到下一行
                        }
                        yPos += 8;
                        if (len > 4) {
                            drawFrame(0, yPos - 5, GameLoop.screenWidth, rowHeight * 4 + 12, canvas);
                            StringUtils.drawArrow(2, GameLoop.screenWidth - 20, GameLoop.screenHeight - 20);//下箭头
                            StringUtils.drawArrow(3, GameLoop.screenWidth - 20, GameLoop.screenHeight - 55);//上箭头
                        } else {
                            drawFrame(0, yPos - 1 + 3, GameLoop.screenWidth, rowHeight * (len - 1) + 16, canvas);
                        }

                        for (int i = scrollOffsets[2]; i < endIndex && i < len - 1; i++) {
                            if (selection[2] == i) {
                                drawHighlightRow(5, yPos + 2, GameLoop.screenWidth - 10);
                                DrawUtil.setColor(13760255);
                                StringUtils.drawTextWithIcons(canvas, 13760255, descriptions[i + 1], 20, yPos + 2);
                                StringUtils.drawIcon(Icons.cursor, GameLoop.screenWidth - 25, yPos + 2, 5);
                            } else {
                                DrawUtil.setColor(13760255);
                                StringUtils.drawTextWithIcons(canvas, 16777215, descriptions[i + 1], 20, yPos + 2);
                            }

                            // 触摸选择项
                            if (GameLoop.touchX > 0 && StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, 5, yPos + 2, GameLoop.screenWidth - 40, rowHeight)) {
                                // The first tap on a row only selects it. A second tap on the
                                // already selected row confirms it through GameState.
                                if (selection[2] == i) {
                                    this.focusArea = 2;
                                    GameState.menuConfirmed = true;
                                    GameState.confirmMenu();
                                }
                                selection[2] = i;
                                GameLoop.touchX = -1;
                            }

                            yPos += rowHeight; // 移动到下一行
                        }

                    }

                } else {
                    // labels is read here before the null check below, so this branch needs labels
                    // to be set. hasBanner adds two more rows to the lower frame.
                    int itemCount = rowHeight * (this.visibleCount + this.labels.length) + 6;
                    drawFrame(0, topY - 14, GameLoop.screenWidth, this.labels.length * rowHeight + 10, canvas);
                    if (hasBanner) itemCount += rowHeight + rowHeight;

                    if (this.labels != null) {
                        drawFrame(0, topY + this.labels.length * rowHeight - 4, GameLoop.screenWidth, itemCount - this.labels.length * rowHeight + 4, canvas);
                        for (int i = 0, y = topY - 10; i < this.labels.length; i++, y += rowHeight) {
                            StringUtils.drawText(canvas, 268105860, 0, this.labels[i], contentX, y);
                        }
                    }
                    this.drawList(canvas, GameLoop.screenWidth - (contentX2 << 1), itemCount - rowHeight - 2);
                    if (this.focusArea == 1) {
                        this.drawItemList(canvas);
                    }
                }
            } else if (mode == 3) {
                int itemIndex = scrollOffsets[2] + this.visibleCount;
                StringUtils.drawFrame(originX, topY + 3, GameLoop.screenWidth - 2, GameLoop.screenHeight - 6);
                // The back button is 2 * textScale + 4 wide, room for two characters.
                StringUtils.drawFrame(GameLoop.screenWidth - (StringUtils.textScale << 1) - 12, GameLoop.screenHeight - 30, (StringUtils.textScale << 1) + 4, StringUtils.fontHeight);//返回
                StringUtils.drawText(canvas, 268105860, 0, "返回", GameLoop.screenWidth - (StringUtils.textScale << 1) - 10, GameLoop.screenHeight - 30);
                if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - (StringUtils.textScale << 1) - 12, GameLoop.screenHeight - 30, (StringUtils.textScale << 1) + 4, StringUtils.fontHeight)) {
                    GameLoop.pendingAction = -7;
                    GameLoop.touchX = -1;
                }
                if (this.items != null) {
                    int totalItems = this.itemCount;
                    // When items is set, labels[0] is used as the title and must exist.
                    int titleWidth = (int) GameLoop.paint.measureText(labels[0]);
                    int titleX = (GameLoop.screenWidth - 10 - titleWidth) >> 1;
                    StringUtils.drawText(canvas, 268105860, 0, labels[0], originX + titleX, topY + 8);

                    // Item rows start at row 2, which leaves the first rows for the centred title.
                    for (int i = scrollOffsets[2], row = 2; i < itemIndex && i < totalItems; i++, row++) {
                        String itemText = items[i];
                        StringUtils.drawTextWithIcons(canvas, 268105860, itemText, originX + 6, topY - 2 + row * rowHeight);
                    }
                    // Arrows appear only when the list is longer than the window. The down arrow
                    // shows while entries remain below the window, and the up arrow shows once the
                    // window has scrolled.
                    if (totalItems > this.visibleCount) {
                        if (scrollOffsets[2] + this.visibleCount < totalItems) {
                            StringUtils.drawArrow(2, GameLoop.screenWidth - 10, GameLoop.screenHeight - 15);
                        }
                        if (scrollOffsets[2] > 0) {
                            StringUtils.drawArrow(3, GameLoop.screenWidth - 10, 20);
                        }
                    }
                }
            } else if (mode == 4) {
                DrawUtil.setColor(16777215);
                int len = this.labels2.length;
                if (this.labels != null) {
                    StringUtils.drawFrame(this.contentX, this.contentY - this.rowHeight - 4, 144, this.rowHeight + 4);

                    int itemCount = 0;
                    for (int i = 0; i < 3; i++) {
                        int startIndex = 0;
                        // The row count is len / 3 rounded down. For example, 9 labels give 3 rows
                        // and cell indices 0 to 8.
                        for (int j = 0; j < len / 3; j++) {
                            DrawUtil.clipRect(this.contentX + itemCount, this.contentY + startIndex, 50, 23);
                            Icons.draw(canvas, 0, this.contentX + itemCount, this.contentY + startIndex);
                            if (GameLoop.touchX > 0 && StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX + itemCount, this.contentY + startIndex, 50, 23)) {
                                // Cells are numbered row-major with three columns: i is the column
                                // and j the row. The index is j * 3 + i. A second tap on the
                                // selected cell fires action -6.
                                if (selection[1] == j * 3 + i) {
                                    GameLoop.pendingAction = -6;
                                }
                                selection[1] = j * 3 + i;
                                GameLoop.touchX = -1;
                            }
                            startIndex += 23;
                        }
                        itemCount += 50;
                    }

                    // The cell loop left the clip on the last 50x23 cell, so it is widened again
                    // before the title is drawn.
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    DrawUtil.setColor(13760255);
                    DrawUtil.drawString(this.labels[0], GameLoop.screenWidth / 2, this.contentY - this.rowHeight - 2, 17);
                } else {

                    int itemCount = 0;
                    for (int i = 0; i < 3; i++) {
                        int startIndex = 0;
                        for (int j = 0; j < len / 3; j++) {
                            DrawUtil.clipRect(this.contentX + itemCount, this.contentY + startIndex, 50, 23);
                            Icons.draw(canvas, 0, this.contentX + itemCount, this.contentY + startIndex);
                            if (GameLoop.touchX > 0 && StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX + itemCount, this.contentY + startIndex, 50, 23)) {
                                if (selection[1] == j * 3 + i) {
                                    GameLoop.pendingAction = -6;
                                }
                                selection[1] = j * 3 + i;
                                GameLoop.touchX = -1;
                            }
                            startIndex += 23;
                        }
                        itemCount += 50;
                    }
                }
                // The selected cell is redrawn with icon frame 1 after the grid, so it covers the
                // plain cell at column selection[1] % 3 and row selection[1] / 3.
                DrawUtil.clipRect(this.contentX + 50 * (selection[1] % 3), this.contentY + 23 * (selection[1] / 3), 50, 23);
                Icons.draw(canvas, 1, this.contentX + 50 * (selection[1] % 3), this.contentY + 23 * (selection[1] / 3));

                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                for (int i = 0, y = this.contentY + 2; i < len;) {
                    // startY holds an x position here. It moves 50 pixels per column, matching the
                    // cell width.
                    int startY = this.contentX + 3;
                    for (int j = 0; j < 3 && i < len; j++, i++) {
                        StringUtils.drawTextWithIcons(canvas, 16777215, labels2[i], startY, y);
                        startY += 50;
                    }
                    y += 23;
                }
            } else if (mode == 5 || mode == 17) {
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                // ((textScale << 1) + 15) << 1 is the width of both side tabs together, so the
                // middle tab fills what is left. With textScale 12 that is 39 * 2 = 78, leaving
                // screenWidth - 78.
                drawFrame((StringUtils.textScale << 1) + 15, 0, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15 << 1), StringUtils.fontHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                DrawUtil.drawString("4装备", 4, 2, 0);
                DrawUtil.drawString("我的背包", GameLoop.screenWidth >> 1, 2, 17);
                DrawUtil.drawString("6技能", GameLoop.screenWidth - ((StringUtils.textScale << 1) + 11), 2, 0);
                if (GameLoop.touchX > 0) {
                    if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {//4装备
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {//6技能
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                this.drawTabHeader(canvas);
                drawFrame(0, topY + StringUtils.fontHeight + 5, GameLoop.screenWidth, 90, canvas);
                this.drawItemGrid(canvas, originX + 10, topY + StringUtils.fontHeight + 10, 4, 2, false, 3);
                DrawUtil.setColor(16777215);
                DrawUtil.drawString("金币:", originX, topY + StringUtils.fontHeight + 93, 0);
                StringUtils.drawNumber(GameState.gold, originX + (StringUtils.textScale << 1) + 7, topY + StringUtils.fontHeight + 100, 0);
                DrawUtil.drawString("元宝:", originX + 75, topY + StringUtils.fontHeight + 93, 0);
                StringUtils.drawNumber(GameState.ingots, originX + (StringUtils.textScale << 1) + 82, topY + StringUtils.fontHeight + 100, 0);
                DrawUtil.drawString("铜币:", originX + 150, topY + StringUtils.fontHeight + 93, 0);
                StringUtils.drawNumber(GameState.copper, originX + (StringUtils.textScale << 1) + 157, topY + StringUtils.fontHeight + 100, 0);
                drawFrame(0, topY + (StringUtils.fontHeight << 1) + 93, GameLoop.screenWidth, GameLoop.viewHeight - (topY + (StringUtils.fontHeight << 1) + 95), canvas);
                DrawUtil.setColor(859420);
                DrawUtil.setColor(16773120);
                if (grid != null) {
                    if (grid[0] != null) {
                        int lineLength = StringUtils.maxLineLength(grid[0], GameLoop.screenWidth >> 1);
                        // Info boxes are at least 7 characters wide. grid[0] sits just left of the
                        // screen centre and grid[1] just right of it.
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * StringUtils.textScale;
                        int boxX = (GameLoop.screenWidth >> 1) - boxWidth - 2;
                        drawInfoBox(canvas, grid[0], boxX, 60, boxWidth);
                    }
                    if (grid[1] != null) {
                        int lineLength = StringUtils.maxLineLength(grid[1], GameLoop.screenWidth >> 1);
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * StringUtils.textScale;
                        int boxX = (GameLoop.screenWidth >> 1) + 2;
                        drawInfoBox(canvas, grid[1], boxX, 60, boxWidth);
                    }
                } else if (items != null) {
                    // A negative lastSelected means no cell is picked, so the text area shows
                    // scroll lines instead of a popup box.
                    if (lastSelected >= 0) {
                        int lineLength = StringUtils.maxLineLength(items, GameLoop.screenWidth);
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * StringUtils.textScale;
                        // This is (screenWidth - boxWidth) >> 1, which centres the box
                        // horizontally.
                        int boxX = GameLoop.screenWidth - boxWidth >> 1;
                        // The box follows the row of the last selected cell: 8 cells per row, 21
                        // pixels per row, starting at y 60. For example, lastSelected 10 is in row
                        // 1, so y is 81.
                        int boxY = lastSelected / 8 * 21 + 60;
                        drawInfoBox(canvas, items, boxX, boxY, boxWidth);
                    } else {
                        drawScrollLines(canvas, 10, topY + (StringUtils.fontHeight << 1) + 97, GameLoop.screenWidth - 20, GameLoop.viewHeight - (topY + (StringUtils.fontHeight << 1) + 95) - 10);
                    }
                }
                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }
                if (mode == 17) {
                    DrawUtil.setColor(0);
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    // Shift binds looser than minus, so this is (screenWidth - 176) >> 1, which
                    // centres the 176x130 popup. With a 240-pixel screen the popup starts at x 32.
                    // The same grouping applies to the viewHeight terms below.
                    drawFrame(GameLoop.screenWidth - 176 >> 1, GameLoop.viewHeight - 130 >> 1, 176, 130, canvas);
                    drawSoftKey(GameLoop.screenWidth - 176 >> 1, (GameLoop.viewHeight - 130 >> 1) + 130, true, canvas);
                    drawSoftKey((GameLoop.screenWidth - 176 >> 1) + 146, (GameLoop.viewHeight - 130 >> 1) + 130, false, canvas);
                    DrawUtil.setColor(16777215);
                    // Mode 17 reads extras[0] to extras[4], so extras needs at least five entries
                    // here.
                    DrawUtil.drawString(extras[0], GameLoop.screenWidth >> 1, (GameLoop.viewHeight - 130 >> 1) + 5, 17);
                    DrawUtil.drawString(extras[1], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.viewHeight - 130 >> 1) + StringUtils.fontHeight + 10, 0);
                    DrawUtil.drawString(extras[2], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.viewHeight - 130 >> 1) + 10 + StringUtils.fontHeight * 2, 0);
                    DrawUtil.drawString(extras[3], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.viewHeight - 130 >> 1) + 10 + StringUtils.fontHeight * 3, 0);
                    DrawUtil.drawString(extras[4], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.viewHeight - 130 >> 1) + 10 + StringUtils.fontHeight * 4, 0);
                }
            } else if (mode == 6) {
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                drawFrame((StringUtils.textScale << 1) + 15, 0, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15 << 1), StringUtils.fontHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                DrawUtil.drawString("4档案", 4, 2, 0);
                DrawUtil.drawString("我的装备", GameLoop.screenWidth >> 1, 2, 17);
                DrawUtil.drawString("6背包", GameLoop.screenWidth - ((StringUtils.textScale << 1) + 11), 2, 0);
                if (GameLoop.touchX > 0) {
                    if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                int itemCount = 2 + StringUtils.fontHeight + 2;
                drawFrame(0, itemCount, GameLoop.screenWidth, 160, canvas);

                //绘制主角
                if (GameState.player.roleType != 0 && GameState.player.roleType != 1 && GameState.player.roleType != 5 && GameState.player.roleType != 6 && GameState.player.roleType != 7) {
                    GameState.player.altSprite.draw(canvas, 53, this.topY + 70, true);
                    // (frameCounter & 7) < 4 is true on four frames out of every eight, so the
                    // animation runs at half the frame rate in bursts of four.
                    if ((GameState.frameCounter & 7) < 4) {
                        GameState.player.altSprite.nextFrame();
                    }
                } else {
                    GameState.player.sprite.draw(canvas, 53, this.topY + 70, true);
                    if ((GameState.frameCounter & 7) < 4) {
                        GameState.player.sprite.nextFrame();
                    }
                }
                DrawUtil.setColor(16777215);
                int startIndex2 = contentY2 + 7;
                for (int i = 0; i < 10; i++) {
                    int path, startIndex3;
                    // Slots 0 to 5 form three rows of two cells, 72 pixels apart and 22 pixels
                    // down per row. Slots 6 to 9 form a fourth row of four cells, 24 pixels apart.
                    // itemFlags needs at least 10 entries.
                    if (i <= 1) {
                        startIndex3 = this.contentX2 + 72 * i;
                        path = this.contentY2;
                    } else if (i <= 3) {
                        startIndex3 = this.contentX2 + 72 * (i - 2);
                        path = this.contentY2 + 22;
                    } else if (i <= 5) {
                        startIndex3 = this.contentX2 + 72 * (i - 4);
                        path = this.contentY2 + 44;
                    } else {
                        startIndex3 = this.contentX2 + 24 * (i - 6);
                        path = this.contentY2 + 66;
                    }

                    drawCloseButton(startIndex3, path, 3, 0);
                    StringUtils.drawCursorCell(startIndex3 + 2, path + 2, itemFlags[i]);
                    if (this.focusArea == 2 && this.selection[2] == i) {
                        drawCloseButton(startIndex3 + 1, path + 1, 3, 1);
                    }

                    if (GameLoop.touchX > 0 && StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, startIndex3, path, 24, 24)) {
                        // Same two-tap rule as the lists: the first tap selects a slot, and a
                        // second tap on it fires -6 with focus on the slot area.
                        if (selection[2] == i) {
                            this.focusArea = 2;
                            GameLoop.pendingAction = -6;
                        }
                        selection[2] = i;
                        GameLoop.touchX = -1;
                    }
                }
                DrawUtil.drawBitmapAnchored(menu35Icon, this.contentX2, startIndex2 + 90, 0);
                DrawUtil.drawString("头部", 190, 113, 17);
                DrawUtil.drawString("上身", 190, 128, 17);
                DrawUtil.drawString("下身", 190, 143, 17);
                DrawUtil.drawString("武器", 190, 158, 17);

                DrawUtil.clipRect(160, 111, 10, 16);//左箭头
                Icons.draw(canvas, 4, 160, 111);
                DrawUtil.clipRect(210, 111, 10, 16);//右箭头
                Icons.draw(canvas, 5, 210, 111);
                DrawUtil.clipRect(160, 126, 10, 16);//左箭头
                Icons.draw(canvas, 4, 160, 126);
                DrawUtil.clipRect(210, 126, 10, 16);//右箭头
                Icons.draw(canvas, 5, 210, 126);
                DrawUtil.clipRect(160, 141, 10, 16);//左箭头
                Icons.draw(canvas, 4, 160, 141);
                DrawUtil.clipRect(210, 141, 10, 16);//右箭头
                Icons.draw(canvas, 5, 210, 141);
                DrawUtil.clipRect(160, 156, 10, 16);//左箭头
                Icons.draw(canvas, 4, 160, 156);
                DrawUtil.clipRect(210, 156, 10, 16);//右箭头
                Icons.draw(canvas, 5, 210, 156);

                // selection[0] below 7 outlines a box 25 pixels per step from y 45. Higher values
                // use a 30-pixel step, offset so that 7 lands at y 215.
                if (this.selection[0] < 7) {
                    DrawUtil.strokeRect(120, selection[0] * 25 + 45, 60, 20);
                } else {
                    DrawUtil.strokeRect(20, (selection[0] - 5) * 30 + 155, 60, 20);
                }
                int rowY = startIndex2 + 92;
                // selection[0] values 4 to 7 are the four equipment rows, 0 to 2 are the stat rows
                // and 3 is the confirm button. A left arrow sets action 4 and a right arrow sets
                // action 2.
                for (int i = 4; i < 8; i++) {
                    // The clip is widened each pass because the arrow icons before the loop left
                    // it on a 10x16 cell.
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    if (GameLoop.touchX > 0) {
                        if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, 172, rowY - 15, 20, 20)) {
                            this.focusArea = 0;
                            GameLoop.pendingAction = 4;
                            this.selection[0] = i;
                            GameLoop.touchX = -1;
                        } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, 203, rowY - 15, 20, 20)) {
                            this.focusArea = 0;
                            GameLoop.pendingAction = 2;
                            this.selection[0] = i;
                            GameLoop.touchX = -1;
                        }
                    }
                    if (this.focusArea == 0 && this.selection[0] == i) {
                        DrawUtil.strokeRect(this.contentX2 + 160, rowY - 15, 40, 14);
                    }
                    rowY += 16;
                }
                // The row position is reset because the equipment loop advanced it by four rows.
                rowY = startIndex2 + 92;
                for (int i = 0; i < 3; i++) {
                    StringUtils.drawNumber(iconIds[i], this.contentX2 + 50, rowY, 0);
                    DrawUtil.clipRect(this.contentX2 + 35, rowY - 6, 10, 16);
                    Icons.draw(canvas, 4, this.contentX2 + 35, rowY - 6);
                    DrawUtil.clipRect(this.contentX2 + 65, rowY - 6, 10, 16);
                    Icons.draw(canvas, 5, this.contentX2 + 65, rowY - 6);
                    // The clip is widened after the arrow icons so the focus outline below is not
                    // cut to the icon cell.
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    if (GameLoop.touchX > 0) {
                        if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX2 + 35, rowY - 6, 10, 16)) {
                            this.selection[0] = i;
                            this.focusArea = 0;
                            GameLoop.pendingAction = 4;
                            GameLoop.touchX = -1;
                        } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX2 + 65, rowY - 6, 10, 16)) {
                            this.selection[0] = i;
                            this.focusArea = 0;
                            GameLoop.pendingAction = 2;
                            GameLoop.touchX = -1;
                        }
                    }
                    if (this.focusArea == 0 && this.selection[0] == i) {
                        DrawUtil.strokeRect(this.contentX2 + 34, rowY - 6, 40, 16);
                    }
                    rowY += 16;
                }

                DrawUtil.drawBitmapAnchored(menu34Icon, this.contentX2 + 95, this.contentY2, 0);
                // iconIds[0] to iconIds[2] are compared with the stored stats. The numbers are
                // grey while unchanged and white once edited. iconIds needs at least four entries.
                if (iconIds[0] == GameState.firstStat && iconIds[1] == GameState.secondStat && iconIds[2] == GameState.thirdStat) {
                    DrawUtil.setColor(7367017);
                } else {
                    DrawUtil.setColor(16777215);
                }

                startIndex2 = this.contentY2 + 3;
                // levelIndex is zero-based and is shown one-based.
                StringUtils.drawNumber(GameState.levelIndex + 1, this.contentX2 + 138, startIndex2, 0);
                // Each += 16 inside the argument moves down one 16-pixel row before that value is
                // drawn.
                StringUtils.drawNumber(GameState.freePoints, this.contentX2 + 138, startIndex2 += 16, 0);
                StringUtils.drawNumber(GameState.player.primaryValue + 1, this.contentX2 + 138, startIndex2 += 16, 0);
                DrawUtil.drawString("/", this.contentX2 + 155, startIndex2 - 4, 0);
                StringUtils.drawNumber(RoleSprite.startLevel, this.contentX2 + 162, startIndex2, 0);

                StringUtils.drawNumber(GameState.player.secondaryValue + 1, this.contentX2 + 138, startIndex2 += 16, 0);
                DrawUtil.drawString("/", this.contentX2 + 155, startIndex2 - 4, 0);
                StringUtils.drawNumber(RoleSprite.maxLevel, this.contentX2 + 162, startIndex2, 0);

                StringUtils.drawNumber(RoleSprite.getSliceIdA(), this.contentX2 + 138, startIndex2 += 16, 0);

                StringUtils.drawNumber(RoleSprite.getSliceIdB(), this.contentX2 + 138, startIndex2 += 16, 0);
                // This is the last row, so the offset is added without being stored.
                StringUtils.drawNumber(iconIds[3], this.contentX2 + 138, startIndex2 + 16, 0);

                DrawUtil.setColor(859420);
                for (int i = 0; i < 5; i++) {
                    // (i + 1 << 4) is (i + 1) * 16, one line per 16-pixel stat row. For example, i
                    // = 0 gives contentY2 + 12.
                    DrawUtil.strokeLine(this.contentX2 + 90, contentY2 + (i + 1 << 4) - 4, GameLoop.screenWidth - 10, contentY2 + (i + 1 << 4) - 4);//横线
                }
                for (int i = 0; i < 3; i++) {
                    DrawUtil.strokeLine(contentX2, contentY2 + (i + 6 << 4) - 4, GameLoop.screenWidth - 10, contentY2 + (i + 6 << 4) - 4);//横线
                }
                DrawUtil.strokeLine(contentX2 + 90, contentY2 - 2, contentX2 + 90, contentY2 + 143);//竖线
                DrawUtil.strokeLine(contentX2 + 128, contentY2 - 2, contentX2 + 128, contentY2 + 143);//竖线
                DrawUtil.setColor(4539717);
                DrawUtil.fillRect(contentX2 + 91, contentY2 + 109, 37, 15);//确定按钮背景

                DrawUtil.setColor(7367017);
                DrawUtil.strokeRect(contentX2 + 91, contentY2 + 109, 37, 15);//确定按钮边框灰色
                if (focusArea == 0 && selection[0] == 3) {
                    DrawUtil.setColor(16776960);
                } else {
                    DrawUtil.setColor(7367017);
                }
                DrawUtil.strokeRect(contentX2 + 90, contentY2 + 108, 38, 16);//确定按钮外框
                // The confirm label is highlighted when it has focus or when any stat differs from
                // the stored values.
                if (focusArea == 0 && selection[0] == 3 || iconIds[0] != GameState.firstStat || iconIds[1] != GameState.secondStat || iconIds[2] != GameState.thirdStat) {
                    DrawUtil.setColor(16776960);
                } else {
                    DrawUtil.setColor(7367017);
                }

                DrawUtil.drawString("确定", contentX2 + 95, contentY2 + 108, 0);//确定文字
                if (GameLoop.touchX > 0 && StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2 + 90, contentY2 + 108, 38, 16)) {
                    focusArea = 0;
                    selection[0] = 3;
                    GameLoop.pendingAction = -6;
                    GameLoop.touchX = -1;
                }
                drawFrame(0, itemCount + 163, GameLoop.screenWidth, GameLoop.screenHeight - itemCount - 165, canvas);
                drawScrollLines(canvas, 15, itemCount + 168, GameLoop.screenWidth - 30, GameLoop.screenHeight - itemCount - 175);
                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }

            } else if (mode == 7) {
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

                drawFrame(originX, topY, 174, StringUtils.fontHeight + 10, canvas);
                int startIndex1 = contentX2;
                DrawUtil.setColor(13211748);
                // Shop types 2, 89, 90 and 91 share the storage title. Any type not listed here
                // falls back to the plain shop title.
                if (GameState.shopType == 2 || GameState.shopType == 89 || GameState.shopType == 90 || GameState.shopType == 91) {
                    DrawUtil.drawString("仓库", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.shopType == 88) {
                    DrawUtil.drawString("寄卖", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.shopType == 93) {
                    DrawUtil.drawString("寄卖回收", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.shopType == 81) {
                    DrawUtil.drawString("积分商城", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.shopType == 85) {
                    DrawUtil.drawString("VIP商店", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else {
                    DrawUtil.drawString("商店", GameLoop.screenWidth >> 1, topY + 5, 17);
                }

                drawFrame(0, topY + 13 + StringUtils.fontHeight, GameLoop.screenWidth, 160, canvas);
                this.drawItemGrid(canvas, startIndex1, topY + 21 + StringUtils.fontHeight, 2, 0, true, 0);

                DrawUtil.setColor(16777215);
                DrawUtil.drawString("金币：", startIndex1 + 5, topY + 84, 0);
                // Each currency label is taken as three characters wide (textScale * 3), and the
                // next label starts 20 pixels after its number.
                StringUtils.drawNumber(GameState.gold, startIndex1 + 5 + StringUtils.textScale * 3, topY + 92, 0);
                DrawUtil.drawString("元宝：", startIndex1 + 5 + StringUtils.textScale * 3 + 20, topY + 84, 0);
                StringUtils.drawNumber(GameState.ingots, startIndex1 + 5 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3, topY + 92, 0);
                DrawUtil.drawString("铜币：", startIndex1 + 5 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3 + 20, topY + 84, 0);
                StringUtils.drawNumber(GameState.copper, startIndex1 + 5 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3, topY + 92, 0);
                DrawUtil.setColor(859420);

                DrawUtil.strokeLine(5, topY + 84, GameLoop.screenWidth - 5, topY + 84);
                this.drawItemGrid(canvas, startIndex1, topY + 180 - 94 + StringUtils.fontHeight, 4, 2, false, 1);

                drawFrame(0, topY + 180 + StringUtils.fontHeight, GameLoop.screenWidth, GameLoop.screenHeight - (topY + 180 + StringUtils.fontHeight), canvas);

                DrawUtil.setColor(859420);

                drawScrollLines(canvas, 15, topY + 190 + StringUtils.fontHeight, GameLoop.screenWidth - 30, (GameLoop.screenHeight - (topY + 210 + StringUtils.fontHeight)) / 2);

                if (this.focusArea == 1) {
                    this.drawItemList(canvas);
                }
            } else if (mode == 8 || mode == 18) {
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                drawFrame((StringUtils.textScale << 1) + 15, 0, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15 << 1), StringUtils.fontHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                if (mode == 8) {
                    DrawUtil.drawString("4关系", 4, 2, 0);
                    DrawUtil.drawString("聊天室", GameLoop.screenWidth >> 1, 2, 17);
                    DrawUtil.drawString("6档案", GameLoop.screenWidth - ((StringUtils.textScale << 1) + 11), 2, 0);
                } else {
                    DrawUtil.drawString("4任务", 4, 2, 0);
                    DrawUtil.drawString("我的社交", GameLoop.screenWidth >> 1, 2, 17);
                    DrawUtil.drawString("6聊天", GameLoop.screenWidth - ((StringUtils.textScale << 1) + 11), 2, 0);
                }

                if (GameLoop.touchX > 0) {
                    if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (StringUtils.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((StringUtils.textScale << 1) + 15), 0, (StringUtils.textScale << 1) + 25, StringUtils.fontHeight + 5)) {
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                this.drawTabHeader(canvas);
                drawFrame(0, this.contentY2, GameLoop.screenWidth, GameLoop.screenHeight - this.contentY2, canvas);
                drawList(canvas, GameLoop.screenWidth - (this.contentX2 << 1), GameLoop.screenHeight - this.contentY2);

                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }
                // With focusArea 3, up to seven extras lines are shown from scrollOffsets[3]
                // onwards. The frame is sized to the line count when under 7 lines, and to 9 lines
                // otherwise to make room for the page hint.
                if (focusArea == 3 && extras != null) {
                    StringUtils.drawFrame(50, 50, StringUtils.textScale * 10, (extras.length < 7 ? extras.length : 9) * StringUtils.fontHeight);
                    DrawUtil.setColor(16777215);

                    int x = 53, y = 50;

                    for (int i = scrollOffsets[3]; i < extras.length && i < scrollOffsets[3] + 7; i++, y += StringUtils.fontHeight) {
                        StringUtils.drawTextWithIcons(canvas, 16777215, extras[i], x, 3 + y);
                    }

                    if (extras.length > 7) {
                        DrawUtil.drawString("请按5键翻页", 53, StringUtils.fontHeight * 8 + 47, 0);
                    }
                }
            } else if (mode == 9 || mode == 12) {
                this.drawDialog(canvas);
            } else if (mode == 10) {
                this.drawOptionMenu(canvas);
            } else if (mode == 11) {
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, contentY2 + 30, GameLoop.screenWidth, StringUtils.fontHeight + 20);
                drawFrame(0, topY - 10, GameLoop.screenWidth, StringUtils.fontHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                // The title is centred from its character count times textScale, not from a
                // measured width.
                DrawUtil.drawString(labels[0], (GameLoop.screenWidth - labels[0].length() * StringUtils.textScale) >> 1, topY - 9, 0);
                drawFrame(0, topY + StringUtils.fontHeight, GameLoop.screenWidth, 49, canvas);

                DrawUtil.setColor(12763071);
                this.drawItemGrid(canvas, 20, contentY2, 2, 2, true, 3);

                DrawUtil.setColor(16777215);
                DrawUtil.drawString("金币：", 15, contentY2 + 41, 0);
                StringUtils.drawNumber(GameState.gold, 15 + StringUtils.textScale * 3, contentY2 + 49, 0);
                DrawUtil.drawString("元宝：", 15 + StringUtils.textScale * 3 + 20, contentY2 + 41, 0);
                StringUtils.drawNumber(GameState.ingots, 15 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3, contentY2 + 49, 0);
                DrawUtil.drawString("铜币：", 15 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3 + 25, contentY2 + 41, 0);
                StringUtils.drawNumber(GameState.copper, 15 + StringUtils.textScale * 3 + 20 + StringUtils.textScale * 3 + 25 + StringUtils.textScale * 3, contentY2 + 49, 0);
                drawFrame(0, contentY2 + 43 + StringUtils.fontHeight, GameLoop.screenWidth, 120, canvas);
                DrawUtil.setColor(859420);
                this.drawScrollLines(canvas, 10, contentY2 + 53 + StringUtils.fontHeight, GameLoop.screenWidth - 20, 100);

                if (this.focusArea == 1) {
                    this.drawItemList(canvas);
                }
            } else if (mode == 13) {
                this.drawSkillPage(canvas);
            } else if (mode == 14) {
                this.drawChatPage(canvas);
            } else if (mode == 15 || mode == 24) {
                this.drawMainMenu(canvas);
            } else if (mode == 16) {
                this.drawDetailPanel(canvas);
            } else if (mode == 19) {
                this.drawListScreen(canvas);
            } else if (mode == 20) {
                this.drawItemPage(canvas);
            } else if (mode == 21) {
                this.drawTaskList(canvas);
            } else if (mode == 22 || mode == 23) {
                this.drawCharacterScreen(canvas);
            } else if (mode == 25) {
                this.drawScoreList(canvas);
            }
        } catch (Exception e) {
            Logger.logError("menuType==" + MenuRenderer.mode, e);
            e.printStackTrace();
        }
    }
}
