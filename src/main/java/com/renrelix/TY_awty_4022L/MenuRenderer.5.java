package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;

public final class MenuRenderer
{
  private static int originX;

  private static int topY;

  private static int boxWidth; // width of box

  private static int boxHeight; // height of box

  private static int contentX;

  private static int contentY;

  private static int contentX2;

  private static int contentY2;

  private static int rowHeight;

  static boolean active;

  private static int itemIndex;

  protected static boolean compact;

  protected static boolean hasBanner;

  protected static int mode;

  public static short[] prices =
  { 499, 999, 1599, 99 };

  static int[] costs;

  private static Bitmap cachedBitmap;

  private String[] labels;

  private String[] labels2;

  private int visibleCount;

  protected int focusArea;

  protected int[] selection = new int[4];

  private int[] scrollState = new int[4];

  protected final void updateScroll(int index, int offset)
  {
    // Scrolling only moves once the selection has reached the visible row count, and a target
    // below zero is ignored. For example, index 2 with offset -3 leaves scrollState unchanged.
    if (selection[2] >= visibleCount && (index + offset >= 0))
    {
      scrollState[2] = index + offset;
    }
  }

  /**
   * Clears all three scroll slots but sets only the first two selection slots, so selection[2]
   * keeps its previous value.
   */
  protected final void setLayout(int x, int y, int z)
  {
    focusArea = x;
    selection[0] = y;
    selection[1] = z;
    scrollState[0] = 0;
    scrollState[1] = 0;
    scrollState[2] = 0;
  }

  /**
   * Lays out the menu for the given mode: stores the labels and lines, resets the box to its default size and sets
   * the positions and the number of visible rows for that mode.
   *
   * @param mode
   *          the mode
   * @param labels
   *          list labels
   * @param items
   *          list items
   */
  protected final void initLayout(int mode, String[] labels, String[] items)
  {
    focusArea = 0;
    itemIndex = 0;

    // The mode field is static, so this.mode and MenuRenderer.mode read the value stored here.
    // Every later branch tests the new mode, and each initLayout call overwrites the layout shared
    // by all instances.
    MenuRenderer.mode = mode;

    if (this.mode != 17)
    { // mode 17 keeps the previous state
      reset();
    }

    this.labels = labels;
    setLines(items);
    // set drawing arguments
    originX = 0;
    topY = 0;
    boxWidth = 176;
    boxHeight = 180;
    // box centred on the screen
    int w1 = GameCanvas.screenWidth - boxWidth >> 1;
    int h1 = GameCanvas.screenHeight - boxHeight >> 1;

    // When the screen is under 182 pixels tall, the box starts 3 pixels above the top instead of
    // at a computed offset.
    if (h1 <= 0)
      h1 = -3;

    /*
     * from here on, set arguments specific to each menu type
     */

    if (this.mode == 0)
    {
      focusArea = 1;
      // One row less than the number of rows that fit on the screen.
      visibleCount = (GameCanvas.screenHeight / rowHeight) - 1;
      int len = items.length;
      if (len > visibleCount)
      {
        // This is (5 * charWidth + 6) * 2, because the shift applies to the whole sum. With
        // charWidth 6 this gives 72, so on a 240-wide screen contentX = 84.
        contentX = GameCanvas.screenWidth - ((TextUtil.charWidth << 2) + TextUtil.charWidth + 6 << 1) >> 1;
        contentY = (GameCanvas.screenHeight - (rowHeight * visibleCount)) >> 1;
      }
      else
      {
        contentX = GameCanvas.screenWidth - (TextUtil.charWidth << 2) - 8 >> 1;
        contentY = GameCanvas.screenHeight - (len * rowHeight) >> 1;
      }
      if (contentY < 0)
        contentY = 0;
    }
    else if (this.mode == 1)
    {
      originX = GameCanvas.screenWidth - 45 - (TextUtil.charWidth << 1) - 0;
      topY = GameCanvas.viewHeight - 10;
      visibleCount = 5;
      scrollState[0] = 1;
      selection[0] = 1;
    }
    else if (this.mode == 2)
    {
      originX = 32;
      topY = h1 + 10;
      contentX = contentX2 = 20;
      visibleCount = (GameCanvas.screenHeight - topY - 6 - rowHeight)
          / rowHeight;
      // Capped at 9 rows.
      visibleCount = visibleCount < 9 ? visibleCount : 9;

      if (labels != null && labels[0] != null && labels.length == 1)
      {
        int width = (int) GameCanvas.textPaint.measureText(labels[0]);

        if (width > GameCanvas.screenWidth - originX - originX)
        {
          // the single label is too wide: wrap it over several rows
          this.labels = TextUtil.splitToWidth(
              labels[0],
              GameCanvas.screenWidth - originX - originX - 4);
          // Each extra wrapped line takes one visible row. Three wrapped lines remove two rows.
          visibleCount -= this.labels.length - 1;
        }
        else
        {
          contentX = GameCanvas.screenWidth - width >> 1;
        }
      }

      contentY2 = topY + rowHeight;
      focusArea = 2;
      if (hasBanner)
      {
        visibleCount -= 2;
      }
      // Compact mode sets a fixed 4 rows, replacing the banner reduction above.
      if (compact)
        visibleCount = 4;
    }
    else if (this.mode == 3)
    {
      selection[2] = 0;
      visibleCount = ((GameCanvas.screenHeight - 30) / TextUtil.rowOffset);
    }
    else if (this.mode == 4)
    {
      focusArea = 1;
      GameCanvas.textPaint.measureText("2");
      byte charWidth = TextUtil.charWidth;
      byte charWidthCopy = TextUtil.charWidth;
      labels2[2].length();
      contentX = (GameCanvas.screenWidth - 150) >> 1;
      contentY = GameCanvas.screenHeight - (rowHeight << 2) + 4 >> 1;
      visibleCount = items.length;
    }
    else if (this.mode == 5 || this.mode == 17)
    {
      visibleCount = (GameCanvas.viewHeight / rowHeight) - 1;
      visibleCount = visibleCount > 9 ? 9 : visibleCount;
      originX = 10;
      topY = TextUtil.rowOffset + 6;
    }
    else if (this.mode == 6)
    {
      originX = (w1 + 4);
      topY = TextUtil.rowOffset + 3;
      contentX = (GameCanvas.screenWidth - (TextUtil.charWidth << 2) >> 1);
      contentY = h1 + 30;
      contentX2 = 10;
      contentY2 = topY + 10;
      visibleCount = 10;
    }
    else if (this.mode == 7)
    {
      // Only originX keeps w1 + 1, because contentX2 is overwritten on the next line.
      contentX2 = originX = w1 + 1;
      contentX2 = 20;
      topY = 2;
      contentX = (GameCanvas.screenWidth - (TextUtil.charWidth << 2) >> 1);
      contentY = h1 + 30;
      contentY2 = h1 + 60;
      visibleCount = 32;
    }
    else if (this.mode == 8 || this.mode == 18)
    {
      originX = 10;
      topY = TextUtil.rowOffset + 7;
      contentX2 = 20;
      contentY2 = (TextUtil.rowOffset << 1) + 12;
      focusArea = 2;
      visibleCount = (GameCanvas.viewHeight - contentY2) / rowHeight;
    }
    else if (this.mode == 10)
    {
      contentX2 = w1;
      contentX = 0;
      contentY = GameCanvas.screenHeight - (rowHeight * items.length);
    }
    else if (this.mode == 11)
    {
      focusArea = 2;
      contentX = (GameCanvas.screenWidth - (TextUtil.charWidth << 2) >> 1);
      originX = 6 + w1;
      topY = h1 + 25;
      contentX2 = w1 + 9;
      contentY = contentY2 = topY + rowHeight + 6;
    }
    else if (this.mode == 9 || this.mode
        == 12)
    {
      visibleCount = 5;
      focusArea = 2;
      originX = 5;
      // Centres a 208-pixel-tall area. On views shorter than 208 the shift keeps the sign, so topY
      // can drop below 10.
      topY = (GameCanvas.viewHeight - 208 >> 1) + 10;
      contentX2 = 15 + originX;
    }
    else if (this.mode == 13)
    {
      originX = 20;
      topY = TextUtil.rowOffset + 7;
      contentX = (GameCanvas.screenWidth - (TextUtil.charWidth << 2) >> 1);
      contentY = h1 + 30;
      contentX2 = w1 + 6;
      contentY2 = h1 + 21;
      visibleCount = 12;
    }
    else if (this.mode == 14)
    {
      originX = 20;
      contentX2 = w1 + 6;
      contentY2 = h1 + 5
          + (TextUtil.rowOffset << 1);
      visibleCount = (GameCanvas.viewHeight - TextUtil.rowOffset
          - 5) / TextUtil.rowOffset;
      focusArea = 2;
    }
    else if (this.mode == 15 || this.mode == 24)
    {
      contentX = (GameCanvas.screenWidth - (TextUtil.charWidth << 2) >> 1);
      contentY = h1 + 30;
      contentX2 = w1 + 12;
      // topY is assigned inside this expression, and contentY2 is built on the new value.
      contentY2 = (topY = TextUtil.rowOffset + 5) + TextUtil.rowOffset + 7;
      originX = 15;
      visibleCount = 6;
    }
    else if (this.mode == 16)
    {
      originX = (GameCanvas.screenWidth -
          (int) GameCanvas.textPaint.measureText(labels[1])) >> 1;
      topY = 3;
      contentX2 = w1 + 3;
      contentY2 = topY + TextUtil.rowOffset + 25;
    }
    else if (this.mode == 19)
    {
      originX = 20;
      topY = (GameCanvas.viewHeight - 208 >> 1) + 20;
    }
    else if (this.mode == 22
        || this.mode == 23)
    {
      focusArea = 2;
      GameState.skills.effect = new SkillEffect("sk1", 0);
    }
    else if (this.mode == 20)
    {
      originX = 0;
      if (GameCanvas.viewHeight < 320)
      {
        // A negative offset lines up the bottom of a 320-pixel-tall area with the bottom of the
        // view. A view 300 tall gives topY = -20.
        topY = GameCanvas.viewHeight - 320;
      }
      else
      {
        topY = 0;
      }
      focusArea = 2;
      int i = -1;
      // shop id 99 selects the first entry
      if (Integer.parseInt(GameState.shopIds[0]) == 99)
      {
        i = 0;
      }
      else
      {
        // parseInt throws NumberFormatException if shopIds[0] is not an integer.
        i = Integer.parseInt(GameState.shopIds[0]);
      }
      // Both branches assign i, so the initial -1 never reaches selection[2].
      selection[2] = i;
    }
    else if (MenuRenderer.mode == 21)
    {
      visibleCount = (GameCanvas.viewHeight
          - rowHeight - 22)
          / rowHeight;
      scrollState[2] = 0;
      focusArea = 0;
      selection[2] = 0;

      // current value of each option, by row
      if (GameState.soundOn)
        costs[0] = 0;
      else
        costs[0] = 1;
      // For on/off options, 0 means enabled. costs needs at least 15 entries, and slots 3, 5, 9,
      // 12 and 13 are left unchanged.
      if (GameState.musicOn)
        costs[2] = GameState.musicVolume;
      else
        costs[2] = 0;
      // Speed 2 maps to 0, speed 4 to 1, and any other speed to 2.
      if (GameState.animationSpeed == 2)
        costs[1] = 0;
      else if (GameState.animationSpeed == 4)
        costs[1] = 1;
      else
        costs[1] = 2;

      if (GameState.pauseMode == 1)
        costs[4] = 0;
      else
        costs[4] = 1;
      if (GameState.chatMode == 1)
        costs[6] = 0;
      else
        costs[6] = 1;
      costs[7] = GameState.dialogAlpha;
      costs[8] = GameState.textAlpha;
      if (GameState.showHitText)
        costs[10] = 0;
      else
        costs[10] = 1;
      if (GameState.acceptTrades)
        costs[11] = 0;
      else
        costs[11] = 1;
      if (GameState.showAll)
        costs[14] = 0;
      else
        costs[14] = 1;
    }
    else if (MenuRenderer.mode == 25)
    {
      visibleCount = (GameCanvas.screenHeight - rowHeight * 3 - 22) / rowHeight;
      scrollState[2] = 0;
      focusArea = 0;
      selection[2] = 0;
    }
    else
    {
      focusArea = 2;
      visibleCount = (GameCanvas.viewHeight / rowHeight) - 2;
    }
  }
}
