package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class MenuRenderer
{
	//全局变量
	private static boolean flagBonus;
	private static int originX;
	private static int topY;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	private static int contentX2;
	private static int contentY2;
	private static int rowHeight;
	static boolean active;
	private static int itemIndex;
	static int fontHeight;
	public static int count;
	protected static AnimatedSprite[] items2;
	static boolean hasChanged;
	protected static int[] iconIds;
	protected static boolean compact;
	protected static Bitmap background;
	protected static boolean hasBanner;
	protected static String title;
	protected static int mode;
	protected static boolean closeRequested;
	protected static boolean confirmed;
	private static int lastSelected;
	private static int lastIndex;
	public static short[] prices = {499, 999, 1599, 99};
	static int[] costs;
	static boolean active2;
	private static Bitmap cheng1Icon;
	private static Bitmap cheng2Icon;
	private static Bitmap menuTile;
	private static Bitmap menuCorner;
	private static Bitmap menuFrame;
	private static Bitmap arrowLeft;
	private static Bitmap arrowRight;
	private static Bitmap yesButton;
	private static Bitmap noButton;
	private static Bitmap menu34Icon;
	private static Bitmap menu35Icon;
	private static Bitmap menu43Icon;
	private short[] itemFlags;
	private String[] labels;
	private String[] codes;
	private String[] items;
	private int offset;
	private String[] labels2;
	private String[] descriptions;
	private String[] answers;
	private String[] extras;
	private int visibleCount;
	private String[][] itemVariants;
	private int itemCount;
	protected int focusArea;
	private int[][] grid2;
	private String[][] grid;
	protected int[] selection = new int[4];
	private int[] scrollOffsets = new int[4];

	static {
		// Only indices 1, 8, 9 and 13 start with a nonzero cost; the others are 0.
		int[] initialCosts = new int[15];
		initialCosts[1] = 1;
		initialCosts[8] = 2;
		initialCosts[9] = 2;
		initialCosts[13] = 1;
		costs = initialCosts;
		active2 = true;
		cheng1Icon = GameDisplay.loadBitmap("cheng1");
		cheng2Icon = GameDisplay.loadBitmap("cheng2");
		menuTile = GameDisplay.loadBitmap("menu1");
		menuCorner = GameDisplay.loadBitmap("menu2");
		menuFrame = GameDisplay.loadBitmap("menu4");
		arrowLeft = GameDisplay.loadBitmap("menu25");
		arrowRight = GameDisplay.loadBitmap("menu26");
		yesButton = GameDisplay.loadBitmap("yes");
		noButton = GameDisplay.loadBitmap("no");
		GameDisplay.loadBitmap("chat");
		menu34Icon = GameDisplay.loadBitmap("menu34");
		menu35Icon = GameDisplay.loadBitmap("menu35");
		menu43Icon = GameDisplay.loadBitmap("menu43");
	}

	/**
	 * rowHeight is static, so every new instance reloads it from the current row offset.
	 */
	public MenuRenderer() {
		try {
			rowHeight = GameDisplay.rowOffset;
		} catch (Exception e) {}
	}

	/**
	 * Clips to one 19x19 cell. Frame count 0 draws the slot background offset from the cell; any
	 * other value draws the selection icon. The full-screen clip is restored afterwards.
	 */
	protected static void lddrefresh(int a1, int a2, int a3, int framecount) {
		if (framecount == 0) {
			DrawUtil.clipRect(a1, a2, 19, 19);
			DrawUtil.drawBitmapAnchored(Icons.slotBackground, a1 - 20, a2 - 46, 0);
		} else {
			DrawUtil.clipRect(a1, a2, 19, 19);
			DrawUtil.drawBitmapAnchored(menu43Icon, a1, a2, 0);
		}
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}
	/**
	 * Fills the interior inset by 3 px, then tiles the edges every 15 px, keeping 10 px clear at
	 * each end for corners. Heights under 50 use the small corner bitmap; taller frames use the
	 * larger one placed 16 and 17 px in.
	 */
	protected static void drawFrame(int x, int y, int width, int height, Canvas canvas) {
		DrawUtil.setColor(0);
		DrawUtil.fillRect(x + 3, y + 3, width - 6, height - 6);
		if (height < 50) { //small height - simplified frame
			for (int i = x + 10; i < x + width - 10; i += 15) {
				DrawUtil.drawBitmapAnchored(menuTile, i, y, 0);
				GameDisplay.drawBitmapRotated(menuTile, i, y + height - 5, 2);
			}
			for (int i = y + 10; i < y + height - 10; i += 15) {
				GameDisplay.drawBitmapRotated(menuTile, x, i, 3);
				GameDisplay.drawBitmapRotated(menuTile, x + width - 5, i, 1);
			}
			DrawUtil.drawBitmapAnchored(menuCorner, x + width - 10, y, 0);
			GameDisplay.drawBitmapRotated(menuCorner, x, y + height - 10, 2);
			GameDisplay.drawBitmapRotated(menuCorner, x, y, 3);
			GameDisplay.drawBitmapRotated(menuCorner, x + width - 10, y + height - 10, 1);
		} else { //large height - full corner rendering
			for (int i = x + 10; i < x + width - 10; i += 15) {
				DrawUtil.drawBitmapAnchored(menuTile, i, y, 0);
				GameDisplay.drawBitmapRotated(menuTile, i, y + height - 5, 2);
			}
			for (int i = y + 10; i < y + height - 10; i += 15) {
				GameDisplay.drawBitmapRotated(menuTile, x, i, 3);
				GameDisplay.drawBitmapRotated(menuTile, x + width - 5, i, 1);
			}
			GameDisplay.drawBitmapRotated(menuFrame, x + width - 16, y, 3);
			GameDisplay.drawBitmapRotated(menuFrame, x, y, 2);
			DrawUtil.drawBitmapAnchored(menuFrame, x + width - 16, y + height - 17, 0);
			GameDisplay.drawBitmapRotated(menuFrame, x, y + height - 17, 4);
		}
	}
	/**
	 * A tap on the 52x25 button clears the dialog state and sets mode to -1.
	 */
	protected static void drawNoButton(int a1, int a2, boolean a3) {
		DrawUtil.clipRect(a1, a2, 52, 25);
		DrawUtil.drawBitmapAnchored(noButton, a1 + 9, a2 + 4, 0);
		if (GameLoop.touchX > 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, a1, a2, 52, 25)) {
				MessageBubble.initialized = false;
				mode = -1;
				GameState.dialogIndex = -1;
				GameState.dialogActive = false;
				GameState.dialogStep = 1;
				GameState.dialogWaiting = false;
				GameState.dialogChoice = -1;
				GameLoop.touchX = -1;
				compact = false;
			}
		}
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}
	/**
	 * A tap on the left arrow posts -6 and on the right arrow posts -7, consuming the tap either
	 * way.
	 */
	protected static void drawArrowButton(int x, int y, boolean isLeft, Canvas canvas) {
		DrawUtil.clipRect(x, y, 30, 18);
		drawFrame(x, y, 30, 18, canvas);
		if (isLeft) {
			DrawUtil.drawBitmapAnchored(arrowLeft, x + 9, y + 4, 0);
			if (GameLoop.touchX > 0) {
				if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, x, y, 30, 18)) {
					GameLoop.pendingAction = -6;
					GameLoop.touchX = -1;
				}
			}
		} else {
			DrawUtil.drawBitmapAnchored(arrowRight, x + 9, y + 4, 0);
			if (GameLoop.touchX > 0) {
				if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, x, y, 30, 18)) {
					GameLoop.pendingAction = -7;
					GameLoop.touchX = -1;
				}
			}
		}
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}
	private void drawList(Canvas canvas, int x, int y) {
		int startY = contentY2 + 2;
		int bannerHeight = 0;
		if (hasBanner && background != null) {
			bannerHeight = background.getHeight();
			startY += bannerHeight;
			// The shift binds looser than the minus, so this is (x - width) / 2. For example, x
			// 200 and width 120 centre the banner at +40. It is also centred vertically in a 37 px
			// band.
			DrawUtil.drawBitmapAnchored(background, contentX2 + (x - background.getWidth() >> 1), contentY2 + (37 - bannerHeight >> 1), 0);
			DrawUtil.setColor(0xC99864);
			DrawUtil.strokeLine(contentX2, startY + 3, contentX2 + x, startY + 3);
			startY += 6;
		}
		// In mode 2, every label after the first pushes the list down by one row.
		if (mode == 2 && labels.length > 1) {
			startY += rowHeight * (labels.length - 1);
		}
		if (GameLoop.touchX >= 0) {
			// The bottom-right 50x40 area is checked first, so a tap in the 18 px where it
			// overlaps the area above gives action 3.
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 40, 50, 40)) {
				GameLoop.pendingAction = 3;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50,
					GameLoop.screenHeight - 62, 50, 40)) {
				GameLoop.pendingAction = 1;
				GameLoop.touchX = -1;
			}
		}
		DrawUtil.clipRect(contentX2 - 15, contentY2, x + 30, y);
		int totalLines = 0;
		if (items == null || mode == 15 || mode == 24) {
			if (descriptions != null) {
				totalLines = descriptions.length;
				for (int i = scrollOffsets[2], end = scrollOffsets[2] + visibleCount; i < end; i++) {
					if (i < descriptions.length) {
						if (descriptions[i] == null) {
							return;
						}
						if (selection[2] == i) {
							if (mode == 8) {
								String[] lines = GameDisplay.splitToWidth(descriptions[i],
										GameLoop.screenWidth - 40);
								// Near the bottom, the wrapped block is drawn upward so that its
								// last line sits on startY instead of running off screen.
								if (startY < GameLoop.screenHeight - rowHeight * 3) {
									drawHighlightBox(contentX2 - 15, startY, x + 30, lines.length * rowHeight);
									DrawUtil.setColor(0xD1F6FF);
									for (int j = 0; j < lines.length; j++) {
										GameDisplay.drawTextWithIcons(canvas, 0xD1F6FF, lines[j], contentX2, j * rowHeight + startY);
									}
									startY += (lines.length - 1) * rowHeight;
								} else {
									DrawUtil.clipRect(contentX2 - 15, startY - (lines.length - 1) * rowHeight, x + 30,
											lines.length * rowHeight);
									drawHighlightBox(contentX2 - 15, startY - (lines.length - 1) * rowHeight,
											x + 30, lines.length * rowHeight);
									DrawUtil.setColor(0xD1F6FF);
									for (int j = 0; j < lines.length; j++) {
										GameDisplay.drawTextWithIcons(canvas, 0xD1F6FF, lines[j], contentX2,
												startY + (j - lines.length + 1) * rowHeight);
									}
									DrawUtil.clipRect(contentX2 - 15, startY, x + 30, y);
								}
							} else {
								// text wider than the row scrolls sideways
								int textWidth = (int) GameLoop.paint.measureText(descriptions[i]);
								int scrollOffset = 0;
								// Each frame moves the text by 2*scrollSpeed+1 px. Once the offset
								// passes the text width, itemIndex goes negative so the text
								// re-enters from the right. For example, scrollSpeed 2 and x 200
								// give a step of 5 and itemIndex -40, so the text restarts at +200
								// px.
								if (textWidth > x) {
									itemIndex++;
									scrollOffset = itemIndex * (GameState.scrollSpeed + GameState.scrollSpeed + 1);
									if (textWidth < scrollOffset) {
										itemIndex = -(x / (GameState.scrollSpeed + GameState.scrollSpeed + 1));
									}
								}
								drawHighlightRow(contentX2 - 15, startY, x + 30);
								DrawUtil.setColor(0xD1F6FF);
								GameDisplay.drawTextWithIcons(canvas, 0xD1F6FF, descriptions[i],
										contentX2 - scrollOffset, startY);
							}
						} else {
							DrawUtil.setColor(0xFFFFFF);
							GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, descriptions[i], contentX2, startY);
						}
						if (GameLoop.touchX >= 0) {
							if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 0, startY,
									GameLoop.screenWidth - 30 - (contentX2 << 1), rowHeight)) {
								// A second tap on the already selected row moves focus to area 2
								// and raises action -8. Clearing touchX consumes the tap so no
								// later hit test in this frame fires.
								if (selection[2] == i) {
									focusArea = 2;
									GameLoop.pendingAction = -8;
								}
								selection[2] = i;
								GameLoop.touchX = -1;
							}
						}
						startY = rowHeight + startY;
					}
				}
			}
		} else {
			int start = scrollOffsets[2];
			int end = scrollOffsets[2] + visibleCount;
			if (mode == 2 || mode == 14) {
				totalLines = itemCount;
				DrawUtil.setColor(0xFFFFFF);
				for (int i = start; i < end; i++) {
					if (i >= totalLines) {
						break;
					}
					GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, items[i], contentX2, startY);
					startY += rowHeight;
				}
			} else {
				drawScrollLines(canvas, contentX2, startY, x, y - bannerHeight);
			}
		}
		// The lower arrow shows only when lines remain below the window, and the upper arrow only
		// when it is scrolled past the first line.
		if (totalLines > visibleCount) {
			if (scrollOffsets[2] + visibleCount < totalLines) {
				GameDisplay.drawArrow(2, GameLoop.screenWidth - 20,
						GameLoop.screenHeight - 20);
			}
			if (scrollOffsets[2] > 0) {
				GameDisplay.drawArrow(3, contentX2 + x - 8, contentY2);
			}
		}
		// The clip is left at this reduced rectangle, not the full screen.
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth - 20, GameLoop.screenHeight - 55);
	}
	private void drawScrollLines(Canvas canvas, int x, int y, int width, int height) {
		if (items != null) {
			int offsetY = 0;
			int totalLines = 0;
			totalLines = itemCount;
			int start = x + 3;
			DrawUtil.clipRect(start, y, width, height);
			int lineCount = visibleCount;
			if (mode == 5 || mode == 6 || mode == 7 || mode == 9 ||
					mode == 11 || mode == 12 || mode == 13 || mode == 15 || mode == 24) {
				// In these modes the line count comes from the pixel height rather than
				// visibleCount.
				lineCount = height / rowHeight;
			}
			// more lines than fit: slide up a little each frame, then advance one line
			if (totalLines > lineCount) {
				itemIndex++;
				itemIndex = itemIndex & 31;
				if (itemIndex > 20) {
					offsetY = itemIndex - 18;
				}
				if (itemIndex == 31) {
					if (offset + lineCount < totalLines) {
						offset++;
					} else {
						offset = 0;
					}
					itemIndex = 0;
					offsetY = 0;
				}
				y -= offsetY;
			} else {
				offset = 0;
			}
			int end = offset + lineCount;
			DrawUtil.setColor(0xFFFFFF);
			// One line past lineCount is drawn so the next line is already visible while sliding
			// in.
			for (int i = offset; i < end + 1; i++) {
				if (i < totalLines) {
					GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, items[i], start, y);
					y += rowHeight;
				} else {
					break;
				}
			}
		}
	}
	/**
	 * Draws a grid of rows x 8 cells, 19x19 each, on a 25 px horizontal and 21 px vertical pitch.
	 * Each entry packs the icon id in bits 0-6 and the amount in bits 7-13. For example, 404 =
	 * 3*128 + 20 gives icon 20 with amount 3, and an entry of 0 leaves the cell empty.
	 */
	private void drawItemGrid(Canvas canvas, int x, int y, int rows, int selectionIndex, boolean isEquip, int itemType) {
		int length = 0;
		if (isEquip) {
			if (iconIds != null) {
				length = iconIds.length;
			}
		} else if (itemFlags != null) {
			length = itemFlags.length;
		}
		// low 7 bits: icon id, next 7 bits: amount
		int flags = 0;
		int index = 0;
		for (int row = 0; row < rows; row++) {
			int cellX = x + 2;
			for (int col = 0; col < 8; col++) {
				lddrefresh(cellX, y, 3, 0);
				if (length > 0 && index < length) {
					if (isEquip) {
						flags = iconIds[index];
					} else {
						flags = itemFlags[index];
					}
					if ((flags != 0)) {
						GameDisplay.drawCursorCell(cellX + 3, y + 3, flags & 127);
						int amount = (flags >> 7) & 127;
						if (amount > 0) {
							GameDisplay.drawNumberSprite(amount, cellX + 1, y + 1, 0);
						}
					}
				}
				// Grid taps are ignored while focusArea is 1. A tap on the cell that is already
				// selected raises pending action -6; the first tap only selects it.
				if ((GameLoop.touchX > 0) && (focusArea != 1)
						&& (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, y, 19, 19))) {
					if ((itemType == 0)) {
						if ((selection[0] == index)) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 0;
						selection[0] = index;
						DisplayUtil.handleSoftKey(3, true);
					} else if ((itemType == 1)) {
						if ((selection[2] == index)) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = index;
						DisplayUtil.handleSoftKey(3, true);
					} else {
						if ((selection[2] == index)) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = index;
						DisplayUtil.handleSoftKey(0, true);
					}
					GameLoop.touchX = -1;
				}
				// In modes 5 and 17, lastSelected remembers an unfocused selection of icon 17-30,
				// 34, 59 or 82. Any other icon, or active being set, resets it to -1.
				if ((selection[selectionIndex] == index) && (focusArea == selectionIndex)) {
					if ((index != lastSelected) && (active == false) &&
							((mode == 5) || (mode == 17))
							&& ((((flags & 127) > 16) && ((flags & 127) < 31))
							|| ((flags & 127) == 59) || ((flags & 127) == 34) || ((flags & 127) == 82))) {
						lastSelected = index;
					} else if ((((mode == 5) || (mode == 17))
							&& (((flags & 127) < 17) || ((flags & 127) > 30))
							&& ((flags & 127) != 59) && ((flags & 127) != 34) && ((flags & 127) != 82))
							|| (active == true)) {
						lastSelected = -1;
					}
					lddrefresh(cellX + 1, y + 1, 3, 1);
				}
				// flags keeps its last value for cells past the end of the data, so the check
				// above can see the previous cell's icon.
				cellX = cellX + 25;
				index++;
			}
			y = y + 21;
		}
	}
	private void drawTextBox(Canvas canvas, String[] lines, int x, int y, int maxCharsPerLine) {
		if (lines != null) { //this places lines in a frame and renders each line on a new row; shows 7 lines at a time
			// Lists of up to 7 lines size the panel to fit. Longer lists get a fixed 10-row panel,
			// with the page hint on row 9.
			GameDisplay.drawPanel(x, y, maxCharsPerLine, (lines.length < 8 ? lines.length : 10) * GameDisplay.rowOffset);
			for (int i = scrollOffsets[2], yCoord = y; i < lines.length; i++) {
				// At most 7 lines are drawn, starting at scrollOffsets[2].
				if ((i < (scrollOffsets[2] + 7))) {
					DrawUtil.setColor(0xFFFFFF);
					GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, lines[i], x + 4, yCoord - 2);
					yCoord = yCoord + GameDisplay.rowOffset;
				} else {
					break;
				}
			}
			if (lines.length > 7) {
				DrawUtil.setColorWhite(255, 255, 255);
				DrawUtil.drawString("请按5键翻页",
						x + 5, y - 5 + GameDisplay.rowOffset * 9, 0);
			}
		}
	}
	/**
	 * icons must hold at least 4 entries. flagBonus is only ever set to true here, never cleared.
	 */
	protected static void setIcons(int[] icons, boolean sellable) {
		iconIds = null;
		iconIds = icons;
		if (icons[3] > 0) {
			flagBonus = true;
		}
	}
	private static void drawHighlightRow(int x, int y, int width) {
		DrawUtil.setColor(208452);
		DrawUtil.fillRect(x, y + 1, width, rowHeight - 2);
	}
	private static void drawHighlightBox(int x, int y, int width, int height) {
		DrawUtil.setColor(208452);
		DrawUtil.fillRect(x, y + 1, width, height);
	}
	/**
	 * The hit area is fixed at screenHeight - 98 whatever the y argument is, and only acts while
	 * compact is set.
	 */
	protected static void drawYesButton(int x, int y, boolean hasSlot) {
		DrawUtil.clipRect(-9, y, 52, 25);
		DrawUtil.drawBitmapAnchored(yesButton, 0, y + 4, 0);
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		if (GameLoop.touchX > 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -9, GameLoop.screenHeight - 40 - 58, 53, 25)) {
				if (compact) {
					GameLoop.pendingAction = -6;
					GameLoop.touchX = -1;
				}
			}
		}
	}
	private void drawDialog(Canvas canvas) {
		if (descriptions != null) {
			DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			drawFrame(0, topY, GameLoop.screenWidth, rowHeight + 10, canvas);
			drawFrame(0, topY + 12 + rowHeight, GameLoop.screenWidth, rowHeight * 5 + 15, canvas);
			drawFrame(0, topY + 28 + rowHeight * 6, GameLoop.screenWidth, rowHeight * 3 + 10, canvas);
			int length = descriptions.length;
			int end = scrollOffsets[2] + visibleCount;
			drawArrowButton(0, GameLoop.screenHeight - 20, true, canvas);
			drawArrowButton(GameLoop.screenWidth - 30, GameLoop.screenHeight - 20, false, canvas);
			if (GameLoop.touchX >= 0) {
				if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 0, GameLoop.screenHeight - 20, 30, 18)) {
					GameLoop.pendingAction = -6;
					GameLoop.touchX = -1;
				} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 30,
						GameLoop.screenHeight - 20, 30, 18)) {
					GameLoop.pendingAction = -7;
					GameLoop.touchX = -1;
				}
			}
			if (labels != null) {
				DrawUtil.setColor(0xFFFF00);
				DrawUtil.drawString(labels[0], GameLoop.screenWidth >> 1, topY + 5, 17);
			}
			if (GameLoop.touchX > 0) {
				if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 20,
						GameLoop.screenHeight - 20, 20, 20)) {
					GameLoop.pendingAction = 3;
					GameLoop.touchX = -1;
				} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 20,
						GameLoop.screenHeight - 42, 20, 20)) {
					GameLoop.pendingAction = 1;
					GameLoop.touchX = -1;
				}
			}
			// Rows start below the title frame. Only indices below both end and the description
			// count are drawn.
			for (int i = scrollOffsets[2], yPos = topY + rowHeight + 17; i < end; i++) {
				if (i < length) {
					if (GameLoop.touchX >= 0) {
						if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2, yPos + 4,
								GameLoop.screenWidth - 30 - (contentX2 << 1), rowHeight)) {
							if (selection[2] == i) {
								GameLoop.pendingAction = -6;
							}
							selection[2] = i;
							GameLoop.touchX = -1;
						}
					}
					DrawUtil.clipRect(originX, yPos, GameLoop
							.screenWidth - 10, GameLoop.screenHeight - yPos);
					if (selection[2] == i) {
						int scrollPixel = 0;
						// Rows at least 157 px wide scroll with the frame counter. (frameCounter &
						// 127) * 2 - 160 runs from -160 to 94, then jumps back.
						if (((int) GameLoop.paint.measureText(descriptions[i]) >= 157)) {
							scrollPixel = ((GameState.frameCounter & 127) << 1) - 160;
						}
						drawHighlightRow(originX, yPos + 3, GameLoop.screenWidth - 10);
						DrawUtil.setColor(0xFFFFFF);
						GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, descriptions[i], contentX2 - scrollPixel, yPos + 4);
						DrawUtil.setColor(0xFFFF00);
						drawScrollLines(canvas, originX + 15, topY + 33 + rowHeight * 6,
								GameLoop.screenWidth - 40, rowHeight * 3);
						DrawUtil.clipRect(originX, yPos + 4, 12, 12);
						GameDisplay.drawBitmapRotated(Icons.cursor, originX, yPos + 6, 3);
					} else {
						DrawUtil.setColor(0xFFFFFF);
						GameDisplay.drawTextWithIcons(canvas, 0xFFFFFF, descriptions[i], contentX2, yPos + 4);
					}
					if (mode == 12) {
						DrawUtil.clipRect(originX + 13, yPos + 6, 12, 12);
						DrawUtil.setColor(0xFFFFFF);
						DrawUtil.fillArc(originX + 13, yPos + 6, 12, 12, 0, 360);
						if (selection[0] == i) {
							DrawUtil.setColor(0);
							DrawUtil.fillArc(originX + 16, yPos + 9, 6, 6, 0, 360);
						}
						// contentX2 is static, so this indent stays in effect for later rows and
						// later frames.
						contentX2 = originX + 30;
					}
					yPos = rowHeight + yPos;
				} else {
					break;
				}
			}
			if (visibleCount < length) {
				DrawUtil.clipRect(originX + 165, topY + 23 + rowHeight, 15, 15);
				GameDisplay.drawArrow(3, originX + 165, topY + 23 + rowHeight);
				DrawUtil.clipRect(originX + 165, topY + 10 + rowHeight * 6, 15, 15);
				GameDisplay.drawArrow(2, originX + 165, topY + 10 + rowHeight * 6);
			}
		}
	}
	/**
	 * The outline is white only when selection[1] equals this bar's index.
	 */
	private void drawSlotBar(int x, int y, int width, int filled) {
		DrawUtil.setColor(0x454545);
		DrawUtil.fillRect(x, y, width + 2, GameDisplay.rowOffset);
		if (selection[1] == filled) {
			DrawUtil.setColor(0xFFFFFF);
		} else {
			DrawUtil.setColor(0x706969);
		}
		DrawUtil.strokeRect(x, y, width + 2, GameDisplay.rowOffset);
	}
	protected static void drawCancelButton(int x, int y, boolean confirmed) {
		DrawUtil.clipRect(x, y, 54, 25);
		DrawUtil.drawBitmapAnchored(noButton, x + 9, y + 4, 0);
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}
}
