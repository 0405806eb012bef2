/*
 * Keeps one menu's data and cursors and uses them both to draw that menu and to act on its input.
 * A caller first runs initLayout with a mode number. That stores the mode in the shared static
 * field, clears the old data through reset (except in mode 17) and works out positions and visible
 * row counts. Setters such as setLines, setItems, setOptions, setSizes, setIcons and setGrid then
 * fill the arrays for that screen. Each frame paint picks a drawing routine by mode; while
 * drawing, it hit-tests the pending tap in GameLoop.touchX/touchY, consumes it by setting touchX
 * to -1, and records a new selection or a code in GameLoop.pendingAction. handleAction reads that
 * code later, moves focusArea, selection and scrollOffsets or sends a request, and reports through
 * confirmed and closeRequested, which callers read along with getAnswer, getItem and getText.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws the game's menu screens and handles their keys and taps: the menu chosen by the static
 * mode is drawn and its taps are handled in the same pass, writing results to
 * GameLoop.pendingAction, selection and focusArea. Screens include task and achievement lists,
 * item details, the map, the world list, look selection and a score list.
 */
public final class MenuRenderer
{
	//全局变量
	static boolean flagBonus;
	/**原点
	 * */
	private static int originX;
	/**
	 * Top edge of the current layout. initLayout resets it to 0 and then each mode may give it its
	 * own value; the tab row, the dialog frames, the skill page and the mode 6 and 7 panels are
	 * all placed relative to it.
	 */
	private static int topY;
	/**
	 * Read only by drawSkillPage, which pulls any value past GameLoop.contentTop back to
	 * contentTop + 11 before drawing.
	 */
	private static int scrollY;
	private static int panelX;
	private static int panelY;
	private static int panelWidth;
	private static int panelHeight;
	/**
	 * Set to 176 by initLayout. drawDetailPanel uses it as the clip width of the stats column and
	 * of the cost row.
	 */
	private static int boxWidth; // width of box
	/**
	 * Set to 180 by initLayout; together with boxWidth it gives boxX and boxY, the corner of a box
	 * centred on the screen.
	 */
	private static int boxHeight; // height of box
	/** 选项列表框的位置 */
	private static int contentX;
	/**
	 * Top of the option list panel drawn by drawItemList. In mode 0 it centres the list vertically
	 * and is clamped at 0 so a long list is never pushed above the screen.
	 */
	private static int contentY;
	/** In mode 10 contentX2 is 选项菜单第一列的横坐标 (left edge of the first option column). */
	private static int contentX2;
	/**
	 * Top of the main list area. drawList starts rows at contentY2 + 2, and drawDetailPanel,
	 * drawMainMenu and the mode 6 and 11 panels lay out their rows below it.
	 */
	private static int contentY2;
	/**
	 * 行高度
	 * */
	private static int rowHeight;
	/**
	 * When true, drawItemGrid sets lastSelected to -1 instead of recording the selected cell. In
	 * modes 5 and 17, paint then shows the scrolling lines and not the item text box.
	 */
	static boolean active;
	/**
	 * A scroll/blink counter; in the detail panel it is the horizontal scroll offset of the value
	 * row. Being static, it is shared by all instances.
	 */
	private static int scrollTick;
	static int popupFrame;
	/**
	 * Written by paint in compact mode 2 with the height of the bottom panel it has just drawn, so
	 * the value follows the panel's size from frame to frame.
	 */
	public static int bottomPanelHeight;
	/**
	 * Sprites shown side by side by drawOptionMenu in mode 10. Index 0 goes to the left column,
	 * index 1 to the middle one, and any later index to the right one.
	 */
	protected static AnimatedSprite[] roleSprites;
	/** 为 true 时显示注册成功提示 */
	static boolean registered;
	/**
	 * Shared array stored by setIcons. drawItemGrid reads packed icon cells from it when isEquip
	 * is true. Mode 6 treats entries 0 to 2 as the three stat values and entry 3 as the points
	 * still free; drawDetailPanel reads further entries as the numbers it shows.
	 */
	protected static int[] iconIds;
	/**
	 * Selects the compact bottom-panel form of mode 2. paint draws that panel at the screen
	 * bottom, initLayout caps visibleCount at 4, setItems numbers entries from index 1, and
	 * handleAction moves the cursor with its own wrap code.
	 */
	protected static boolean compact;
	/**
	 * Banner bitmap that drawList draws above its rows while hasBanner is true; a null value skips
	 * the banner.
	 */
	protected static Bitmap background;
	/**
	 * When true (and background is set), drawList draws the banner and moves the rows down by its
	 * height. In mode 2, initLayout gives up two visible rows and paint adds two rows to the list
	 * frame.
	 */
	protected static boolean hasBanner;
	protected static String title;
	/**
	 * 当前菜单模式
	 * Selects which screen's rules handleAction applies. It is static, so every instance shares
	 * one mode.
	 */
	protected static int mode;
	// Results of the last key press
	protected static boolean closeRequested;
	/**
	 * Set by handleAction when the current entry is accepted, for example by a confirm code or a
	 * digit key. It is cleared at the start of every handleAction call, so it only describes the
	 * latest call.
	 */
	protected static boolean confirmed;
	/**
	 * Index of the grid cell whose item text box is shown in modes 5 and 17, or -1 when none is.
	 * paint places that box under its grid row, at lastSelected / 8 rows of 21 px below y 60.
	 */
	private static int lastSelected;
	private static int lastIndex;
	/**
	 * Effect id stepped on the look screen (modes 22 and 23). drawCharacterScreen draws the effect
	 * sprite only when this is not 0 and the cursor is on row 6.
	 */
	private static int skillEffectId = 0;
	/**
	 * Pose sequence picked on the look screen. Each step adds one and wraps from 7 to 0, and an
	 * effect id of 0 falls back to this pose.
	 */
	static int appearanceIndex;
	/**
	 * The four part values, in replaceBitmap order: prices[0..2] are parts 0 to 2 and prices[3] is part
	 * 3. The defaults lie inside the cycles stepped in handleAction.
	 */
	public static short[] prices = {499, 999, 1599, 99};
	// Option values of the settings screen (mode 21)
	static int[] costs;
	/**
	 * While false, handleAction returns at once and ignores every pending code. reset sets it back
	 * to true unless GameState.bg is set.
	 */
	static boolean inputEnabled;
	/**
	 * The bitmaps below are loaded once, in the static initializer, when the class is first used,
	 * and every instance shares them. The two cheng icons mark the cells of the mode 20 map.
	 */
	private static Bitmap cheng1Icon;
	private static Bitmap cheng2Icon;
	/**
	 * Edge tile that drawFrame repeats every 15 px along each side of a frame.
	 */
	private static Bitmap menuTile;
	/**
	 * Corner piece that drawFrame uses for frames under 50 px high.
	 */
	private static Bitmap menuCorner;
	/**
	 * Corner piece that drawFrame uses for frames 50 px high or taller; it is placed 16 px wide
	 * and 17 px high from the corner.
	 */
	private static Bitmap menuFrame;
	/**
	 * Arrow bitmaps that drawArrowButton draws inside its 30x18 frame.
	 */
	private static Bitmap arrowLeft;
	private static Bitmap arrowRight;
	/**
	 * Button bitmaps drawn by drawYesButton, drawNoButton and drawCancelButton.
	 */
	private static Bitmap yesButton;
	private static Bitmap noButton;
	/**
	 * Fixed panel bitmaps of the mode 6 equipment screen, drawn at the top right and under the
	 * stat rows.
	 */
	private static Bitmap menu34Icon;
	private static Bitmap menu35Icon;
	/**
	 * Selection overlay that drawSlot draws over a 19x19 cell when its style is not 0.
	 */
	private static Bitmap menu43Icon;
	/**
	 * Packed item cells stored by setSizes. drawItemGrid splits each value into a 7-bit icon id
	 * and a 7-bit amount; mode 6 passes entries 0 to 9 to drawIcon as they are.
	 */
	private short[] itemFlags;
	/**选项菜单标题
	 * */
	private String[] labels;
	/**
	 * Profile lines stored by setHints and shown by drawProfile while focusArea is 3.
	 * advanceSelection also reads the selected entry and splits it on '_' into two numbers.
	 */
	private String[] codes;
	/**
	 * Text lines stored by setOptions, with itemCount kept at their number. Most screens show them
	 * through drawScrollLines, which scrolls them by itself when they do not fit.
	 */
	private String[] items;
	/**
	 * First line shown by drawScrollLines' automatic crawl. It moves forward one line per 32-frame
	 * cycle and goes back to 0 after the last window.
	 */
	private int offset;
	/**选项菜单选项
	 * */
	private String[] labels2;
	/**
	 * Main list entries stored by setItems; selection[2] and scrollOffsets[2] index into them.
	 */
	private String[] descriptions;
	/**
	 * Values paired with descriptions by setItems. getAnswer returns the one at selection[2], or
	 * "-1" when there is none.
	 */
	private String[] answers;
	/**
	 * Texts stored by setTexts. The mode 17 popup draws entries 0 to 4, getText returns the
	 * selected one, and advanceSelection parses the selected one as a number.
	 */
	private String[] extras;
	/**
	 * 菜单可见项目数
	 * */
	private int visibleCount;
	/**
	 * Option texts of the settings list (mode 21): drawTaskList shows itemVariants[i][costs[i]]
	 * after row i, so each row needs as many texts as its option has values.
	 */
	private String[][] itemVariants;
	/**
	 * Number of items, or after setGrid the length of the longer of the two grid columns.
	 * drawScrollLines, drawChatPage and moveCursor stop at it.
	 */
	private int itemCount;
	/** focusArea为当前选区索引: part of the screen that holds the cursor (0-3) */
	protected int focusArea;
	/**
	 * Offsets of the mode 20 map cells, stored by setPairs. Row i holds {x, y} of cell i relative
	 * to the map's origin, and there must be one row per description.
	 */
	private int[][] cellPositions;
	/**
	 * Up to two columns of text stored by setGrid. In modes 5 and 17 paint boxes grid[0] left of
	 * the screen centre and grid[1] right of it.
	 */
	private String[][] grid;
	/** 各选区的选中索引 (cursor index per focus area)
	 * */
	protected int[] selection = new int[4];
	/** 各选区的滚动偏移 (first visible row per focus area)
	 * */
	private int[] scrollOffsets = new int[4];

	static {
		// Start values of the settings rows: rows 1, 8, 9 and 13 start at 1, 2, 2 and 1, and every
		// other row at 0. initLayout's mode 21 branch then overwrites most of them from GameState.
		costs = new int[15];
		costs[1] = 1;
		costs[8] = 2;
		costs[9] = 2;
		costs[13] = 1;
		inputEnabled = true;
		// Loading here means every bitmap is read once per process and shared; the draw methods
		// below use these fields directly each frame.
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
	 * rowHeight is static, so each new menu sets it for every instance to the current
	 * GameDisplay.lineHeight. If reading it throws, the exception is swallowed and the old value
	 * stays.
	 */
	public MenuRenderer() {
		try {
			rowHeight = GameDisplay.lineHeight;
		} catch (Exception e) {}
	}

	/**
	 * Clips to one 19x19 cell. Style 0 draws the slot background offset from the cell; any
	 * other value draws the selection icon. The full-screen clip is restored afterwards.
	 */
	protected static void drawSlot(int x, int y, int unused, int style) {
		// Both styles clip to the same 19x19 cell before drawing, so only the part of the bitmap
		// inside the cell shows.
		if (style == 0) {
			DrawUtil.clipRect(x, y, 19, 19);
			// The slot background is drawn shifted by (-20, -46), so the cell's clip shows only
			// the region of that bitmap at that offset.
			DrawUtil.drawBitmapAnchored(Icons.slotBackground, x - 20, y - 46, 0);
		} else {
			DrawUtil.clipRect(x, y, 19, 19);
			DrawUtil.drawBitmapAnchored(menu43Icon, x, y, 0);
		}
		// The full-screen clip is restored here because callers go on drawing in the same frame
		// without setting their own clip.
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}
	/**
	 * Draws a black box with tiled borders. The fill is inset 3 px; border tiles step 15 px and
	 * leave 10 px at each end for the corners; the corner art is chosen by the height.
	 */
	protected static void drawFrame(int x, int y, int width, int height, Canvas canvas) {
		DrawUtil.setColor(0);
		DrawUtil.fillRect(x + 3, y + 3, width - 6, height - 6);
		if (height < 50) { //small height - simplified frame
			for (int i = x + 10; i < x + width - 10; i += 15) {
				DrawUtil.drawBitmapAnchored(menuTile, i, y, 0);
				// One tile bitmap serves all four sides: rotation code 2 is used for the bottom
				// edge, 3 for the left and 1 for the right, each 5 px in from its edge.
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
			// Frames 50 px or taller draw the same tiled edges as the short form, but use the
			// larger menuFrame corners.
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
	 * Draws the no button in a 52x25 clip. A tap on it closes the open dialog: mode becomes -1,
	 * the dialog fields in GameState are reset, the tap is consumed and compact is cleared.
	 */
	protected static void drawNoButton(int x, int y, boolean unused) {
		DrawUtil.clipRect(x, y, 52, 25);
		DrawUtil.drawBitmapAnchored(noButton, x + 9, y + 4, 0);
		// touchX > 0 means a tap is waiting. Each widget that reacts to it sets touchX to -1, so
		// no later widget in the same frame reacts to the same tap.
		if (GameLoop.touchX > 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, x, y, 52, 25)) {
				MessageBubble.initialized = false;
				// Mode -1 matches no branch of paint, so nothing is drawn until initLayout sets a
				// new mode.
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
	 * Draws a framed 30x18 arrow and turns a tap on it into -6 for the left arrow or -7 for the
	 * right one, the codes handleAction treats as confirm and back.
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
	/**
	 * Draws the main scrolling list used by modes 2, 8, 15, 18 and 24 inside a box of the given
	 * width and height. It highlights selection[2], lets the selected text scroll sideways, turns
	 * taps into selections or a confirm code, and draws scroll arrows when rows are hidden.
	 */
	private void drawList(Canvas canvas, int width, int height) {
		// startY is the y of the next row to draw; it moves down by rowHeight for each row drawn.
		int startY = contentY2 + 2;
		int bannerHeight = 0;
		if (hasBanner && background != null) {
			bannerHeight = background.getHeight();
			startY += bannerHeight;
			// The shift binds looser than the minus, so this is (width - banner width) / 2. For
			// example, width 200 and a 120 px banner centre it at +40. It is also centred vertically
			// in a 37 px band.
			DrawUtil.drawBitmapAnchored(background, contentX2 + (width - background.getWidth() >> 1), contentY2 + (37 - bannerHeight >> 1), 0);
			DrawUtil.setColor(0xC99864);
			DrawUtil.strokeLine(contentX2, startY + 3, contentX2 + width, startY + 3);
			// Leaves a 6 px gap below the divider line before the first row.
			startY += 6;
		}
		// In mode 2 a wrapped title takes several rows, so the list starts below the extra title
		// lines.
		if (mode == 2 && labels.length > 1) {
			startY += rowHeight * (labels.length - 1);
		}
		// Taps on the bottom-right corner scroll: the lowest 40 px give action 3 and the 40 px
		// above them give action 1, the codes handleAction uses to move forward and back. Where
		// the two areas overlap, the first test wins.
		if (GameLoop.touchX >= 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 40, 50, 40)) {
				GameLoop.pendingAction = 3;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50,
					GameLoop.screenHeight - 62, 50, 40)) {
				GameLoop.pendingAction = 1;
				GameLoop.touchX = -1;
			}
		}
		// The clip reaches 15 px beyond the text on both sides so the highlight bar is not cut.
		DrawUtil.clipRect(contentX2 - 15, contentY2, width + 30, height);
		int totalLines = 0;
		// Descriptions are listed when there are no items, and always in modes 15 and 24 where
		// items belong to the bottom panel; otherwise items are listed.
		if (items == null || mode == 15 || mode == 24) {
			if (descriptions != null) {
				totalLines = descriptions.length;
				// Only rows from scrollOffsets[2] up to scrollOffsets[2] + visibleCount are drawn;
				// indexes past the array end are skipped.
				for (int i = scrollOffsets[2], end = scrollOffsets[2] + visibleCount; i < end; i++) {
					if (i < descriptions.length) {
						// A null entry ends the whole method for this frame, so the later rows,
						// the arrows and the final clip reset are not drawn.
						if (descriptions[i] == null) {
							return;
						}
						if (selection[2] == i) {
							// In mode 8 the selected entry is wrapped to the screen width minus 40
							// and shown on as many rows as it needs.
							if (mode == 8) {
								String[] lines = GameDisplay.splitToWidth(descriptions[i],
										GameLoop.screenWidth - 40);
								// If the wrapped block starts above the last three rows it grows
								// downward and pushes later rows down; otherwise it is drawn
								// upward so that it ends on this row and stays on screen.
								if (startY < GameLoop.screenHeight - rowHeight * 3) {
									drawHighlightBox(contentX2 - 15, startY, width + 30, lines.length * rowHeight);
									DrawUtil.setColor(0xD1F6FF);
									for (int j = 0; j < lines.length; j++) {
										GameDisplay.drawColoredText(canvas, 0xD1F6FF, lines[j], contentX2, j * rowHeight + startY);
									}
									// Later rows move down by the extra lines only; the usual
									// rowHeight step is added at the end of the loop.
									startY += (lines.length - 1) * rowHeight;
								} else {
									DrawUtil.clipRect(contentX2 - 15, startY - (lines.length - 1) * rowHeight, width + 30,
											lines.length * rowHeight);
									drawHighlightBox(contentX2 - 15, startY - (lines.length - 1) * rowHeight,
											width + 30, lines.length * rowHeight);
									DrawUtil.setColor(0xD1F6FF);
									for (int j = 0; j < lines.length; j++) {
										GameDisplay.drawColoredText(canvas, 0xD1F6FF, lines[j], contentX2,
												startY + (j - lines.length + 1) * rowHeight);
									}
									// The clip is reset to start at this row so the rows that
									// follow are not cut by the block's clip.
									DrawUtil.clipRect(contentX2 - 15, startY, width + 30, height);
								}
							} else {
								// text wider than the row scrolls sideways
								int textWidth = (int) GameLoop.paint.measureText(descriptions[i]);
								int scrollOffset = 0;
								// Each frame moves the text by 2*scrollSpeed+1 px. Once the offset
								// passes the text width, scrollTick goes negative so the text
								// re-enters from the right. For example, scrollSpeed 2 and width
								// 200 give a step of 5 and scrollTick -40, so the text restarts at
								// +200 px.
								if (textWidth > width) {
									scrollTick++;
									scrollOffset = scrollTick * (GameState.scrollStep + GameState.scrollStep + 1);
									if (textWidth < scrollOffset) {
										scrollTick = -(width / (GameState.scrollStep + GameState.scrollStep + 1));
									}
								}
								// The highlight bar covers the full clipped width, 15 px beyond
								// the text on each side.
								drawHighlightRow(contentX2 - 15, startY, width + 30);
								DrawUtil.setColor(0xD1F6FF);
								GameDisplay.drawColoredText(canvas, 0xD1F6FF, descriptions[i],
										contentX2 - scrollOffset, startY);
							}
						} else {
							DrawUtil.setColor(0xFFFFFF);
							GameDisplay.drawColoredText(canvas, 0xFFFFFF, descriptions[i], contentX2, startY);
						}
						if (GameLoop.touchX >= 0) {
							// A tap on a row selects it. A second tap on the row already selected
							// also sets focusArea 2 and action -8, which handleAction handles in
							// the same branch as confirm. The hit area starts at x 0 and is 30 px
							// plus twice contentX2 narrower than the screen.
							if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 0, startY,
									GameLoop.screenWidth - 30 - (contentX2 << 1), rowHeight)) {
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
			// With items present (outside modes 15 and 24), modes 2 and 14 list the items from the
			// scroll offset, and every other mode lets drawScrollLines crawl them.
			int start = scrollOffsets[2];
			int end = scrollOffsets[2] + visibleCount;
			if (mode == 2 || mode == 14) {
				totalLines = itemCount;
				DrawUtil.setColor(0xFFFFFF);
				for (int i = start; i < end; i++) {
					// The loop stops at itemCount even when the visible window reaches further.
					if (i >= totalLines) {
						break;
					}
					GameDisplay.drawColoredText(canvas, 0xFFFFFF, items[i], contentX2, startY);
					startY += rowHeight;
				}
			} else {
				// The banner height is taken off so the crawling text stays inside the list box.
				drawScrollLines(canvas, contentX2, startY, width, height - bannerHeight);
			}
		}
		// totalLines stays 0 when drawScrollLines handled the items, so the arrows appear only for
		// descriptions and for modes 2 and 14. The down arrow shows while rows remain below the
		// window, the up arrow while the offset is above 0.
		if (totalLines > visibleCount) {
			if (scrollOffsets[2] + visibleCount < totalLines) {
				GameDisplay.drawArrow(2, GameLoop.screenWidth - 20,
						GameLoop.screenHeight - 20);
			}
			if (scrollOffsets[2] > 0) {
				GameDisplay.drawArrow(3, contentX2 + width - 8, contentY2);
			}
		}
		// The clip left for the next drawing stops 20 px short of the right edge and 55 px short
		// of the bottom.
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth - 20, GameLoop.screenHeight - 55);
	}
	/**
	 * Draws items as a block of lines that scrolls by itself when they do not fit the given
	 * height. It keeps its position in offset and uses the shared scrollTick as a 32-frame timer,
	 * so the crawl needs no input.
	 */
	private void drawScrollLines(Canvas canvas, int x, int y, int width, int height) {
		if (items != null) {
			int offsetY = 0;
			int totalLines = itemCount;
			int start = x + 3;
			DrawUtil.clipRect(start, y, width, height);
			int lineCount = visibleCount;
			// In these modes the number of lines comes from the height passed in; in the others it
			// is visibleCount.
			if (mode == 5 || mode == 6 || mode == 7 || mode == 9 ||
					mode == 11 || mode == 12 || mode == 13 || mode == 15 || mode == 24) {
				lineCount = height / rowHeight;
			}
			// more lines than fit: slide up a little each frame, then advance one line
			if (totalLines > lineCount) {
				scrollTick++;
				// scrollTick counts 0 to 31 and wraps. On ticks 21 to 30 the text is lifted by
				// scrollTick - 18, from 3 to 12 px; on tick 31 offset moves on one line (or back
				// to 0 after the last window) and the lift restarts.
				scrollTick = scrollTick & 31;
				if (scrollTick > 20) {
					offsetY = scrollTick - 18;
				}
				if (scrollTick == 31) {
					if (offset + lineCount < totalLines) {
						offset++;
					} else {
						offset = 0;
					}
					scrollTick = 0;
					offsetY = 0;
				}
				// Lifting y slides every line up together, and the clip set above hides what
				// leaves the top.
				y -= offsetY;
			} else {
				// When everything fits, the crawl position goes back to the first line.
				offset = 0;
			}
			int end = offset + lineCount;
			DrawUtil.setColor(0xFFFFFF);
			// One line beyond lineCount is drawn so the next line is already in place as the block
			// lifts.
			for (int i = offset; i < end + 1; i++) {
				if (i < totalLines) {
					GameDisplay.drawColoredText(canvas, 0xFFFFFF, items[i], start, y);
					y += rowHeight;
				} else {
					break;
				}
			}
		}
	}
	/**
	 * Draws rows of eight 19x19 cells, 25 px apart across and 21 px down, from iconIds when
	 * isEquip is true or from itemFlags otherwise, and handles taps on them. itemType picks the
	 * selection slot a tap writes: 0 writes selection[0], any other value selection[2].
	 * selectionIndex picks which slot is highlighted.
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
				// The empty slot background is drawn for every cell, including those past the end
				// of the data.
				drawSlot(cellX, y, 3, 0);
				// Cells past the data length stay empty, and a packed value of 0 also means an
				// empty cell.
				if (length > 0 && index < length) {
					if (isEquip) {
						flags = iconIds[index];
					} else {
						flags = itemFlags[index];
					}
					if (flags != 0) {
						GameDisplay.drawIcon(cellX + 3, y + 3, flags & 127);
						// The amount sits in bits 7 to 13. For example, 389 (3 * 128 + 5) shows
						// icon 5 with the number 3; an amount of 0 draws no number.
						int amount = (flags >> 7) & 127;
						if (amount > 0) {
							GameDisplay.drawNumberSprite(amount, cellX + 1, y + 1, 0);
						}
					}
				}
				// Taps on the grid are ignored while the option list (focusArea 1) is open.
				if ((GameLoop.touchX > 0) && (focusArea != 1)
						&& (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, y, 19, 19))) {
					// A tap on the cell that is already selected sets -6 to confirm it. Every tap
					// also moves focus to this grid's area and calls
					// DisplayUtil.onSelectionChange, with code 3 for item types 0 and 1 and code 0
					// for any other type.
					if (itemType == 0) {
						if (selection[0] == index) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 0;
						selection[0] = index;
						DisplayUtil.onSelectionChange(3, true);
					} else if (itemType == 1) {
						if (selection[2] == index) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = index;
						DisplayUtil.onSelectionChange(3, true);
					} else {
						if (selection[2] == index) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = index;
						DisplayUtil.onSelectionChange(0, true);
					}
					GameLoop.touchX = -1;
				}
				// The highlight goes on the cell at selection[selectionIndex], and only while
				// focus is on that area.
				if ((selection[selectionIndex] == index) && (focusArea == selectionIndex)) {
					// In modes 5 and 17, moving onto an item whose icon id is 17 to 30, 34, 59 or
					// 82 records it in lastSelected (unless active is set), which makes paint show
					// its text box; any other icon, or active, sets lastSelected to -1.
					if ((index != lastSelected) && !active &&
							((mode == 5) || (mode == 17))
							&& ((((flags & 127) > 16) && ((flags & 127) < 31))
							|| ((flags & 127) == 59) || ((flags & 127) == 34) || ((flags & 127) == 82))) {
						lastSelected = index;
					} else if ((((mode == 5) || (mode == 17))
							&& (((flags & 127) < 17) || ((flags & 127) > 30))
							&& ((flags & 127) != 59) && ((flags & 127) != 34) && ((flags & 127) != 82))
							|| active) {
						lastSelected = -1;
					}
					drawSlot(cellX + 1, y + 1, 3, 1);
				}
				cellX = cellX + 25;
				index++;
			}
			y = y + 21;
		}
	}
	private void drawTextBox(Canvas canvas, String[] lines, int x, int y, int width) {
		if (lines != null) { //this places lines in a frame and renders each line on a new row; shows 7 lines at a time
			// The panel is as tall as the lines when there are fewer than 8; otherwise it is 10
			// rows tall, which leaves room below seven text rows for the paging hint on row 9.
			GameDisplay.drawPanel(x, y, width, (lines.length < 8 ? lines.length : 10) * GameDisplay.lineHeight);
			// Lines start at scrollOffsets[2] and are drawn 4 px in from the left and 2 px above
			// each row's y.
			for (int i = scrollOffsets[2], yCoord = y; i < lines.length; i++) {
				if (i < scrollOffsets[2] + 7) {
					DrawUtil.setColor(0xFFFFFF);
					GameDisplay.drawColoredText(canvas, 0xFFFFFF, lines[i], x + 4, yCoord - 2);
					yCoord = yCoord + GameDisplay.lineHeight;
				} else {
					break;
				}
			}
			if (lines.length > 7) {
				DrawUtil.setColorWhite(255, 255, 255);
				DrawUtil.drawString("请按5键翻页",
						x + 5, y - 5 + GameDisplay.lineHeight * 9, 0);
			}
		}
	}
	/**
	 * Stores the given array itself, so later edits in handleAction's mode 6 change the caller's
	 * array too. A positive entry 3 sets flagBonus and a zero leaves it as it was; an array
	 * shorter than four entries throws ArrayIndexOutOfBoundsException.
	 */
	protected static void setIcons(int[] icons, boolean sellable) {
		iconIds = icons;
		if (icons[3] > 0) {
			flagBonus = true;
		}
	}
	/**
	 * Fills a bar 2 px shorter than a row, starting 1 px below y, in the same highlight colour as
	 * drawHighlightBox.
	 */
	private static void drawHighlightRow(int x, int y, int width) {
		DrawUtil.setColor(208452);
		DrawUtil.fillRect(x, y + 1, width, rowHeight - 2);
	}
	/**
	 * Unlike drawHighlightRow, the height is used as given, for blocks of several rows.
	 */
	private static void drawHighlightBox(int x, int y, int width, int height) {
		DrawUtil.setColor(208452);
		DrawUtil.fillRect(x, y + 1, width, height);
	}
	/**
	 * Draws the yes button at the left edge, whatever x is given, and turns a tap into -6 only
	 * while compact is set. The hit area sits at the fixed height screenHeight - 98, not at y.
	 */
	protected static void drawYesButton(int x, int y, boolean unused) {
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
	/**
	 * Draws the dialog of modes 9 and 12: a title bar, a list box of visibleCount rows and a
	 * bottom box with the lines for the selected row. Taps on the arrow buttons give -6 and -7,
	 * taps on the bottom-right corner give 3 and 1, and taps on a row select it or, on the
	 * selected row, confirm it.
	 */
	private void drawDialog(Canvas canvas) {
		if (descriptions != null) {
			DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
			// Three frames stacked from topY: the title, a five-row list, then a three-row box for
			// the detail lines.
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
			// List rows start below the title frame at topY + rowHeight + 17.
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
						// Rows at least 157 px wide scroll with the frame counter. (frameTick &
						// 127) * 2 - 160 runs from -160 to 94, then jumps back.
						if ((int) GameLoop.paint.measureText(descriptions[i]) >= 157) {
							scrollPixel = ((GameState.frameTick & 127) << 1) - 160;
						}
						drawHighlightRow(originX, yPos + 3, GameLoop.screenWidth - 10);
						DrawUtil.setColor(0xFFFFFF);
						GameDisplay.drawColoredText(canvas, 0xFFFFFF, descriptions[i], contentX2 - scrollPixel, yPos + 4);
						DrawUtil.setColor(0xFFFF00);
						// The detail lines are drawn from inside the selected row's branch, so the
						// bottom box is filled only while the selected row is inside the visible
						// window.
						drawScrollLines(canvas, originX + 15, topY + 33 + rowHeight * 6,
								GameLoop.screenWidth - 40, rowHeight * 3);
						// The cursor icon is clipped to a 12x12 square at the row's left edge.
						DrawUtil.clipRect(originX, yPos + 4, 12, 12);
						GameDisplay.drawBitmapRotated(Icons.cursor, originX, yPos + 6, 3);
					} else {
						DrawUtil.setColor(0xFFFFFF);
						GameDisplay.drawColoredText(canvas, 0xFFFFFF, descriptions[i], contentX2, yPos + 4);
					}
					// Mode 12 adds a circle to each row and fills the one at selection[0].
					// handleAction turns a confirm on that marked row into back.
					if (mode == 12) {
						DrawUtil.clipRect(originX + 13, yPos + 6, 12, 12);
						DrawUtil.setColor(0xFFFFFF);
						DrawUtil.fillArc(originX + 13, yPos + 6, 12, 12, 0, 360);
						if (selection[0] == i) {
							DrawUtil.setColor(0);
							DrawUtil.fillArc(originX + 16, yPos + 9, 6, 6, 0, 360);
						}
						// contentX2 is static, so this 30 px indent stays in effect for later
						// frames and for any other screen that reads it.
						contentX2 = originX + 30;
					}
					yPos = rowHeight + yPos;
				} else {
					break;
				}
			}
			// Both arrows are drawn whenever the list is longer than the window, whatever the
			// scroll position.
			if (visibleCount < length) {
				DrawUtil.clipRect(originX + 165, topY + 23 + rowHeight, 15, 15);
				GameDisplay.drawArrow(3, originX + 165, topY + 23 + rowHeight);
				DrawUtil.clipRect(originX + 165, topY + 10 + rowHeight * 6, 15, 15);
				GameDisplay.drawArrow(2, originX + 165, topY + 10 + rowHeight * 6);
			}
		}
	}
	/**
	 * Draws a grey bar one line high and width + 2 wide, outlined in white when selection[1]
	 * equals index and in grey otherwise. Mode 16 uses indexes 0, 4 and 5 for the three buttons
	 * that handleAction moves selection[1] between.
	 */
	private void drawSlotBar(int x, int y, int width, int index) {
		DrawUtil.setColor(0x454545);
		DrawUtil.fillRect(x, y, width + 2, GameDisplay.lineHeight);
		if (selection[1] == index) {
			DrawUtil.setColor(0xFFFFFF);
		} else {
			DrawUtil.setColor(0x706969);
		}
		DrawUtil.strokeRect(x, y, width + 2, GameDisplay.lineHeight);
	}
	/**
	 * Draws the no bitmap in a 54x25 clip; unlike drawNoButton it does not react to taps.
	 */
	protected static void drawCancelButton(int x, int y, boolean unused) {
		DrawUtil.clipRect(x, y, 54, 25);
		DrawUtil.drawBitmapAnchored(noButton, x + 9, y + 4, 0);
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
	}

	/**
	 * Draws mode 10: three columns, each with a role sprite and a label. A tap picks a column and
	 * a tap on the selected column confirms; the option list is drawn over the columns when
	 * focusArea is 1.
	 */
	private void drawOptionMenu(Canvas g) {

		// baseY is placed 180 px above contentTop, and the panel and columns are laid out from it.
		int baseY = GameLoop.contentTop - 180;
		if (registered) {
			drawFrame((GameLoop.screenWidth >> 1) - (GameDisplay.glyphWidth << 2) - 10, 20,
				(GameDisplay.glyphWidth << 3) + GameDisplay.glyphWidth + 20, GameDisplay.lineHeight + 10, g);
			DrawUtil.setColor(0x00FFFF00);
			DrawUtil.drawString("恭喜你成功注册帐号", (GameLoop.screenWidth >> 1) - (GameDisplay.glyphWidth << 2), 25, 0);
		}
		GameDisplay.drawPanel(0, baseY + 121, GameLoop.screenWidth, 83);
		DrawUtil.setColor(0x00FFFF00);
		GameDisplay.drawArrow(19, contentX2, baseY + 180);

		GameDisplay.drawArrow(19, contentX2 + 65, baseY + 180);

		GameDisplay.drawArrow(19, contentX2 + 131, baseY + 180);

		// Each column is a 65 px wide tap area reaching from baseY + 100 to the screen bottom; the
		// third one starts 131 px in. Taps update GameState.menu.selection, which is this object's
		// array when this menu is GameState.menu.
		if (GameLoop.touchX > 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2, baseY + 100, 65,
				GameLoop.screenHeight - 100 - baseY)) {
				if (GameState.menu.selection[0] == 0) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 0;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2 + 65, baseY + 100, 65,
				GameLoop.screenHeight - 100 - baseY)) {
				if (GameState.menu.selection[0] == 1) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 1;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2 + 131, baseY + 100, 65,
				GameLoop.screenHeight - 100 - baseY)) {
				if (GameState.menu.selection[0] == 2) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 2;
				GameLoop.touchX = -1;
			}
		}

		int leftX = contentX2 + 23;
		int middleX = contentX2 + 65 + 23;
		int rightX = contentX2 + 131 + 23;
		// A sprite that reaches its last frame starts sequence 1 again. The selected sprite
		// animates and switches to sequence 3 while pendingKey is 3; the others hold sequence 4.
		if (roleSprites != null) {
			int spriteCount = roleSprites.length;
			for (int i = 0; i < spriteCount; ++i) {
				if (roleSprites[i] != null) {
					if (roleSprites[i].isLastFrame()) {
						roleSprites[i].setSequence(1);
					}
					if (selection[0] == i) {
						if (GameLoop.pendingKey	== 3) {
							roleSprites[i].setSequence(3);
						}
						roleSprites[i].nextFrame();
					} else {
						roleSprites[i].setSequence(4);
					}
					if (i == 0) {
						roleSprites[i].draw(g, leftX, baseY + 194,true);
					} else if (i == 1) {
						roleSprites[i].draw(g, middleX, baseY + 194,true);
					} else {
						roleSprites[i].draw(g, rightX, baseY + 194,true);
					}
				}
			}
		}
		DrawUtil.setColor(0x00AAC200);
		// Each label is centred on its column by subtracting half its measured width, so labels
		// must hold at least three entries.
		leftX -= (int) GameLoop.paint.measureText(labels[0]) >> 1;
		middleX -= (int) GameLoop.paint.measureText(labels[1]) >> 1;
		rightX -= (int) GameLoop.paint.measureText(labels[2]) >> 1;
		DrawUtil.drawString(labels[0], leftX, baseY + 131, 0);
		DrawUtil.drawString(labels[1], middleX, baseY + 131, 0);
		DrawUtil.drawString(labels[2], rightX, baseY + 131, 0);
		// The selected label is drawn again on top of itself in yellow.
		DrawUtil.setColor(0x00FFFF00);
		if (selection[0] == 0) {
			DrawUtil.drawString(labels[0], leftX, baseY + 131, 0);
		} else if (selection[0] == 1) {
			DrawUtil.drawString(labels[1], middleX, baseY + 131, 0);
		} else {
			DrawUtil.drawString(labels[2], rightX, baseY + 131, 0);
		}
		if (focusArea == 1) {
			drawItemList(g);
		}
		// Each time mode 10 is drawn, the calling thread sleeps 30 ms; an interrupt is ignored.
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
	}

	/** 绘制标签栏，点击未选中的标签时切换过去 */
	private void drawTabs(Canvas canvas) {
		// Tabs are laid out from originX across the screen, one frame per label.
		int x = originX;
		int tabWidth;
		int textInset;
		// Tab width is a share of screenWidth - 40: a quarter in modes 5, 8, 17 and 24, a half in
		// 15, a third in 13 and a sixth in the rest. For example, a 240 px screen gives 50 px tabs
		// in mode 5.
		if (mode == 5 || mode == 17 || mode == 24) {
			tabWidth = (GameLoop.screenWidth - 40) / 4;
			textInset = 15;
		} else if (mode == 8) {
			tabWidth = (GameLoop.screenWidth - 40) / 4;
			textInset = 15;
		} else if (mode == 15) {
			tabWidth = (GameLoop.screenWidth - 40) / 2;
			textInset = 30;
		} else if (mode == 13) {
			tabWidth = (GameLoop.screenWidth - 40) / 3;
			textInset = 15;
		} else {
			tabWidth = (GameLoop.screenWidth - 40) / 6;
			textInset = 10;
		}
		int tabCount = labels.length;
		for (int tab = 0; tab < tabCount; ++tab) {
			// Unselected tabs are drawn in the loop and the selected one after it, so the selected
			// frame sits on top.
			if (tab != selection[0]) {
				//background item
				drawFrame(x, topY, tabWidth, 23, canvas);
				DrawUtil.setColor(0x0082652B);
				DrawUtil.drawString(labels[tab], textInset + x, topY + 1, 0);
				if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
					x, topY, tabWidth, GameDisplay.lineHeight + 5)) {
					focusArea = 0;
					selection[0] = tab;
					GameLoop.touchX = -1;
					// The onSelectionChange code depends on the screen: 0 for mode 5, 1 for mode
					// 13 and 4 for modes 8 and 18.
					if (mode == 5) {
						DisplayUtil.onSelectionChange(0,false);
					} else if (mode == 13) {
						DisplayUtil.onSelectionChange(1,false);
					} else if (mode == 8 || mode == 18) {
						DisplayUtil.onSelectionChange(4,false);
					}
				}
			}
			x += tabWidth;
		}
		int tabX;
		// 当前选中的标签
		if (mode == 5 && selection[0] == 4) {
			// In mode 5, tab 4 is drawn in the place of tab 3 with tab 3's label; handleAction
			// moves between tabs 2 and 4 directly in that mode.
			tabX = originX + (selection[0] - 1) * tabWidth;
			drawFrame( tabX, topY, tabWidth, 23, canvas);
			DrawUtil.setColor(0x00FFFF00);
			DrawUtil.drawString(labels[selection[0] - 1], tabX + textInset, topY + 1, 0);
		} else {
			tabX = originX + selection[0] * tabWidth;
			drawFrame( tabX, topY, tabWidth, 23, canvas);
			DrawUtil.setColor(0x00FFFF00);
			DrawUtil.drawString(labels[selection[0]], tabX + textInset, topY + 1, 0);
		}
	}


	/**
	 * Draws the option list from labels2, with selection[1] highlighted. A tap selects a row and a
	 * second tap on it sets -6. Mode 0 splits long lists into two columns; the other modes show
	 * visibleCount rows from scrollOffsets[1].
	 */
	private void drawItemList(Canvas canvas) {
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		// With no option list nothing is drawn, so focusArea 1 then shows nothing.
		if (labels2 == null) {
			return;
		}
		int end = scrollOffsets[1] + visibleCount;
		int len = labels2.length;
		if (end > len) {
			end = len;
		}

		// The list width comes from the longer of the first and last labels by character count;
		// only those two are compared.
		int widest = labels2.length - 1;
		if (labels2[0].length() > labels2[widest].length()) {
			widest = 0;
		}
		int listWidth = (int) (6 + GameLoop.paint.measureText(labels2[widest]));

		// Labels under four characters get one more glyph of width.
		if (labels2[widest].length() < 4) {
			listWidth = listWidth + (GameDisplay.glyphWidth);
		}
		int x = contentX + 3;
		if (len > visibleCount) {
			// Mode 0 with more labels than fit: the first column holds half the rows rounded up,
			// so 7 labels give 4 rows and the other 3 go in the second column.
			if (mode == 0) {
				end = (len & 1) + (len >> 1);// 分两列显示，每列的行数
				// The two columns are centred on the screen, with a 3 px minimum left edge.
				x = ((GameLoop.screenWidth - listWidth - listWidth) >> 1);

				if (x < 3) {
					x = 3;
				}
				GameDisplay.drawPanel( x -3, contentY, listWidth + listWidth, rowHeight * end - 1);
			} else {
				GameDisplay.drawPanel( contentX, contentY, listWidth- 1, rowHeight * visibleCount - 1);
			}
		} else {

			GameDisplay.drawPanel( contentX, contentY, listWidth- 1, rowHeight * len - 1);
		}
		int rowY = 0;
		if (mode == 0) {
			// Mode 0 draws every row and ignores the scroll offset; when the list fits, end equals
			// its length and no second column starts.
			for (int row = 0; row < len; ++row) {
				// On reaching end, x moves right by one column and rowY starts again at the top.
				if (row == end) {
					x = x + (listWidth);
					rowY = 0;
				}
				if (selection[1] == row) {
					drawHighlightRow(x- 2, contentY + rowY, listWidth- 1);
					GameDisplay.drawText(canvas, 0x00FFD200, 0, labels2[row], x, contentY + rowY);
				} else {
					GameDisplay.drawText(canvas, 0x00FFFFFF, 0, labels2[row], x, contentY + rowY);
				}
				// The hit area runs from the row's x to the screen width.
				if (GameLoop.touchX >= 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
					x, contentY + rowY, GameLoop.screenWidth, rowHeight)) {
					if (selection[1] == row) {
						GameLoop.pendingAction	= -6;

					}
					selection[1] = row;
					GameLoop.touchX = -1;
				}
				rowY += rowHeight;
			}
			return;
		}

		// Other modes draw only the rows between scrollOffsets[1] and end.
		for (int row = scrollOffsets[1]; row < end; row++) {
			if (selection[1] == row) {
				drawHighlightRow(x- 2, contentY + rowY, listWidth- 1);
				GameDisplay.drawText(canvas, 0x00FFD200, 0, labels2[row], x, contentY + rowY);
			} else {
				GameDisplay.drawText(canvas, 0x00FFFFFF, 0, labels2[row], x, contentY + rowY);
			}
			if (GameLoop.touchX >= 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
				x, contentY + rowY, GameLoop.screenWidth, rowHeight)) {
				if (selection[1] == row) {
					GameLoop.pendingAction	= -6;
				}
				selection[1] = row;
				GameLoop.touchX = -1;
			}
			rowY += rowHeight;
		}
	}


	/** 属性点有改动时发送 setpoint 请求
	 * */
	private void submitSetPoint() {
		// Only tab 3 submits, and only when a value differs; each field sent is the change, e.g.
		// iconIds[0] 12 against firstStat 10 sends 2.
		if (selection[0] == 3) {
			// The request is sent only if at least one stat differs, and beginRequest runs before
			// sendRequest.
			if (iconIds[0] != GameState.firstStat
				|| iconIds[1] != GameState.secondStat
				|| iconIds[2] != GameState.thirdStat) {
				GameState.beginRequest();
				GameState.sendRequest(
					"setpoint", "0", String.valueOf(iconIds[0] - GameState.firstStat),
					String.valueOf(iconIds[1] - GameState.secondStat), String
				.valueOf(iconIds[2] - GameState.thirdStat), true);
			}
		}
	}

	/**
	 * 光标移动,index处理.
	 * */
	private void moveCursor(int step) {
		// Mode 11 restarts the shared scrollTick at 0, and focus area 2 sets it to 4, so any
		// marquee driven by it starts again for the new row.
		if (mode == 11) {
			scrollTick = 0;
		}
		if (focusArea == 2) {
			scrollTick = 4;
		}
		// len is the length of the list in focus: labels for area 0, labels2 for area 1, and for
		// area 2 the first of items, descriptions, answers or itemFlags that applies.
		int len;
		//focusArea为当前选区索引
		if (focusArea == 0) {
			len = labels.length;
		} else if (focusArea == 1) {
			if (labels2 == null) {
				// With no option list, GameState.reloadMenu(true) is called and len is 0, so the
				// cursor goes back to 0 below.
				GameState.reloadMenu(true);
				len = 0;
			} else {
				len = labels2.length;
			}
		} else if (mode == 3 || mode == 14 || mode == 2 && focusArea == 2 && items != null) {
			len = itemCount;
		} else {
			// Outside modes 9 and 12 the text lines are dropped here, so they disappear until
			// setOptions supplies new ones.
			if (mode != 9 && mode != 12) {
				items = null;
			}
			if (descriptions != null) {
				// Compact mode 2 uses len 0 here; handleAction moves its cursor with its own wrap
				// code instead.
				if (mode == 2 && focusArea == 2 && compact) {
					len = 0;
				} else {
					len = descriptions.length;
				}
			} else if (answers != null) {
				len = answers.length;
			} else if (itemFlags != null) {
				len = itemFlags.length;
			} else {
				len = 0;
			}
		}
		// Paged lists (modes 3, 14, and 2 with items) longer than the window move a whole page per
		// step; for example, visibleCount 8 turns a step of 1 into 8.
		if ((mode == 3 || mode == 14 || mode == 2 && items != null) && len > visibleCount) {
			step *= visibleCount;
		}
		int i = selection[focusArea] + step;
		if (i < 0) {
			selection[focusArea] = 0;
			// Moving back from the start in mode 14 jumps to the first row of the last page: len
			// 25 with visibleCount 8 gives 24.
			if (mode == 14) {
				int lastPage = len / visibleCount * visibleCount;
				scrollOffsets[focusArea] = lastPage;
				selection[focusArea] = lastPage;
			} else {
				// Outside area 0 (or in mode 1), a single step back from the start wraps to the
				// last entry and a bigger step to the start of the last window, never below 0.
				if (len > 0 && (mode == 1 || focusArea != 0)) {
					if (step == -1) {
						if (len > 0) {
							selection[focusArea] = len - 1;
						}
					} else {
						selection[focusArea] = len - visibleCount;
						if (selection[focusArea] <= 0) {
							selection[focusArea] = 0;
						}
					}
				}
				// When the wrapped selection lies past the first window, the offset shows the last
				// window.
				if (selection[focusArea] >= visibleCount) {
					scrollOffsets[focusArea] = len - visibleCount;
				}
			}
		} else if (i >= len) {
			// Moving past the end: area 0 outside mode 1 stays where it is unless the selection is
			// already beyond len; other areas wrap to the top.
			if (mode != 1 && focusArea == 0) {
				if (selection[focusArea] > len) {
					selection[focusArea] = len - visibleCount;
				}
			} else {
				scrollOffsets[focusArea] = 0;
				selection[focusArea] = 0;
			}
		} else {
			// Inside the list the offset follows the step once the selection is past the first
			// window and is 0 inside it. For example, visibleCount 5, selection 4 and step 1 give
			// selection 5 and an offset one higher.
			selection[focusArea] = i;
			if (selection[focusArea] >= visibleCount) {
				scrollOffsets[focusArea] += step;
			} else {
				scrollOffsets[focusArea] = 0;
			}
		}
	}


	private void drawSkillPage(Canvas g) {
		// Draws mode 13, the skill page: header tabs, the class and player name, the skill tree
		// for the tab in selection[0], the points left and the scrolling text. A scrollY past
		// contentTop is first pulled back to contentTop + 11.
		if (scrollY > GameLoop.contentTop) {
			scrollY = GameLoop.contentTop + 11;
		}
		DrawUtil.setColor(0);//清除背景
		DrawUtil.fillRect( 0, 0, GameLoop.screenWidth, GameLoop.contentTop);

		drawFrame( -10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, g);
		drawFrame( 15 + (GameDisplay.glyphWidth << 1), 0, GameLoop.screenWidth- ((15 + (GameDisplay.glyphWidth << 1)) << 1), GameDisplay.lineHeight + 5, g);
		drawFrame( GameLoop.screenWidth- (15 + (GameDisplay.glyphWidth << 1)), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, g);
		DrawUtil.setColor(0x00FFFF00);
		DrawUtil.drawString("4背包", 4, 2, 0);
		DrawUtil.drawString("我的技能", GameLoop.screenWidth >> 1, 2, 17);
		DrawUtil.drawString("6世界", GameLoop.screenWidth- (11 + (GameDisplay.glyphWidth << 1)), 2, 0);
		// The left header tab sets action 52 and the right one 54, as on the other paged screens.
		if (GameLoop.touchX> 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.glyphWidth << 1) + 25,
				GameDisplay.lineHeight + 5)) {
				GameLoop.pendingAction = 52;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth- (15 + (GameDisplay.glyphWidth << 1)), 0,
				(GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
				GameLoop.pendingAction	= 54;
				GameLoop.touchX = -1;
			}
		}

		//技能页 剩余技能点等
		drawFrame( 0, topY, GameLoop.screenWidth, 140, g);
		DrawUtil.setColor(0x00E2B14C);
		// Role classes share names in pairs (0 and 3, 1 and 4, 2 and 5); any other class shows the
		// fallback name.
		if (GameState.roleClass == 0 || GameState.roleClass == 3) {
			DrawUtil.drawString("战士--", originX + 24, topY + 30, 0);
		} else if (GameState.roleClass == 1 || GameState.roleClass == 4) {
			DrawUtil.drawString("侠客--", originX + 24, topY + 30, 0);
		} else if (GameState.roleClass == 2 || GameState.roleClass == 5) {
			DrawUtil.drawString("谋士--", originX + 24, topY + 30, 0);
		} else {
			DrawUtil.drawString("无职业-", originX + 24, topY + 30, 0);
		}
		DrawUtil.drawString(GameState.player.text, originX + 30 + (GameDisplay.glyphWidth + GameDisplay.glyphWidth + GameDisplay.glyphWidth), topY + 30, 0);
		drawTabs(g);

		int cellX = originX, cellY = topY;
		int slot;
		int skillId;
		// Each of the 28 skills is placed by its slot from GameState.skillSlot, and only skills
		// whose slot belongs to the selected tab are drawn.
		for (int skill = 0; skill < 28; skill++) {
			slot = GameState.skillSlot(skill); // 技能格位置
			skillId = GameState.skillId(skill);
			if (selection[0] == 0) { //当前选择 技能type
				// Tab 0 layout: slots 0 to 6 fill the first row; slots 7 to 11 form the second row
				// from column 2; slots 12 to 16 form the third row, also from column 2. For
				// example, slot 9 lands at originX + 2 + 4 * 28.
				if (slot < 17) {
					if (slot < 7) {
						cellX = originX + 2 + slot * 28;
						cellY = topY + 58;
					} else if (slot < 12) {
						cellX = originX + 2 + (slot - 5) * 28;
						cellY = topY + 86;
					} else {
						cellX = originX + 2 + (slot - 5 - 5) * 28;
						cellY = topY + 114;
					}
					drawSlot( cellX, cellY, 3, 0);
					GameDisplay.drawIcon(cellX + 3, cellY + 3, skillId);
					// A tap selects the slot and moves focus to the tree; a second tap on the
					// selected slot sets -6.
					if (GameLoop.touchX> 0) {
						if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, cellY, 19, 19)) {
							if (selection[2] == slot) {
								GameLoop.pendingAction = -6;
							}
							focusArea = 2;
							selection[2] = slot;

							DisplayUtil.onSelectionChange(1,false);
							GameLoop.touchX = -1;
						}
					}
					// Skills not yet learned get a lock overlay. Arrows to the next slot are drawn
					// either way, except after slots 6, 11 and 16, which end their rows; slots 2
					// and 7 also get an arrow below them.
					if (!GameState.isSkillLearned(skill))//技能未加点
					{
						DrawUtil.drawBitmapAnchored(Icons.locked, cellX + 1 , cellY + 1, 0);
						if (!(slot == 6 || slot == 11 || slot == 16))
						{
							DrawUtil.clipRect(cellX + 20, cellY + 5, 8, 10);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, cellX + 17, cellY + 5, 1);
						}
						if (slot == 2 || slot == 7) {
							DrawUtil.clipRect(cellX + 5, cellY + 20, 10, 7);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, cellX + 5, cellY + 17, 2);
						}

					} else {
						// Learned skills show their level number instead of the lock.
						GameDisplay.drawNumberSprite(GameState.skillLevels[skill], cellX + 3, cellY + 2, 0);
						if (!(slot == 6 || slot == 11 || slot == 16)) {
							DrawUtil.clipRect(cellX + 20, cellY + 5, 8, 10);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, cellX + 17, cellY + 5, 1);
						}
						if (slot == 2 || slot == 7) {
							DrawUtil.clipRect(cellX + 5, cellY + 20, 10, 7);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, cellX + 5, cellY + 17, 2);
						}
					}
					if (selection[2] == slot && focusArea == 2) {
						drawSlot(cellX + 1, cellY + 1, 3, 1);
					}
				}
			} else if (selection[0] == 1) {
				// Tab 1 shows slots 17 to 21 in one row.
				if (slot > 16 && slot < 22) {
					cellX = originX + 2 + (slot - 17) * 28;
					cellY = topY + 58;
					drawSlot( cellX, cellY, 3, 0);
					GameDisplay.drawIcon(cellX + 3, cellY + 3, skillId);
					if (GameLoop.touchX> 0) {
						if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, cellY, 19, 19)) {
							if (selection[2] == slot) {
								GameLoop.pendingAction = -6;
							}
							focusArea = 2;
							selection[2] = slot;

							DisplayUtil.onSelectionChange(1,false);
							GameLoop.touchX = -1;
						}
					}
					GameDisplay.drawNumberSprite(GameState.skillLevels[skill], cellX + 3, cellY + 2, 0);
					if (selection[2] == slot && focusArea == 2) {
						drawSlot(cellX + 1, cellY + 1, 3, 1);
					}
				}
			} else if (selection[0] == 2 && slot > 21) {
				// Tab 2 shows slots 22 and up in one row.
				cellX = originX + 2 + (slot - 22) * 28;
				cellY = topY + 58;
				drawSlot( cellX, cellY, 3, 0);

				GameDisplay.drawIcon(cellX + 3, cellY + 3, skillId);
				if (GameLoop.touchX> 0) {
					if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, cellY, 19, 19)) {
						if (selection[2] == slot) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = slot;

						DisplayUtil.onSelectionChange(1,false);
						GameLoop.touchX = -1;
					}
				}
				GameDisplay.drawNumberSprite(GameState.skillLevels[skill], cellX + 3, cellY + 2, 0);
				if (selection[2] == slot && focusArea == 2) {
					drawSlot(cellX + 1, cellY + 1, 3, 1);
				}
			}
		}
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		DrawUtil.setColor(0x00E7E8E3);
		DrawUtil.drawString("剩余技能点:", originX + 6, topY + 142, 0);
		GameDisplay.drawNumberSprite(GameState.skillPoints, originX + 110, topY + 150, 0);
		{
			// A frame under the tree holds the crawling text lines, drawn by drawScrollLines.
			drawFrame( 0, topY + 160, GameLoop.screenWidth, GameLoop.contentTop - topY - 160, g);
			drawScrollLines(g, 15, topY + 165, GameLoop.screenWidth- 30, GameLoop.contentTop - topY - 150);
		}
		if (focusArea == 1) {
			drawItemList(g);
		}
	}

	/** 切换到下一项、调整数量，或发送镶嵌/升级请求
	 * */
	private void advanceSelection() {
		// Button 0 steps to the next entry, wrapping to 0, and parses its values into costs. The
		// values must be numeric and the code must have two '_'-separated parts, or parseInt
		// throws.
		if (selection[1] == 0) {
			if (selection[2] < descriptions.length - 1) {
				selection[2]++;
			} else {
				selection[2] = 0;
			}

			costs[0] = itemFlags[selection[2]];
			costs[1] = Integer.parseInt(answers[selection[2]]);
			String[] codes = GameDisplay.splitStrings(this.codes[selection[2]], '_');
			costs[2] = Integer.parseInt(codes[0]);
			costs[10] = Integer.parseInt(codes[1]);
			costs[7] = Integer.parseInt(extras[selection[2]]);
			return;
		} else if (selection[1] == 4) {
			// Button 4 switches the count between costs[4] and costs[4] + 1, except in mode 17
			// where it does nothing.
			if (mode == 17) {
				return;
			} else {
				if (costs[5] == costs[4]) {
					costs[5] = costs[5] + 1;
				} else {
					costs[5] = costs[4];
				}
			}
		} else {//确定
			// Any other button sends the request: "inlay" in mode 16 and "upgrade" otherwise, with
			// the first label, the selected entry, costs[0] and costs[5].
			GameState.beginRequest();
			GameState.sendRequest(mode == 16 ? "inlay" : "upgrade", labels[0],
				descriptions[selection[2]], String.valueOf(costs[0]), costs[5]
				+ " OK", true);
		}
	}

	private void drawChatPage(Canvas g) {
		// Draws mode 14: the header tabs, lines from items starting at scrollOffsets[2], row
		// dividers and a refresh label at the bottom right.
		DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		DrawUtil.setColor(0);
		DrawUtil.fillRect( 0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

		drawFrame( -10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, g);
		drawFrame( 15 + (GameDisplay.glyphWidth << 1), 0, GameLoop.screenWidth- ((15 + (GameDisplay.glyphWidth << 1)) << 1), GameDisplay.lineHeight + 5, g);
		drawFrame( GameLoop.screenWidth- (15 + (GameDisplay.glyphWidth << 1)), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, g);
		DrawUtil.setColor(0x00FFFF00);
		DrawUtil.drawString("4聊天", 4, 2, 0);
		DrawUtil.drawString("我的档案", GameLoop.screenWidth >> 1, 2, 17);
		DrawUtil.drawString("6装备", GameLoop.screenWidth- (11 + (GameDisplay.glyphWidth << 1)), 2, 0);
		if (GameLoop.touchX> 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.glyphWidth << 1) + 25,
				GameDisplay.lineHeight + 5)) {
				GameLoop.pendingAction = 52;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth- (15 + (GameDisplay.glyphWidth << 1)), 0,
				(GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
				GameLoop.pendingAction	= 54;
				GameLoop.touchX = -1;
			}
		}
		int y = GameDisplay.lineHeight + 5 + 2;
		drawFrame( 0, y, GameLoop.screenWidth, GameLoop.screenHeight- y, g);
		// Visible rows are the space under the header divided by lineHeight; rows start at
		// scrollOffsets[2] and stop at itemCount, so items needs itemCount entries.
		int rows = (GameLoop.screenHeight - y) / GameDisplay.lineHeight;
		DrawUtil.setColor(0x000D1D1C);

		// 行分隔线
		for (int lineY = y + GameDisplay.lineHeight + 5; lineY < GameLoop.screenHeight - GameDisplay.lineHeight; lineY += GameDisplay.lineHeight) {
			DrawUtil.strokeLine( 5, lineY, GameLoop.screenWidth- 5, lineY);
		}

		DrawUtil.setColor(0x009B9D9C);
		for (int i = scrollOffsets[2]; i < itemCount && i < scrollOffsets[2] + rows; i++, y += GameDisplay.lineHeight) {
			GameDisplay.drawColoredText(g, 0x009B9D9C, items[i], originX, y + 5);
		}
		// The bar is drawn with index 1, so its outline is white while selection[1] is 1.
		drawSlotBar(GameLoop.screenWidth- (GameDisplay.glyphWidth << 1) - 20, GameLoop.screenHeight - GameDisplay.lineHeight - 20, GameDisplay.glyphWidth << 1, 1);
		DrawUtil.setColor(0x00FFFF00);
		DrawUtil.drawString("刷新", GameLoop.screenWidth- (GameDisplay.glyphWidth << 1) - 20, GameLoop.screenHeight - GameDisplay.lineHeight - 20, 0);
		DrawUtil.strokeRect(GameLoop.screenWidth- (GameDisplay.glyphWidth << 1) - 21, GameLoop.screenHeight - GameDisplay.lineHeight - 21, (GameDisplay.glyphWidth << 1) + 2, GameDisplay.lineHeight + 2);
	}

    private void drawMainMenu(Canvas canvas) {
        // Draws modes 15 and 24: a header (with side tabs only in mode 15), the tab row, a six-row
        // list drawn by drawList, and a bottom panel of crawling items.
        DrawUtil.setColor(0x0);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        if (mode == 0xF) { // header with left/right tab buttons
            MenuRenderer.drawFrame(-0xA, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5, canvas);
            MenuRenderer.drawFrame((GameDisplay.glyphWidth << 1) + 15, 0,
                    GameLoop.screenWidth - (((GameDisplay.glyphWidth << 1) + 15) << 1), GameDisplay.lineHeight + 0x5, canvas);
            MenuRenderer.drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0,
                    (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5, canvas);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString("4设置", 0x4, 0x2, 0x0);
            DrawUtil.drawString("我的任务", GameLoop.screenWidth >> 1, 0x2, 0x10 | 0x1);
            DrawUtil.drawString("6关系", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11), 0x2,
                    0x0);
            // The header's side tabs give codes 0x34 and 0x36 (52 and 54), as on the other paged
            // screens.
            if (GameLoop.touchX > 0) {
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -0xA, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x34; GameLoop.touchX = -1;
                } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15),
                        0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x36; GameLoop.touchX = -1;
                }
            }
        } else { // header: just 我的成就
            MenuRenderer.drawFrame((GameDisplay.glyphWidth << 1) + 15, 0,
                    GameLoop.screenWidth - (((GameDisplay.glyphWidth << 1) + 15) << 1), GameDisplay.lineHeight + 0x5, canvas);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString("我的成就", GameLoop.screenWidth >> 1, 0x2, 0x10 | 0x1);
        }
        // Middle list, six rows high
        int listHeight = rowHeight * 6;
        drawTabs(canvas);
        MenuRenderer.drawFrame(0, contentY2, GameLoop.screenWidth, listHeight + 2, canvas);
        // The list width is the screen width minus contentX2 on each side.
        drawList(canvas, GameLoop.screenWidth - (contentX2 << 1), listHeight);
        // Bottom panel
        int bottomY = listHeight + contentY2 + 7;
        // The bottom panel starts 7 px below the list frame and runs to the screen bottom.
        MenuRenderer.drawFrame(0, bottomY, GameLoop.screenWidth, GameLoop.screenHeight - bottomY, canvas);
        drawScrollLines(canvas, 0xF, bottomY + 5,
                GameLoop.screenWidth - (0xF << 1), GameLoop.screenHeight - bottomY - 0xA);
        if (focusArea == 1) drawItemList(canvas);
    }

    // ═══ item detail panel ════════════════════════════════════════

    private void drawDetailPanel(Canvas canvas) {
        // Draws mode 16, the item detail panel: a title from labels[1], a name row with labels[2]
        // and labels[3] and the selected description, a stats section (longer in mode 16), and a
        // cost row with the three buttons at indexes 0, 4 and 5.
        DrawUtil.setColor(0x0);
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        // The 140 px title frame is centred across the screen.
        MenuRenderer.drawFrame((GameLoop.screenWidth - 140) >> 1, topY, 140,
                GameDisplay.lineHeight + 0x5, canvas);
        MenuRenderer.drawFrame(0, contentY2 - 0xF, GameLoop.screenWidth, GameLoop.screenHeight
                - contentY2 + 0xF, canvas);
        // Title
        DrawUtil.setColor(0xFFFFFF);
        GameDisplay.drawColoredText(canvas, 0xFFFFFF, labels[1],
                originX, topY + 2);
        // This centres one line of text in a 32 px row; with lineHeight 16, y1 = 8.
        int y1 = (32 - GameDisplay.lineHeight) >> 1;
        // Number sprites are taken as 8 px high; with lineHeight 16 they sit 4 px lower than the
        // text.
        int digitDy = (GameDisplay.lineHeight - 8) >> 1;
        // The second label sits 98 px to the right of the first.
        DrawUtil.drawString(labels[2], contentX2 + 3, contentY2 + y1, 0x0);
        DrawUtil.drawString(labels[3], contentX2 + 98, contentY2 + y1, 0x0);
        // Separator line + number
        DrawUtil.setColor(0xD1D1C);
        DrawUtil.strokeLine(0x19, contentY2 + y1 + GameDisplay.lineHeight + 4,
                GameLoop.screenWidth - 0x19, contentY2 + y1 + GameDisplay.lineHeight + 4);
        DrawUtil.setColor(0xFFFFFF);
        int nameW = (int) GameLoop.paint.measureText(labels[2]);
        // The number after labels[3] is placed using nameW, the width of labels[2].
        GameDisplay.drawNumberSprite(iconIds[0], contentX2 + 104 + nameW,
                contentY2 + y1 + digitDy, 0x0);
        // The name scrolls as a marquee when it does not fit
        int slotW = GameDisplay.glyphWidth * descriptions[selection[2]].length();
        // The slot is a glyph per character; if label plus slot would pass 98 px, the slot is cut
        // to 88 - nameW and the name scrolls. For example, nameW 40 and a 5-character name at
        // glyphWidth 12 give 40 + 5 + 60 = 105, so slotW becomes 48.
        boolean overflow = nameW + 5 + slotW > 98;
        if (overflow) slotW = 88 - nameW;
        drawSlotBar(contentX2 + 5 + nameW, contentY2 + y1, slotW, 0x0);
        DrawUtil.setColor(0xFFFFFF);
        if (overflow) {
            DrawUtil.clipRect(contentX2 + 5 + nameW, contentY2 + y1, slotW, 0x14);
            // The marquee uses frameTick & 63, so the name moves 1 px per tick and jumps back
            // every 64 ticks.
            DrawUtil.drawString(descriptions[selection[2]],
                    contentX2 + 0x10 + nameW - (GameState.frameTick & 0x3F), contentY2 + y1, 0x0);
        } else {
            DrawUtil.drawString(descriptions[selection[2]], contentX2 + 6 + nameW,
                    contentY2 + y1, 0x0);
        }
        DrawUtil.setColor(0xFFFFFF);
        // Stats column
        DrawUtil.clipRect((GameLoop.screenWidth - 176) >> 1, topY - 8, boxWidth, boxHeight + 8);
        // The clip above is a boxWidth-wide column centred on a 176 px box.
        int y2;
        // Mode 16 shows a level line: the level number with its suffix and the selected item text,
        // or a placeholder when the level is 0.
        if (mode == 0x10) {
            DrawUtil.drawString(labels[4], contentX2 + 3, contentY2 + y1 + 0x20, 0x0);
            if (iconIds[0] != 0) {
                GameDisplay.drawNumberSprite(iconIds[0], contentX2 + 3 + nameW,
                        contentY2 + y1 + 0x20 + digitDy, 0x0);
                DrawUtil.drawString("级", contentX2 + 10 + nameW, contentY2 + y1 + 0x20, 0x0);
                DrawUtil.drawString(items[selection[2]],
                        contentX2 + nameW + 10 + GameDisplay.glyphWidth, contentY2 + y1 + 0x20, 0x0);
            } else {
                DrawUtil.drawString("无", contentX2 + 3 + nameW,
                        contentY2 + y1 + 0x20, 0x0);
            }
            y2 = y1 + 0x20;
        } else {
            // Other modes show the label and the selected value on one line and scroll them
            // together when they are too wide.
            int valW = (int) GameLoop.paint.measureText(items[selection[2]]);
            // scrollTick is static, so the offset carries over between frames. It only advances, by
            // 2 px per frame, while the label plus the value is wider than 138 px.
            if (GameLoop.paint.measureText(labels[4]) + valW > 138.0f) scrollTick += 2;
            // Once the value's right edge has passed contentX2, the offset restarts at -138 so the
            // text comes in again from the right.
            if (valW + (contentX2 + nameW + 3 - scrollTick) <= contentX2) scrollTick = -138;
            DrawUtil.drawString(labels[4], contentX2 + 3 - scrollTick,
                    contentY2 + y1 + 0x20, 0x0);
            DrawUtil.drawString(items[selection[2]],
                    contentX2 + nameW + 3 - scrollTick, contentY2 + y1 + 0x20, 0x0);
            y2 = y1 + 0x20;
        }
        DrawUtil.setColor(0xD1D1C);
        DrawUtil.strokeLine(0x19, contentY2 + y2 + GameDisplay.lineHeight + 4,
                GameLoop.screenWidth - 0x19, contentY2 + y2 + GameDisplay.lineHeight + 4);
        DrawUtil.setColor(0xFFFFFF);
        int y3;
        // Mode 16 adds two value rows, so y3 lies 64 px below y2; other modes go straight on from
        // y2.
        if (mode == 0x10) {
            DrawUtil.drawString(labels[5] + ":+" + iconIds[1], contentX2 + 3,
                    contentY2 + y2 + 0x20, 0x0);
            DrawUtil.setColor(0xD1D1C);
            DrawUtil.strokeLine(0x19, contentY2 + y2 + 0x20 + GameDisplay.lineHeight + 4,
                    GameLoop.screenWidth - 0x19, contentY2 + y2 + 0x20 + GameDisplay.lineHeight + 4);
            DrawUtil.setColor(0xFFFFFF);
            DrawUtil.drawString(labels[7] + ":+" + iconIds[2] + "~" + iconIds[10], contentX2 + 3,
                    contentY2 + y2 + 0x20 + 0x20, 0x0);
            DrawUtil.setColor(0xD1D1C);
            y3 = y2 + 0x40;
            DrawUtil.strokeLine(0x19, contentY2 + y3 + GameDisplay.lineHeight + 4,
                    GameLoop.screenWidth - 0x19, contentY2 + y3 + GameDisplay.lineHeight + 4);
        } else {
            y3 = y2;
        }
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.setColor(0xFFFFFF);
        // The next row shows labels[8] with iconIds[7] and an icon after it.
        DrawUtil.drawString(labels[8] + ":+" + iconIds[7], contentX2 + 3,
                contentY2 + y3 + 0x20, 0x0);
        // Icon after the value
        GameDisplay.drawIcon(contentX2 + 0xA
                + (labels[8].length() + String.valueOf(iconIds[7]).length() + 1)
                * GameDisplay.glyphWidth,
                contentY2 + y3 + 0x20 + 2, 0x1F);
        // Each row ends with a divider drawn lineHeight + 4 px below its top.
        DrawUtil.setColor(0xD1D1C);
        DrawUtil.strokeLine(0x19, contentY2 + y3 + 0x20 + GameDisplay.lineHeight + 4,
                GameLoop.screenWidth - 0x19, contentY2 + y3 + 0x20 + GameDisplay.lineHeight + 4);
        // The cost row lies 64 px below y3.
        int y4 = y3 + 0x40;
        int x2 = contentX2 + 0xA + nameW + GameDisplay.glyphWidth + GameDisplay.glyphWidth;
        DrawUtil.clipRect(contentX2, contentY2 + y4, boxWidth, 0x14);
        // When entries 5 and 4 are equal, the two icons stand still with a 0; otherwise they
        // scroll and show iconIds[6] halved and whole.
        if (iconIds[5] == iconIds[4]) {
            GameDisplay.drawIcon(x2, contentY2 + y4, 0x21);
            DrawUtil.drawChar('或', x2 + 0xE, contentY2 + y4, 0x0);
            int scX = x2 + 0xE + GameDisplay.glyphWidth;
            GameDisplay.drawIcon(scX, contentY2 + y4, 0x20);
            GameDisplay.drawNumberSprite(0x0, scX + 0xE,
                    contentY2 + y4 + digitDy, 0x0);
        } else {
            DrawUtil.clipRect(contentX2 + 0xA + nameW + GameDisplay.glyphWidth + GameDisplay.glyphWidth,
                    contentY2 + y4, 0x78 - GameDisplay.glyphWidth - GameDisplay.glyphWidth - contentX2, 0x14);
            // sx moves from x2 + 40 down to x2 - 86 as frameTick & 63 runs from 0 to 63, then
            // jumps back.
            int sx = x2 - (((GameState.frameTick & 0x3F) << 1) - 0x28);
            GameDisplay.drawIcon(sx, contentY2 + y4, 0x21);
            GameDisplay.drawNumberSprite(iconIds[6] >> 1, sx + 0xE,
                    contentY2 + y4 + digitDy, 0x0);
            // Digits are taken as 6 px wide to place the character after the number.
            int orX = sx + 0xE + String.valueOf(iconIds[6] >> 1).length() * 6;
            DrawUtil.drawChar('或', orX, contentY2 + y4, 0x0);
            int sx2 = orX + GameDisplay.glyphWidth;
            GameDisplay.drawIcon(sx2, contentY2 + y4, 0x20);
            // The second number is drawn only while it starts left of the right-hand slot at
            // rightSlotX, so it never runs into that slot.
            if (sx2 + 0xE < contentX2 + 0x8C + 0x1F - GameDisplay.glyphWidth - GameDisplay.glyphWidth) {
                GameDisplay.drawNumberSprite(iconIds[6], sx2 + 0xE,
                        contentY2 + y4 + digitDy, 0x0);
            }
        }
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        // A black box then covers the start of the cost row, so the scrolled icons do not show
        // under the label and the count.
        DrawUtil.setColor(0x0);
        DrawUtil.fillRect(contentX2, contentY2 + y4, nameW + 0x12 + GameDisplay.glyphWidth, 0x14);
        // The label and count are white in mode 16 and grey otherwise.
        if (mode == 0x10) {
            DrawUtil.setColor(0xFFFFFF);
        } else {
            DrawUtil.setColor(0x706969);
        }
        DrawUtil.drawString(labels[6], contentX2 + 3, contentY2 + y4, 0x0);
        GameDisplay.drawNumberSprite(iconIds[4], contentX2 + 4 + nameW,
                contentY2 + y4 + digitDy, 0x0);
        // Button 4 sits after the count; the arrow character is drawn 7 px above the number line.
        drawSlotBar(contentX2 + 0xC + nameW, contentY2 + y4, 0xA, 4);
        DrawUtil.drawChar('↑', contentX2 + 0xC + nameW + GameDisplay.glyphWidth,
                contentY2 + y4 + digitDy - 7, 0x0);
        GameDisplay.drawNumberSprite(iconIds[5], contentX2 + 0xE + nameW,
                digitDy + (contentY2 + y4), 0x0);
        // rightSlotX places button 5 two glyphs wide near the right of the 171 px row.
        int rightSlotX = contentX2 + 0x8C + 0x1F - GameDisplay.glyphWidth - GameDisplay.glyphWidth;
        drawSlotBar(rightSlotX, contentY2 + y4, GameDisplay.glyphWidth
                + GameDisplay.glyphWidth, 5);
        DrawUtil.setColor(0xFFFFFF);
        // labels2 needs at least six entries here; entry 5 is the right button's text.
        DrawUtil.drawString(labels2[5], rightSlotX + 1, y4 + contentY2, 0x0);
    }

    // ═══ numbered list ════════════════════════════════════════════

    private void drawListScreen(Canvas canvas) {
        // Draws mode 19, a numbered list screen; nothing is drawn when there are no items.
        if (items == null) return;
        MenuRenderer.drawFrame(0, topY + 1, GameLoop.screenWidth, rowHeight + 4, canvas);
        // The list frame is one row taller than itemCount rows and starts just under the title
        // frame.
        MenuRenderer.drawFrame(0, topY - 0xC + (rowHeight << 1),
                GameLoop.screenWidth, rowHeight * (itemCount + 1), canvas);
        int titleW = (int) GameLoop.paint.measureText(labels[0]);
        GameDisplay.drawText(canvas, 0xFFAF884, 0x0, labels[0],
                (GameLoop.screenWidth - titleW) >> 1, topY + 3);
        // row starts at 2, so the first line lands two rows below topY - 4.
        int row = 2;
        int y = topY - 4;
        // Row numbering starts at 2, below the title frame. Rows run from the scroll offset up to
        // itemCount, with no window limit.
        for (int i = scrollOffsets[2]; i < itemCount; i++, row++) {
            GameDisplay.drawColoredText(canvas, 0xFFAF884, items[i],
                    originX, row * rowHeight + y);
        }
        // While Session.linkQuality is under 2, the warning is drawn on five of every eight
        // frames, when frameTick & 7 is 3 to 7.
        if (Session.linkQuality < 2 && (GameState.frameTick & 7) > 2) {
            DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
            MenuRenderer.drawFrame(0, 0, GameLoop.screenWidth, rowHeight * 3 + 4, canvas);
            DrawUtil.setColor(0xFFFFFF);
            DrawUtil.drawString("警告：正在使用低速链接",
                    GameLoop.screenWidth >> 1, 5, 0x10 | 0x1);
            DrawUtil.drawString("可能造成游戏较卡断线等情况",
                    GameLoop.screenWidth >> 1, rowHeight + 7, 0x10 | 0x1);
        }
        // The arrow buttons at the bottom corners give -6 and -7 when tapped.
        drawArrowButton(0, GameLoop.screenHeight - 0x14, true, canvas);
        drawArrowButton(GameLoop.screenWidth - 0x1E,
                GameLoop.screenHeight - 0x14, false, canvas);
    }

    // ═══ item grid (icons) ────────────────────────────────────────

    private void drawItemGrid(Canvas canvas) {
        // Draws mode 20, the map: one marker per entry at its cellPositions offset, the name box
        // of the selected entry, the header tabs, and a move prompt while focusArea is 1. A tap on
        // a marker selects it and a second tap sets -6.
        String selectedLabel = null;
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.setColor(0x0);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        if (descriptions != null) {
            for (int i = 0; i < descriptions.length; i++) {
                // These indices take cheng1Icon; every other cell takes cheng2Icon.
                if (i == 0 || i == 0xA || i == 0xC || i == 0xD || i == 0x14
                        || i == 0x17 || i == 0x20 || i == 0x25 || i == 0x2E) {
                    // handleAction treats the same nine indexes specially: confirming one of them
                    // opens the move prompt (focusArea 1) instead of sending "changeroom".
                    DrawUtil.drawBitmapAnchored(cheng1Icon,
                            cellPositions[i][0] + originX + 0xA,
                            cellPositions[i][1] + topY + 0x1E, 0x10 | 0x1);
                } else {
                    DrawUtil.drawBitmapAnchored(cheng2Icon,
                            cellPositions[i][0] + originX + 0xA,
                            cellPositions[i][1] + topY + 0x1E, 0x10 | 0x1);
                }
                // The tap area is 18x18 at the marker's anchor point.
                if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
                        cellPositions[i][0] + originX + 0xA,
                        cellPositions[i][1] + topY + 0x1E, 0x12, 0x12)) {
                    if (selection[2] == i) GameLoop.pendingAction = -6;
                    selection[2] = i;
                    GameLoop.touchX = -1;
                }
            }
            // A second pass draws the selected entry's box after all markers so it sits on top.
            for (int i = 0; i < descriptions.length; i++) {
                if (i != selection[2]) continue;
                // The box width is a glyph per character plus 20, and it is centred on the cell.
                MenuRenderer.drawFrame(
                        cellPositions[i][0] - (descriptions[i].length() * GameDisplay.glyphWidth >> 1)
                                + originX,
                        cellPositions[i][1] - 0xA + topY,
                        descriptions[i].length() * GameDisplay.glyphWidth + 0x14,
                        rowHeight, canvas);
                DrawUtil.drawBitmapAnchored(Icons.marker,
                        cellPositions[i][0] + 5 + originX, cellPositions[i][1] + 0xA + topY, 0x1);
                DrawUtil.setColor(0xFFFF00);
                DrawUtil.drawString(descriptions[i],
                        cellPositions[i][0] + 0xA + originX,
                        cellPositions[i][1] - 0xA + topY, 0x10 | 0x1);
                selectedLabel = descriptions[i];
            }
        }
        // The header is drawn only when labels is set; labels[0] is the centred title.
        if (labels != null) {
            MenuRenderer.drawFrame(-0xA, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5, canvas);
            MenuRenderer.drawFrame((GameDisplay.glyphWidth << 1) + 15, 0,
                    GameLoop.screenWidth - (((GameDisplay.glyphWidth << 1) + 15) << 1),
                    GameDisplay.lineHeight + 0x5, canvas);
            MenuRenderer.drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0,
                    (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5, canvas);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString("4技能", 0x4, 0x2, 0x0);
            DrawUtil.drawString(labels[0], GameLoop.screenWidth >> 1, 0x2, 0x10 | 0x1);
            DrawUtil.drawString("6设置", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11),
                    0x2, 0x0);
            if (GameLoop.touchX > 0) {
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -0xA, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x34; GameLoop.touchX = -1;
                } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15),
                        0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x36; GameLoop.touchX = -1;
                }
            }
        }
        // The prompt frame is ten glyphs wide plus 20 and centred, with arrow buttons at y 90 that
        // give -6 and -7.
        if (focusArea == 1) {
            MenuRenderer.drawFrame((GameLoop.screenWidth - GameDisplay.glyphWidth * 0xA >> 1) - 5, 0x32,
                    GameDisplay.glyphWidth * 0xA + 0x14, rowHeight + 0xA, canvas);
            drawArrowButton((GameLoop.screenWidth - GameDisplay.glyphWidth * 0xA >> 1) - 5,
                    0x5A, true, canvas);
            drawArrowButton(
                    (GameLoop.screenWidth + GameDisplay.glyphWidth * 0xA >> 1)
                            - 25, 0x5A, false, canvas);
            DrawUtil.setColor(0xFFFFFF);
            DrawUtil.drawString("是否移动到" + selectedLabel, GameLoop.screenWidth >> 1,
                    0x37, 0x10 | 0x1);
        }
    }

    // ═══ task / quest list ────────────────────────────────────────

    private void drawTaskList(Canvas canvas) {
        // Draws mode 21, the settings list. Each visible row shows descriptions[i] followed by
        // itemVariants[i][costs[i]], the text for the option's current value. A tap on a row
        // selects it and sets action 2, which handleAction's mode 21 branch uses to step that
        // option.
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.setColor(0x0);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        MenuRenderer.drawFrame(0, GameDisplay.lineHeight + 7,
                GameLoop.screenWidth,
                GameLoop.screenHeight - GameDisplay.lineHeight
                        - 9, canvas);
        if (labels != null) {
            MenuRenderer.drawFrame(-0xA, 0, (GameDisplay.glyphWidth << 1) + 25,
                    (GameDisplay.lineHeight + 5), canvas);
            MenuRenderer.drawFrame((GameDisplay.glyphWidth << 1) + 15, 0,
                    GameLoop.screenWidth - (((GameDisplay.glyphWidth << 1) + 15) << 1),
                    GameDisplay.lineHeight + 5, canvas);
            MenuRenderer.drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15),
                    0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString("4世界", 0x4, 0x2, 0x0);
            DrawUtil.drawString(labels[0], GameLoop.screenWidth >> 1, 0x2, 0x10 | 0x1);
            DrawUtil.drawString("6任务", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11),
                    0x2, 0x0);
            if (GameLoop.touchX > 0) {
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -0xA, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x34; GameLoop.touchX = -1;
                } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15),
                        0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 0x5)) {
                    GameLoop.pendingAction = 0x36; GameLoop.touchX = -1;
                }
            }
        }
        // Without descriptions only the frame and header are drawn.
        if (descriptions == null) return;
        // Rows start below the header at rowHeight + 17 and show at most visibleCount entries from
        // the scroll offset.
        int y = rowHeight + 0x11;
        for (int i = scrollOffsets[2];
             i < descriptions.length && i < scrollOffsets[2] + visibleCount;
             i++, y += rowHeight) {
            if (GameLoop.touchX > 0
                    && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 5, y,
                    GameLoop.screenWidth - 0xA, rowHeight)) {
                selection[2] = i;
                GameLoop.pendingAction = 2;
                GameLoop.touchX = -1;
            }
            if (i == selection[2]) drawHighlightRow(5, y, GameLoop.screenWidth - 0xA);
            DrawUtil.setColor(0xFF00);
            DrawUtil.drawString(
                    descriptions[i] + itemVariants[i][costs[i]],
                    0x14, y, 0x0);
        }
    }

    // ═══ character look select ────────────────────────────────────

    private void drawCharacterScreen(Canvas canvas) {
        // Draws the look screen of modes 22 and 23: the player sprite and optional effect, the
        // option names with left and right arrows, and a box round the row in selection[2]. Rows 0
        // to 4 sit in the right column 25 px apart; rows 5 and 6 sit on the left 30 px apart.
        GameDisplay.clearRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        MenuRenderer.drawFrame(0, 0, GameLoop.screenWidth, 0x28, canvas);
        DrawUtil.setColor(0xFFFF00);
        DrawUtil.drawString("按方向键选择形象", GameLoop.screenWidth >> 1, 0xA,
                0x10 | 0x1);
        MenuRenderer.drawFrame(0, 0x2D, 0x64, 0x8C, canvas);
        GameState.player.sprite.draw(canvas, 0x46, 0x96, true);
        // The sprite moves on one frame each time this screen is drawn.
        GameState.player.sprite.nextFrame();
        // Row 6 with an effect set draws the effect too. Every row except 5 and 6-with-effect
        // holds the sprite at frame 0, so only the pose row and the effect row animate.
        if (selection[2] == 6 && skillEffectId != 0) {
            GameState.player.skillEffect.draw(canvas, 0x46, 0x96, true);
            GameState.player.skillEffect.nextFrame();
        } else if (selection[2] != 5) {
            GameState.player.sprite.resetFrame(0);
        }
        DrawUtil.setColor(0xFFF6);
        DrawUtil.drawString(GameLoop.gender, 0x96, 0x2D, 0x10 | 0x1);
        DrawUtil.drawString("头部", 0x96, 70, 0x10 | 0x1);
        DrawUtil.drawString("上身", 0x96, 95, 0x10 | 0x1);
        DrawUtil.drawString("下身", 0x96, 0x78, 0x10 | 0x1);
        DrawUtil.drawString("武器", 0x96, 0x91, 0x10 | 0x1);
        DrawUtil.drawString("动作", 50, 0x9B, 0x10 | 0x1);
        DrawUtil.drawString("技能", 50, 0xB9, 0x10 | 0x1);
        // Arrow buttons near the bottom give -6 and -7 when tapped.
        drawArrowButton(0, GameLoop.screenHeight - 60, true, canvas);
        drawArrowButton(GameLoop.screenWidth - 0x19,
                GameLoop.screenHeight - 60, false, canvas);
        // Left/right arrows beside each option
        DrawUtil.clipRect(120, 48, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 48);
        DrawUtil.clipRect(170, 48, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 48);
        DrawUtil.clipRect(120, 73, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 73);
        DrawUtil.clipRect(170, 73, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 73);
        DrawUtil.clipRect(120, 98, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 98);
        DrawUtil.clipRect(170, 98, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 98);
        DrawUtil.clipRect(120, 123, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 123);
        DrawUtil.clipRect(170, 123, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 123);
        DrawUtil.clipRect(120, 148, 10, 16);
        Icons.drawIcon(canvas, 4, 120, 148);
        DrawUtil.clipRect(170, 148, 10, 16);
        Icons.drawIcon(canvas, 5, 170, 148);
        DrawUtil.clipRect(20, 158, 10, 16);
        Icons.drawIcon(canvas, 4, 20, 158);
        DrawUtil.clipRect(70, 158, 10, 16);
        Icons.drawIcon(canvas, 5, 70, 158);
        DrawUtil.clipRect(20, 188, 10, 16);
        Icons.drawIcon(canvas, 4, 20, 188);
        DrawUtil.clipRect(70, 188, 10, 16);
        Icons.drawIcon(canvas, 5, 70, 188);
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        DrawUtil.setColor(0xFFFF00);
        if (selection[2] < 5) DrawUtil.strokeRect(120, selection[2] * 0x19 + 45, 0x3C, 0x14);
        else DrawUtil.strokeRect(20, (selection[2] - 5) * 0x1E + 0x9B,
                0x3C, 0x14);
    }

    // ═══ score screen ─────────────────────────────────────────────

    private void drawScoreList(Canvas canvas) {
        // Draws mode 25: a title, two label lines and the entries from the scroll offset, each
        // followed by an icon whose id is parsed from its answer. scoreValues is sized from
        // answers, so answers must be set and at least as long as the visible entries.
        int[] scoreValues = new int[answers.length];
        // This screen clears and draws only the area above GameLoop.contentTop.
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.contentTop);
        DrawUtil.setColor(0x0);
        DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.contentTop);
        MenuRenderer.drawFrame(0, GameDisplay.lineHeight + 7,
                GameLoop.screenWidth,
                GameLoop.contentTop - GameDisplay.lineHeight
                        - 9, canvas);
        if (labels != null) {
            MenuRenderer.drawFrame(0, 0, GameLoop.screenWidth, GameDisplay.lineHeight + 5, canvas);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString(labels[0], GameLoop.screenWidth >> 1, 0x2, 0x10 | 0x1);
            DrawUtil.setColor(0xFFFFFF);
            DrawUtil.drawString(labels[1], 0x14, rowHeight + 0x11, 0x0);
            DrawUtil.drawString(labels[2], 0x14, rowHeight * 2 + 0x11, 0x0);
        }
        if (descriptions == null) return;
        // Entries start below the two label lines at rowHeight * 3 + 17.
        int y = rowHeight * 3 + 0x11;
        for (int i = scrollOffsets[2];
             i < descriptions.length && i < scrollOffsets[2] + visibleCount;
             i++, y += rowHeight) {
            if (i == selection[2]) drawHighlightRow(5, y, GameLoop.screenWidth - 0xA);
            // A non-numeric answer throws NumberFormatException, which paint catches and logs.
            scoreValues[i] = Integer.parseInt(answers[i]);
            DrawUtil.setColor(0xFF00);
            DrawUtil.drawString(descriptions[i], 0x14, y, 0x0);
            DrawUtil.drawString(descriptions[i], 0x14, y, 0x0);
            // The icon follows the text at a glyph per character plus 35 px and is centred in the
            // row for a 14 px icon.
            GameDisplay.drawIcon(descriptions[i].length() * GameDisplay.glyphWidth + 0x23,
                    (GameDisplay.lineHeight - 14) / 2 + y, scoreValues[i]);
        }
    }

    /**
     * Returns the cursor of the given area; values outside 0 to 3 throw
     * ArrayIndexOutOfBoundsException.
     */
    protected final int getSelected(int area) { return selection[area]; }

    // -- Action dispatch --

    protected final void handleAction() {
        // Applies GameLoop.pendingAction to the current mode: -6 and -8 confirm, -7 goes back, 1
        // and 3 move up and down, and 2 and 4 move right and left or raise and lower a value. A
        // pressed digit key may then pick a row, bind a quickbar slot or switch page. Both result
        // flags are cleared first, so they only describe this call.
        confirmed = false;
        closeRequested = false;
        if (!inputEnabled) {
            return;
        }
        GameState.eatEvent = false;
        try {
            // Some modes force the focus area before dispatch: mode 1 uses the tabs, modes 3, 9
            // and 12 the main list, and mode 16 the button row.
            if (mode == 1) focusArea = 0;
            if (mode == 3 || mode == 9 || mode == 12) focusArea = 2;
            if (mode == 16) focusArea = 1;
            switch (GameLoop.pendingAction)
            {
                // Confirm
                case -8:
                // -8 falls through to -6, so a second tap on a list row confirms just like the
                // confirm key.
                case -6:
                    // In mode 12, confirming the row already marked by selection[0] rewrites the
                    // code to -7 and returns; the back handling happens on a later call.
                    if (mode == 12 && selection[2] == selection[0]) {
                        GameLoop.pendingAction = -7;
                        return;
                    }
                    // Mode 6: confirming a non-empty equipment slot opens the option list.
                    // Confirming in area 0 sends "use" with the four part values joined by '|' and
                    // the player's label and position, then submits any stat changes.
                    if (mode == 6) {
                        if (itemFlags[selection[2]] != 0 && focusArea == 2) {
                            focusArea = 1;
                            return;
                        }
                        if (focusArea == 0) {
                            GameState.sendRequest("use", prices[0] + "|" + prices[1] + "|" + prices[2] + "|" + prices[3], GameState.player.label, String.valueOf(GameState.player.x), String.valueOf(GameState.player.y), true);
                            submitSetPoint();
                            return;
                        }
                    } else if (mode == 7) {
                        // Mode 7: a non-empty cell of the top grid or a valid entry of the lower
                        // grid opens the option list. flagBonus records which one, so back returns
                        // to that grid.
                        if (focusArea == 0 && labels != null && selection[0] < labels.length && iconIds[selection[0]] != 0) {
                            focusArea = 1;
                            flagBonus = true;
                            return;
                        }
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
                        // Mode 20 refuses travel while trading. Confirming one of the nine special
                        // cells opens the prompt; any other cell sends "changeroom" with its
                        // answer.
                        if (mode == 20) {
                            if (GameState.trading) {
                                GameState.showMessage("跑商状态不能使用世界传送");
                                return;
                            }
                            if (focusArea == 2 && (selection[2] == 0 || selection[2] == 10 || selection[2] == 12
                                    || selection[2] == 13 || selection[2] == 20 || selection[2] == 23
                                    || selection[2] == 32 || selection[2] == 37 || selection[2] == 46)) {
                                focusArea = 1;
                                return;
                            }
                            // Room 99 blocks travel (the world map's current place, as when it
                            // opens). A non-numeric room id throws here, and nothing is sent.
                            if (Integer.parseInt(GameState.shopIds[0]) == 99) {
                                GameState.showMessage("本地图不能使用世界传送");
                                return;
                            }
                            // The request uses the answer at selection[2], so answers must have an
                            // entry for every map cell.
                            GameState.sendRequest("changeroom", "0", answers[selection[2]], null, null, true);
                            return;
                        }
                        // Mode 17 sends "intensify" with the first two option labels, then sets
                        // subState 1 and switches page through handleMenuSelect(2).
                        if (mode == 17) {
                            GameState.sendRequest("intensify", labels2[0], labels2[1], null, null, true);
                            GameState.subState = 1;
                            DisplayUtil.handleMenuSelect(2);
                            return;
                        }
                        if (mode == 16) {
                            advanceSelection();
                            return;
                        }
                        // Mode 19 clears the server markers, sets the load flags, moves GameLoop
                        // to state 4 and then loads record 1.
                        if (mode == 19) {
                            MessageHandler.serverMarkers = null;
                            GameLoop.loaded = true;
                            GameLoop.showConnectHint = false;
                            GameLoop.setState((byte) 4);
                            GameLoop.loadRecord(1);
                            return;
                        }
                        // Modes 22 and 23 confirm straight away.
                        if (mode == 22 || mode == 23) { confirmed = true; return; }
                        if (focusArea == 2) {
                            // In area 2, mode 5 without answers and mode 11 on an empty top cell
                            // ignore the confirm; && binds tighter than || here.
                            if (mode == 5 && answers == null || mode == 11 && iconIds[selection[0]] == 0) return;
                            // In mode 2, while lines remain below the window, confirm pages
                            // forward instead.
                            if (mode == 2 && items != null && scrollOffsets[2] + visibleCount < itemCount) {
                                moveCursor(1);
                                return;
                            }
                            // These screens open the option list for a valid selection; mode 15
                            // does so only on tab 0.
                            if ((mode == 5 || mode == 11 || mode == 24 || mode == 15 && selection[0] == 0) && answers != null
                                    && selection[2] < answers.length) {
                                focusArea = 1;
                                return;
                            }
                            // Grouped by precedence: mode 8 on tabs 0 and 1, or mode 13, or mode
                            // 18 with answers. These open the option list unless a rule below
                            // stops them.
                            if (mode == 8 && selection[0] < 2 || mode == 13 || mode == 18 && answers != null) {
                                // When GameState.screenMode is 13, entry 0 does nothing.
                                if (GameState.screenMode == 13 && selection[2] == 0) return;
                                // Page navigation entries confirm directly
                                if (mode == 18 && getAnswer().startsWith("page_")) {
                                    confirmed = true;
                                    return;
                                }
                                focusArea = 1;
                                return;
                            }
                            // Mode 2 opens its option list unless the answer starts with "page_",
                            // which falls through to a plain confirm.
                            if (mode == 2 && labels2 != null) {
                                if (!getAnswer().startsWith("page_")) {
                                    focusArea = 1;
                                    return;
                                }
                            } else if (mode == 14) {
                                // Mode 14 sends "lookme" instead of confirming.
                                GameState.prepareRequest();
                                GameState.sendRequest("lookme", "0", null, null, null, true);
                                return;
                            }
                        }
                    }
                    // Every confirm not handled above ends here and sets confirmed for the caller.
                    confirmed = true;
                    break;
                // Back
                case -7:
                    // Mode 10 ignores back.
                    if (mode == 10) return;
                    // Back in mode 17 leaves through handleMenuSelect(2), like its confirm.
                    if (mode == 17) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(2);
                        return;
                    }
                    // Mode 2 closes its option list by returning focus to the list and changing
                    // the shared mode to 0.
                    if (mode == 2 && focusArea == 1) {
                        focusArea = 2;
                        mode = 0;
                        return;
                    }
                    // Mode 19 goes back to the main menu with screenState 1 and still sets
                    // closeRequested below.
                    if (mode == 19) {
                        GameLoop.screenState = 1;
                        GameLoop.openMainMenu();
                    } else {
                        // On most screens back first closes the option list (focus 1 returns to
                        // 2), and only a second back requests closing.
                        if (mode == 20) { if (focusArea == 1) { focusArea = 2; return; } closeRequested = true; return; }
                        if (mode == 6 || mode == 11 || mode == 24 || mode == 15) {
                            if (focusArea == 1) { focusArea = 2; return; }
                        } else {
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
                            // The role menu's profile (C=29) closes as the chat list's does.
                            if (mode == 8 || mode == 4 && focusArea == 3) {
                                if (focusArea == 1 || focusArea == 3) { focusArea = 2; return; }
                                closeRequested = true; return;
                            }
                            // In mode 2, while lines remain below the window, back pages forward
                            // too.
                            if (mode == 2 && focusArea == 2 && items != null && scrollOffsets[2] + visibleCount < itemCount) {
                                moveCursor(1);
                                return;
                            }
                        }
                    }
                    // Any back not handled above requests closing.
                    closeRequested = true;
                    break;
                // Code 1 moves up. Mode 17 ignores it.
                case 1:
                    if (mode == 17) return;
                    // Mode 5 grid: up from the first row (index under 8) returns to the tabs only
                    // for GameState.screenMode 16, 17, 18 or 20, otherwise it stays; elsewhere it
                    // moves up a row of 8.
                    if (mode == 5) {
                        if (focusArea == 2) {
                            if (selection[focusArea] < 8) {
                                if (GameState.screenMode == 16 || GameState.screenMode == 17 || GameState.screenMode == 18 || GameState.screenMode == 20) {
                                    focusArea = 0;
                                }
                                break;
                            }
                            moveCursor(-8);
                            DisplayUtil.onSelectionChange(0, false);
                        } else if (focusArea == 1) {
                            moveCursor(-1);
                        }
                    } else if (mode == 22 || mode == 23) {
                        // Look screen: up moves through the seven rows, wrapping from 0 to 6.
                        selection[2]--;
                        if (selection[2] < 0) selection[2] = 6;
                    } else if (mode == 4) {
                        // Mode 4's option grid has three columns; up moves one row while not on
                        // the first one.
                        if (selection[1] > 2) { selection[1] -= 3; }
                    } else if (mode == 6) {
                        // Mode 6: up from the first stat row goes to equipment slot 9. In the
                        // equipment, slot 9 steps back 4, slot 8 back 3 and the rest back 2, so
                        // slot 9 goes to 5 and slot 6 to 4.
                        if (focusArea == 0 && selection[0] == 0) {
                            focusArea = 2;
                            selection[2] = 9;
                            DisplayUtil.onSelectionChange(2, false);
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
                            DisplayUtil.onSelectionChange(2, false);
                        } else if (focusArea == 1) {
                            moveCursor(-1);
                        }
                    } else if (mode == 7) {
                        // Mode 7: up from the lower grid's first row goes to the top grid;
                        // elsewhere it moves up a row of 8.
                        if (focusArea == 2 && selection[focusArea] < 8) {
                            focusArea = 0;
                            DisplayUtil.onSelectionChange(3, true);
                        } else if (focusArea != 1) {
                            moveCursor(-8);
                            DisplayUtil.onSelectionChange(3, false);
                        } else {
                            moveCursor(-1);
                        }
                    } else if (mode == 11 && focusArea == 2) {
                        // Mode 11 moves up a row of 8 in its grid.
                        moveCursor(-8);
                        DisplayUtil.onSelectionChange(5, false);
                    } else if (mode == 13) {
                        if (focusArea == 1) {
                            moveCursor(-1);
                        } else if (focusArea == 2) {
                            // Mode 13 tab 0: slots above 6 move up 5, onto the row above; the
                            // others return to the tabs.
                            if (selection[0] == 0 && selection[2] > 6) {
                                moveCursor(-5);
                            } else {
                                focusArea = 0;
                            }
                            DisplayUtil.onSelectionChange(1, false);
                        }
                    } else if (mode == 15) {
                        // Mode 15 moves within the list and option list but not across the tabs.
                        if (focusArea != 0) {
                            moveCursor(-1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.onSelectionChange(6, false);
                        }
                    } else if (mode == 24) {
                        // Mode 24 enters the list from the tabs on up, then steps back.
                        if (focusArea == 0) {
                            focusArea = 2;
                        }
                        if (focusArea != 0) {
                            moveCursor(-1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.onSelectionChange(7, false);
                        }
                    } else if (mode == 2 && compact && descriptions != null) {
                        // Wrap from the first entry to the last one
                        if (selection[2] == 0) {
                            // In compact mode descriptions[0] is the header, so the last
                            // selectable index is length - 2.
                            selection[2] = descriptions.length - 2;
                            if (descriptions.length >= 6) {
                                // With at least six entries the window is moved to show the last
                                // four rows.
                                scrollOffsets[2] = selection[2] - 3;
                            }
                        } else {
                            // Stepping up scrolls back one row while the cursor is above the last
                            // window and the offset is above 0.
                            selection[2]--;
                            if (selection[2] < descriptions.length - 5 && scrollOffsets[2] > 0) {
                                scrollOffsets[2]--;
                            }
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            // Each listed cell has one fixed neighbour in this direction; a cell
                            // not listed keeps its place.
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
                            selection[2] = 14;
                        }
                        else {
                            selection[2] = selection[2] - 1;
                        }
                        // The window jumps by whole pages: selection 14 with visibleCount 6 gives
                        // offset 12.
                        scrollOffsets[2] = (selection[2] / visibleCount) * visibleCount;
                    } else if (mode == 16) {
                        // Mode 16 buttons: up goes 5 to 4 to 0.
                        if (selection[1] == 5) {
                            selection[1] = 4;
                        } else if (selection[1] == 4) {
                            selection[1] = 0;
                        }
                    } else if (mode == 8 && focusArea == 3) {
                        return;
                    } else if (focusArea == 0 && mode != 1) {
                        // Outside mode 1, up in area 0 does nothing.
                        break;
                    } else {
                        // Modes 9 and 12 reload their text lines after the move.
                        moveCursor(-1);
                        if (mode == 9 || mode == 12) GameLoop.refreshMenuItems();
                    }
                    break;
                // Code 2 moves right or raises a value. Modes 2, 3, 9, 12 and 17 ignore it.
                case 2:
                    if (mode == 2 || mode == 3 || mode == 9 || mode == 12 || mode == 17) return;
                    if (mode == 6) {
                        if (focusArea == 0) {
                            // Mode 6 stats: each press moves one free point (iconIds[3]) into the
                            // selected stat; with none left the cursor jumps to the confirm button
                            // on row 3.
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
                            DisplayUtil.onSelectionChange(2, false);
                        }
                        // Rows 4 to 7 step the four look parts. Part 3 moves by 2, keeping odd and
                        // even values apart: the odd values run 1, 3 ... 63, 99, then 1 again, the
                        // even ones 2, 4 ... 64, 98, then 2.
                        if (selection[0] == 4) {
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
                            // prices[0] runs 391 to 422, then 499, then back to 391: 422 + 1 jumps
                            // to 499 and 499 + 1 wraps to 391.
                            prices[0]++;
                            if(prices[0] == 423) {
                                prices[0] = 499;
                            }
                            else if(prices[0] == 500) {
                                prices[0] = 391;
                            }
                        }
                        else if (selection[0] == 6) {
                            // prices[1] runs 901 to 931, then 999, then back to 901.
                            prices[1]++;
                            if(prices[1] == 932) {
                                prices[1] = 999;
                            }
                            else if(prices[1] == 1000) {
                                prices[1] = 901;
                            }
                        }
                        else if (selection[0] == 7) {
                            // prices[2] runs 1501 to 1532, then 1599, 1601, 1603 to 1632, 1701 to
                            // 1716, 1751 to 1766, and back to 1501; 1600 and 1602 are skipped.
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
                        // The changed part is applied to both the player sprite and its mount
                        // sprite; rows 0 and 4 both reapply part 3.
                        if ((selection[0] == 0) || (selection[0] == 4)) {
                            GameState.player.sprite.replaceBitmap(3, prices[3], 0);
                            GameState.player.mountSprite.replaceBitmap(3, prices[3], 0);
                        }
                        else if (selection[0] == 5) {
                            GameState.player.sprite.replaceBitmap(0, prices[0], 0);
                            GameState.player.mountSprite.replaceBitmap(0, prices[0], 0);
                        }
                        else if (selection[0] == 6) {
                            GameState.player.sprite.replaceBitmap(1, prices[1], 0);
                            GameState.player.mountSprite.replaceBitmap(1, prices[1], 0);
                        }
                        else if (selection[0] == 7) {
                            GameState.player.sprite.replaceBitmap(2, prices[2], 0);
                            GameState.player.mountSprite.replaceBitmap(2, prices[2], 0);
                        }
                        return;
                    }
                    // Look screen: row 0 swaps GameLoop.gender between its two values and sets
                    // part 3 to 99 or 98, the top of the odd or even cycle; rows 1 to 4 step the
                    // parts as in mode 6.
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
                                // Row 5 steps the pose, wrapping from 7 to 0.
                                if (++appearanceIndex == 8) {
                                    appearanceIndex = 0;
                                }
                                GameState.player.sprite.setSequence(appearanceIndex);
                                return;
                            }
                            if (selection[2] == 6) {
                                // skillEffectId (the "sk" effect shown) runs 1 to 31, skipping 14
                                // and 30, then returns to 0. Ids 1-9 use pose 5, 10-19 pose 6 and
                                // 20-31 pose 7. Id 0 restores the pose chosen through
                                // appearanceIndex.
                                if (++skillEffectId == 32) {
                                    skillEffectId = 0;
                                } else if (skillEffectId == 14) {
                                    skillEffectId = 15;
                                } else if (skillEffectId == 30) {
                                    skillEffectId = 31;
                                }
                                if (skillEffectId != 0) {
                                    if (skillEffectId < 10) {
                                        GameState.player.sprite.setSequence(5);
                                    } else if (skillEffectId < 20) {
                                        GameState.player.sprite.setSequence(6);
                                    } else {
                                        GameState.player.sprite.setSequence(7);
                                    }
                                    // Each step builds a new AnimatedSprite named "sk" plus the
                                    // id.
                                    GameState.player.skillEffect = new AnimatedSprite("sk" + skillEffectId, 0);
                                    return;
                                }
                                GameState.player.sprite.setSequence(appearanceIndex);
                                return;
                            }
                        }
                        // Only rows 0 to 4 reach this point; each reapplies the part it changed to
                        // both sprites.
                        if (selection[2] == 0 || selection[2] == 1) {
                            GameState.player.sprite.replaceBitmap(3, prices[3], 0);
                            GameState.player.mountSprite.replaceBitmap(3, prices[3], 0);
                        } else if (selection[2] == 2) {
                            GameState.player.sprite.replaceBitmap(0, prices[0], 0);
                            GameState.player.mountSprite.replaceBitmap(0, prices[0], 0);
                        } else if (selection[2] == 3) {
                            GameState.player.sprite.replaceBitmap(1, prices[1], 0);
                            GameState.player.mountSprite.replaceBitmap(1, prices[1], 0);
                        } else if (selection[2] == 4) {
                            GameState.player.sprite.replaceBitmap(2, prices[2], 0);
                            GameState.player.mountSprite.replaceBitmap(2, prices[2], 0);
                        }
                        return;
                    }
                    // Mode 4 moves right within its grid, up to index 11 when there are 12 options
                    // and index 8 otherwise.
                    if (mode == 4) {
                        if (labels2.length == 12) {
                            if (selection[1] < 11) selection[1]++;
                        } else if (selection[1] < 8) {
                            selection[1]++;
                        }
                    } else if (mode == 11) {
                        if (focusArea == 2) {
                            moveCursor(1);
                            DisplayUtil.onSelectionChange(5, false);
                        }
                    } else if (mode == 13) {
                        // Mode 13: the three tabs wrap. In the tree, right walks the slots of the
                        // current tab and wraps at its end: 16 to 0, 21 to 17, 27 to 22.
                        if (focusArea == 0) {
                            selection[focusArea]++;
                            if (selection[focusArea] == 3) selection[focusArea] = 0;
                        } else if (focusArea == 2) {
                            selection[focusArea]++;
                            if (selection[focusArea] == 17) selection[focusArea] = 0;
                            else if (selection[focusArea] == 22) selection[focusArea] = 17;
                            else if (selection[focusArea] == 28) selection[focusArea] = 22;
                            DisplayUtil.onSelectionChange(1, false);
                        }
                    } else if (mode == 5) {
                        // Mode 5 tabs: 4 wraps to 0 and 2 jumps to 4, skipping 3; the grid moves
                        // one cell.
                        if (focusArea != 1) {
                            if (focusArea == 0 && selection[0] == 4) {
                                selection[0] = 0;
                            } else if (focusArea == 0 && selection[0] == 2) {
                                selection[0] += 2;
                            } else {
                                moveCursor(1);
                            }
                            DisplayUtil.onSelectionChange(0, false);
                        }
                    } else if (mode == 8 || mode == 18) {
                        // Modes 8 and 18 move to the next tab unless the option list or profile is
                        // open.
                        if (focusArea == 3) return;
                        if (focusArea != 1 && selection[0] < labels.length - 1) {
                            selection[0]++;
                        }
                        if (mode == 18 && focusArea == 2) {
                            DisplayUtil.onSelectionChange(4, false);
                        }
                    } else if (mode == 15) {
                        // Mode 15 has two tabs and mode 24 four; the tab changes with a refresh of
                        // its list.
                        if (selection[0] <= 0) {
                            selection[0]++;
                            DisplayUtil.onSelectionChange(6, true);
                        }
                    } else if (mode == 24) {
                        if (selection[0] < 3) {
                            selection[0]++;
                            DisplayUtil.onSelectionChange(7, true);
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
                            // Mode 21 settings: right steps the value of the selected row and
                            // applies it at once. In the on/off rows 0 means on. Row 0 sets
                            // GameState.showEffects.
                            costs[0] = costs[0] == 0 ? 1 : 0;
                            if (costs[0] == 0) GameState.showEffects = true;
                            else GameState.showEffects = false;
                        } else if (selection[2] == 1) {
                            // Row 1 cycles 0 to 2 and sets GameState.scrollStep to 2, 4 or 6,
                            // which sets the marquee speed in drawList.
                            if (costs[1] == 2) costs[1] = 0;
                            else costs[1]++;
                            if (costs[1] == 0)
                                GameState.scrollStep = 2;
                            else if (costs[1] == 1)
                                GameState.scrollStep = 4;
                            else
                                GameState.scrollStep = 6;
                        } else if (selection[2] == 2) {
                            // Row 2 is the volume, 0 to 5: 0 turns music off and releases each
                            // player that is set; 1 to 5 turn it on at that volume.
                            if (costs[2] == 5) costs[2] = 0;
                            else costs[2]++;
                            if (costs[2] == 0) {
                                // Sound off: release the players
                                GameState.musicOn = GameState.useNewIcons = false;
                                // Nine player fields are checked; each non-null one calls
                                // MusicPlayer.release() and is cleared.
                                if (GameLoop.popupFifth != null) { MusicPlayer.release(); GameLoop.popupFifth = null; }
                                if (GameLoop.popupSixth != null) { MusicPlayer.release(); GameLoop.popupSixth = null; }
                                if (GameLoop.popupSeventh != null) { MusicPlayer.release(); GameLoop.popupSeventh = null; }
                                if (GameLoop.popupNinth != null) { MusicPlayer.release(); GameLoop.popupNinth = null; }
                                if (GameLoop.popupEighth != null) { MusicPlayer.release(); GameLoop.popupEighth = null; }
                                if (GameLoop.jingle != null) { MusicPlayer.release(); GameLoop.jingle = null; }
                                if (GameLoop.popupSecond != null) { MusicPlayer.release(); GameLoop.popupSecond = null; }
                                if (GameLoop.popupThird != null) { MusicPlayer.release(); GameLoop.popupThird = null; }
                                if (GameLoop.music != null) { MusicPlayer.release(); GameLoop.music = null; }
                            } else {
                                GameState.musicOn = GameState.useNewIcons = true;
                                GameState.musicVolume = costs[2];
                            }
                        } else if (selection[2] == 3) {
                            // Rows 3 and 12 flip locally and also send a switch request to the
                            // server.
                            costs[3] = costs[3] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchTeam", "0", null, null, null, true);
                        } else if (selection[2] == 4) {
                            costs[4] = costs[4] == 0 ? 1 : 0;
                            if (costs[4] == 0) GameState.frameMode = 1;
                            else GameState.frameMode = 0;
                        } else if (selection[2] == 5) {
                            // Row 5 cycles 0 to 2 and sends the new value as "ai".
                            if (costs[5] == 2) costs[5] = 0;
                            else costs[5]++;
                            GameState.prepareRequest();
                            GameState.sendRequest("ai", String.valueOf(costs[5]), null, null, null, true);
                        } else if (selection[2] == 6) {
                            costs[6] = costs[6] == 0 ? 1 : 0;
                            if (costs[6] == 0) GameState.hintMode = 1;
                            else GameState.hintMode = 0;
                        } else if (selection[2] == 7) {
                            // Rows 7 and 8 cycle 0 to 3 and 0 to 2 and are copied into GameState
                            // as bytes.
                            if (costs[7] == 3) costs[7] = 0;
                            else costs[7]++;
                            GameState.chatLevel = (byte) costs[7];
                        } else if (selection[2] == 8) {
                            if (costs[8] == 2) costs[8] = 0;
                            else costs[8]++;
                            GameState.speedLevel = (byte) costs[8];
                        } else if (selection[2] == 9) {
                            // Row 9 cycles 0 to 2 here without any other effect in this class.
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
                            costs[12] = costs[12] == 0 ? 1 : 0;
                            GameState.prepareRequest();
                            GameState.sendRequest("switchFriends", "0", null, null, null, true);
                        } else if (selection[2] == 13) {
                            // Row 13 steps down here and up on code 4, wrapping within 0 to 3, and
                            // passes the value to Session.setPollSpeed.
                            costs[13]--;
                            if (costs[13] < 0) costs[13] = 3;
                            Session.setPollSpeed(costs[13]);
                        } else if (selection[2] == 14) {
                            costs[14] = costs[14] == 0 ? 1 : 0;
                            if (costs[14] == 0) GameState.autoAttack = true;
                            else GameState.autoAttack = false;
                        }
                    } else if (mode == 16) {
                        // Mode 16 buttons: right goes 0 to 4 to 5.
                        if (selection[1] == 0) {
                            selection[1] = 4;
                        } else if(selection[1] == 4) {
                            selection[1] = 5;
                        }
                    } else {
                        // Other modes move forward one entry; mode 7 also refreshes its details.
                        moveCursor(1);
                        if (mode == 7) DisplayUtil.onSelectionChange(3, false);
                    }
                    break;
                // Code 3 moves down.
                case 3:
                    // Mode 6: down on the stats goes as far as row 7. In the equipment, slots 0 to
                    // 4 move down 2, slot 5 moves to slot 9, and the bottom row leaves for the
                    // stats with the option cursor reset.
                    if (mode == 6) {
                        if (focusArea == 0) {
                            if (selection[0] < 7) selection[0]++;
                        } else if (focusArea == 2 && selection[2] < 5) {
                            moveCursor(2);
                            DisplayUtil.onSelectionChange(2, false);
                        } else if (focusArea == 2 && selection[2] == 5) {
                            moveCursor(4);
                            DisplayUtil.onSelectionChange(2, false);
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
                        // Mode 4 moves down a row of three, staying inside the grid.
                        if (labels2.length == 12) {
                            if (selection[1] < 9) selection[1] += 3;
                        } else if (selection[1] < 6) {
                            selection[1] += 3;
                        }
                    } else if (mode == 8 && focusArea == 3) {
                        return;
                    } else if (mode == 7) {
                        // Mode 7: from the top grid's last row, or when labels is missing or
                        // short, down enters the lower grid; otherwise down moves a row of 8.
                        if (focusArea == 0
                                && (selection[0] >= 8 || labels == null || labels != null && selection[0] + 8 >= labels.length)) {
                            focusArea = 2;
                            DisplayUtil.onSelectionChange(3, true);
                        } else if (focusArea != 1) {
                            moveCursor(8);
                            DisplayUtil.onSelectionChange(3, false);
                        } else {
                            moveCursor(1);
                        }
                    } else if (mode == 10) {
                        // Mode 10 only moves in its option list.
                        if (focusArea == 1) moveCursor(1);
                    } else if (mode == 11 && focusArea == 2) {
                        moveCursor(8);
                        DisplayUtil.onSelectionChange(5, false);
                    } else if (mode == 13) {
                        if (focusArea == 1) {
                            moveCursor(1);
                        } else if (focusArea == 2) {
                            if (selection[0] == 0) {
                                // Mode 13 tab 0 has its own order: 0 to 1 to 2, slots 12 and up
                                // wrap to 0, and the rest move down 5.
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
                            // From the tabs, down enters the tree at the first slot of the current
                            // tab: 0, 17 or 22.
                            focusArea = 2;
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
                        // onSelectionChange(1) runs after every mode 13 down, whatever the area.
                        DisplayUtil.onSelectionChange(1, false);
                    } else if (mode == 5) {
                        // Mode 5: down from the tabs enters the grid; in the grid, cells below 24
                        // move down 8, so the cursor stays within four rows.
                        if (focusArea == 0) {
                            focusArea = 2;
                        } else if (focusArea == 1) {
                            moveCursor(1);
                        } else if (selection[2] < 24) {
                            moveCursor(8);
                            DisplayUtil.onSelectionChange(0, false);
                        }
                    } else if (mode == 15) {
                        // Modes 15 and 24 move forward in the focused list; mode 24 also enters it
                        // from the tabs.
                        if (focusArea != 0) {
                            moveCursor(1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.onSelectionChange(6, false);
                        }
                    } else if (mode == 24) {
                        if (focusArea == 0) {
                            focusArea = 2;
                        }
                        if (focusArea != 0) {
                            moveCursor(1);
                        }
                        if (focusArea == 2) {
                            DisplayUtil.onSelectionChange(7, false);
                        }
                    } else if (mode == 16) {
                        // Mode 16 buttons: down goes 0 to 4 to 5, as with right.
                        if (selection[1] == 0) {
                            selection[1] = 4;
                        } else if(selection[1] == 4) {
                            selection[1] = 5;
                        }
                    } else if (mode == 2 && compact && descriptions != null) {
                        // Wrap from the last entry to the first one
                        if (selection[2] == descriptions.length - 2) {
                            selection[2] = 0;
                            scrollOffsets[2] = 0;
                        } else {
                            selection[2]++;
                            // Scroll only when the cursor leaves the visible rows
                            if (selection[2] > 3 && selection[2] - scrollOffsets[2] == 4) {
                                scrollOffsets[2]++;
                            }
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            // Each listed cell has one fixed neighbour in this direction; a cell
                            // not listed keeps its place.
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
                        // The window jumps by whole pages after the wrap, as with up.
                        scrollOffsets[2] = (selection[2] / visibleCount) * visibleCount;
                    } else {
                        moveCursor(1);
                        if (mode == 9 || mode == 12) GameLoop.refreshMenuItems();
                    }
                    break;
                // Code 4 moves left or lowers a value, mirroring code 2. Modes 2, 9, 12 and 17
                // ignore it.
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
                            // Part 3 steps down by 2: 1 gives -1 and becomes 99, 2 gives 0 and
                            // becomes 98, 99 gives 97 and becomes 63, and 98 gives 96 and becomes
                            // 64.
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
                            // prices[0] steps back through the same values: 391 wraps to 499 and
                            // 499 drops to 422.
                            prices[0]--;
                            if (prices[0] < 391) {
                                prices[0] = 499;
                            } else if (prices[0] == 498) {
                                prices[0] = 422;
                            }
                        } else if (selection[2] == 3) {
                            // prices[1]: 901 wraps to 999 and 999 drops to 931.
                            prices[1]--;
                            if (prices[1] < 901) {
                                prices[1] = 999;
                            } else if (prices[1] == 998) {
                                prices[1] = 931;
                            }
                        } else if (selection[2] == 4) {
                            // prices[2] walks its ranges in reverse: 1501 to 1766, 1751 to 1716,
                            // 1701 to 1632, 1599 to 1532, and 1603 and 1601 skip 1602 and 1600.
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
                                GameState.player.sprite.setSequence(appearanceIndex);
                                return;
                            }
                            if (selection[2] == 6) {
                                if (++skillEffectId == 32) {
                                    skillEffectId = 0;
                                } else if (skillEffectId == 14) {
                                    skillEffectId = 15;
                                } else if (skillEffectId == 30) {
                                    skillEffectId = 31;
                                }
                                if (skillEffectId != 0) {
                                    if (skillEffectId < 10) {
                                        GameState.player.sprite.setSequence(5);
                                    } else if (skillEffectId < 20) {
                                        GameState.player.sprite.setSequence(6);
                                    } else {
                                        GameState.player.sprite.setSequence(7);
                                    }
                                    GameState.player.skillEffect = new AnimatedSprite("sk" + skillEffectId, 0);
                                    return;
                                }
                                GameState.player.sprite.setSequence(appearanceIndex);
                                return;
                            }
                        }
                        if (selection[2] == 0 || selection[2] == 1) {
                            GameState.player.sprite.replaceBitmap(3, prices[3], 0);
                            GameState.player.mountSprite.replaceBitmap(3, prices[3], 0);
                        } else if (selection[2] == 2) {
                            GameState.player.sprite.replaceBitmap(0, prices[0], 0);
                            GameState.player.mountSprite.replaceBitmap(0, prices[0], 0);
                        } else if (selection[2] == 3) {
                            GameState.player.sprite.replaceBitmap(1, prices[1], 0);
                            GameState.player.mountSprite.replaceBitmap(1, prices[1], 0);
                        } else if (selection[2] == 4) {
                            GameState.player.sprite.replaceBitmap(2, prices[2], 0);
                            GameState.player.mountSprite.replaceBitmap(2, prices[2], 0);
                        }
                        return;
                    }
                    // Mode 16 buttons: left goes 5 to 4 to 0.
                    if (mode == 16) {
                        if (selection[1] == 5) {
                            selection[1] = 4;
                        } else if (selection[1] == 4) {
                            selection[1] = 0;
                        }
                    } else if (mode == 3) {
                        // Mode 3: left steps selection[2] back, wrapping from 0 to 9.
                        if (selection[2] == 0) {
                            selection[2] = 9;
                            return;
                        }
                        selection[2]--;
                        return;
                    } else if (mode == 5) {
                        if (focusArea != 1) {
                            // Mode 5 tabs: 4 goes to 2 and 0 wraps to 4.
                            if (focusArea == 0 && selection[0] == 4) {
                                selection[0] -= 2;
                            } else if (focusArea == 0 && selection[0] == 0) {
                                selection[0] = 4;
                            } else {
                                moveCursor(-1);
                            }
                            DisplayUtil.onSelectionChange(0, false);
                        }
                    } else if (mode == 6) {
                        if (focusArea == 0) {
                            // Take a point back, but not below the base value
                            if (selection[0] == 0) {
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
                                // Row 3, the confirm button, moves the cursor back to row 2.
                                selection[0]--;
                            }
                        } else if (focusArea == 2) {
                            moveCursor(-1);
                            DisplayUtil.onSelectionChange(2, false);
                        }
                        // Rows 4 to 7 lower the look parts with the same cycles as the look
                        // screen.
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
                                prices[1] = 931;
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
                        // Rows 0 and 4 reapply part 3; rows 5 to 7 reapply parts 0 to 2 to both
                        // sprites.
                        if (selection[0] == 0 || selection[0] == 4) {
                            GameState.player.sprite.replaceBitmap(3, prices[3], 0);
                            GameState.player.mountSprite.replaceBitmap(3, prices[3], 0);
                        } else if (selection[0] == 5) {
                            GameState.player.sprite.replaceBitmap(0, prices[0], 0);
                            GameState.player.mountSprite.replaceBitmap(0, prices[0], 0);
                        } else if (selection[0] == 6) {
                            GameState.player.sprite.replaceBitmap(1, prices[1], 0);
                            GameState.player.mountSprite.replaceBitmap(1, prices[1], 0);
                        } else if (selection[0] == 7) {
                            GameState.player.sprite.replaceBitmap(2, prices[2], 0);
                            GameState.player.mountSprite.replaceBitmap(2, prices[2], 0);
                        }
                        return;
                    } else if (mode == 11) {
                        // Mode 11 moves one cell back in its grid.
                        if (focusArea == 2) {
                            moveCursor(-1);
                            DisplayUtil.onSelectionChange(5, false);
                        }
                    } else if (mode == 13) {
                        // Mode 13: the tabs wrap from 0 to 2. In the tree the slots of each tab
                        // wrap in reverse: 0 to 16, 17 to 21, 22 to 27.
                        if (focusArea == 0) {
                            selection[focusArea]--;
                            if (selection[focusArea] == -1) selection[focusArea] = 2;
                        } else if (focusArea == 2) {
                            selection[focusArea]--;
                            if (selection[focusArea] == -1) selection[focusArea] = 16;
                            else if (selection[focusArea] == 16) selection[focusArea] = 21;
                            else if (selection[focusArea] == 21) selection[focusArea] = 27;
                            DisplayUtil.onSelectionChange(1, false);
                        }
                    } else if (mode == 15) {
                        // Modes 15 and 24 move to the previous tab, stopping at 0.
                        if (selection[0] > 0) {
                            selection[0]--;
                            DisplayUtil.onSelectionChange(6, true);
                        }
                    } else if (mode == 24) {
                        if (selection[0] > 0) {
                            selection[0]--;
                            DisplayUtil.onSelectionChange(7, true);
                        }
                    } else if (mode == 8 || mode == 18) {
                        // Modes 8 and 18 move to the previous tab unless the option list or
                        // profile is open.
                        if (focusArea == 3) return;
                        if (focusArea != 1 && selection[0] > 0) {
                            selection[0]--;
                        }
                        if (mode == 18 && focusArea == 2) {
                            DisplayUtil.onSelectionChange(4, false);
                        }
                    } else if (mode == 20) {
                        // Mode 20: move between the valid cells of the map grid
                        if (focusArea == 2) {
                            // Each listed cell has one fixed neighbour in this direction; a cell
                            // not listed keeps its place.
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
                        // Mode 4 moves one cell left, down to 0.
                        if (selection[1] > 0) selection[1]--;
                    } else if (mode == 21) {
                        // Mode 21 settings: change the option under the cursor
                        if (selection[2] == 0) {
                            // Mode 21 settings step the other way: cycles count down and wrap to
                            // their top value, while row 13 counts up.
                            costs[0] = costs[0] == 0 ? 1 : 0;
                            if (costs[0] == 0) GameState.showEffects = true;
                            else GameState.showEffects = false;
                        } else if (selection[2] == 1) {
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
                                GameState.musicOn = GameState.useNewIcons = false;
                                if (GameLoop.popupFifth != null) { MusicPlayer.release(); GameLoop.popupFifth = null; }
                                if (GameLoop.popupSixth != null) { MusicPlayer.release(); GameLoop.popupSixth = null; }
                                if (GameLoop.popupSeventh != null) { MusicPlayer.release(); GameLoop.popupSeventh = null; }
                                if (GameLoop.popupNinth != null) { MusicPlayer.release(); GameLoop.popupNinth = null; }
                                if (GameLoop.popupEighth != null) { MusicPlayer.release(); GameLoop.popupEighth = null; }
                                if (GameLoop.jingle != null) { MusicPlayer.release(); GameLoop.jingle = null; }
                                if (GameLoop.popupSecond != null) { MusicPlayer.release(); GameLoop.popupSecond = null; }
                                if (GameLoop.popupThird != null) { MusicPlayer.release(); GameLoop.popupThird = null; }
                                if (GameLoop.music != null) { MusicPlayer.release(); GameLoop.music = null; }
                            } else {
                                GameState.musicOn = GameState.useNewIcons = true;
                                GameState.musicVolume = costs[2];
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
                            Session.setPollSpeed(costs[13]);
                        } else if (selection[2] == 14) {
                            costs[14] = costs[14] == 0 ? 1 : 0;
                            if (costs[14] == 0) GameState.autoAttack = true;
                            else GameState.autoAttack = false;
                        }
                    } else {
                        // Other modes move back one entry; mode 7 also refreshes its details.
                        moveCursor(-1);
                        if (mode == 7) DisplayUtil.onSelectionChange(3, false);
                    }
                    break;
                default:
                    break;
            }
            // Digit keys: 1..9 pick rows 0..8, 0 picks row 10
            if (focusArea == 1 && labels2 != null) {
                // The pressed key becomes a row index: 0 becomes 10 and 1 to 10 become 0 to 9, so
                // key 3 picks row 2. Negative values stay negative and are rejected by the key >=
                // 0 checks.
                int key = GameLoop.getPressedKey();
                if (key == 0) { key = 10; } else if (key <= 10) { key--; }
                // Outside modes 16 and 17, a digit picks an option row inside the window (or any
                // row in mode 0) and confirms it.
                if (mode != 16 && mode != 17 && key >= 0 && labels2.length > key && (scrollOffsets[1] + visibleCount > key || (mode == 0 && labels2.length > key))) {
                    selection[1] = key;
                    confirmed = true;
                }
            }
            else if (mode == 2 && descriptions != null) {
                int key = GameLoop.getPressedKey();
                if (key == 0) { key = 10; } else if (key <= 10) { key--; }
                // Mode 2 accepts digits only for rows inside the visible window, up to index 11.
                if(key >= 0 && key <= 11 && descriptions.length > key && key >= scrollOffsets[2] && (scrollOffsets[2] + visibleCount) > key) {
                    selection[2] = key;
                    confirmed = true;
                }
            }
            // Mode 25: bind the selected entry to a quickbar key
            else if (mode == 25) {
                int key = GameLoop.getPressedKey();
                // Key 10 switches the quickbar page
                if (key == 10) {
                    // Key 10 cycles the quickbar page through 0 to 2.
                    GameState.quickbarPage++;
                    if (GameState.quickbarPage == 3) GameState.quickbarPage = 0;
                }
                // Entry 2 of this list clears the binding of the pressed key; any other entry
                // binds itself to it.
                if (selection[2] == 2) {
                    // Clear the binding of the pressed key
                    if (GameState.quickbarPage == 0) {
                        // Page 0 binds only keys 1, 3, 7 and 9, to slots 0 to 3; keys 2, 4, 6, 8
                        // and 5 are fixed and only show a tip when tips are on.
                        if (key == 1 || key == 3 || key == 7 || key == 9) {
                            int slot;
                            if (key == 1) slot = 0;
                            else if (key == 3) slot = 1;
                            else if (key == 7) slot = 2;
                            else slot = 3;
                            // A cleared slot has its first three fields set to 0 and its last to
                            // 1.
                            GameState.quickbarSlots[slot][0] = 0;
                            GameState.quickbarSlots[slot][1] = 0;
                            GameState.quickbarSlots[slot][2] = 0;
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
                            // Page 1 maps keys 1 to 4 to slots 4 to 7 and keys 6 to 8 to slots 8
                            // to 10.
                            int slot = key <= 4 ? key + 3 : key + 2;
                            GameState.quickbarSlots[slot][0] = 0;
                            GameState.quickbarSlots[slot][1] = 0;
                            GameState.quickbarSlots[slot][2] = 0;
                            GameState.quickbarSlots[slot][3] = 1;
                        } else if (key == 9) {
                            if (GameState.showTips) GameState.showTip("@79@1键为固定坐骑开关键");
                        }
                    } else if (GameState.quickbarPage == 2) {
                        if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 9) {
                            // Page 2 maps keys 1 to 4 to slots 11 to 14 and keys 6 to 9 to slots
                            // 15 to 18.
                            int slot = key <= 4 ? key + 10 : key + 9;
                            GameState.quickbarSlots[slot][0] = 0;
                            GameState.quickbarSlots[slot][1] = 0;
                            GameState.quickbarSlots[slot][2] = 0;
                            GameState.quickbarSlots[slot][3] = 1;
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
                            // A bound slot stores the parsed answer, the entry index, type 2 and
                            // 1; a non-numeric answer throws, which the catch below logs.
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
                            int slot = key <= 4 ? key + 3 : key + 2;
                            GameState.quickbarSlots[slot][0] = Integer.parseInt(answers[selection[2]]);
                            GameState.quickbarSlots[slot][1] = selection[2];
                            GameState.quickbarSlots[slot][2] = 2;
                            GameState.quickbarSlots[slot][3] = 1;
                        } else if (key == 9) {
                            if (GameState.showTips) GameState.showTip("@79@1键为固定坐骑开关键");
                        }
                    } else if (GameState.quickbarPage == 2) {
                        if (key == 5) {
                            if (GameState.showTips) GameState.showTip("@75@1键为固定攻击开关键");
                        } else if (key > 0 && key <= 9) {
                            int slot = key <= 4 ? key + 10 : key + 9;
                            GameState.quickbarSlots[slot][0] = Integer.parseInt(answers[selection[2]]);
                            GameState.quickbarSlots[slot][1] = selection[2];
                            GameState.quickbarSlots[slot][2] = 2;
                            GameState.quickbarSlots[slot][3] = 1;
                        }
                    }
                }
            } else {
                // Otherwise key 5 pages a list down by 7 rows, and keys 4 and 6 switch to the
                // neighbouring menu page through DisplayUtil.handleMenuSelect with subState 1.
                int key = GameLoop.getPressedKey();
                if (key == 5) {
                    // Page down through the list, wrapping to the top
                    if (mode == 5) {
                        scrollOffsets[focusArea] = (scrollOffsets[focusArea] + 7);
                        if (scrollOffsets[focusArea] >= itemCount) scrollOffsets[focusArea] = 0;
                    } else if (mode == 8 && focusArea == 3) {
                        scrollOffsets[focusArea] = (scrollOffsets[focusArea] + 7);
                        // The profile in mode 8 pages through codes, so codes must be set while it
                        // is open.
                        if (scrollOffsets[focusArea] >= codes.length) scrollOffsets[focusArea] = 0;
                    }
                } else if (key == 4) {
                    // Switch to the neighbouring menu page
                    if (mode == 14) {
                        // Each screen names its own neighbour pages; modes 5 and 13 switch only on
                        // quickbar page 0, and mode 20 only while its map has focus.
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(10);
                    } else if (mode == 6) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(0);
                    } else if (mode == 5 && GameState.quickbarPage == 0) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(1);
                    } else if (mode == 13 && GameState.quickbarPage == 0) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(2);
                    } else if (mode == 20 && focusArea == 2) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(3);
                    } else if(mode == 21) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(4);
                    } else if(mode == 15) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(5);
                    } else if(mode == 18) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(6);
                    } else if(mode == 8) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(8);
                    }
                } else if (key == 6) {
                    // Switch to the neighbouring menu page
                    if (mode == 14) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(1);
                    } else if (mode == 6) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(2);
                    } else if (mode == 5 && GameState.quickbarPage == 0) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(3);
                    } else if (mode == 13 && GameState.quickbarPage == 0) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(4);
                    } else if (mode == 20 && focusArea == 2) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(5);
                    } else if(mode == 21) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(6);
                    } else if(mode == 15) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(8);
                    } else if(mode == 18) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(10);
                    } else if(mode == 8) {
                        GameState.subState = 1;
                        DisplayUtil.handleMenuSelect(0);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged under "mhEx" and the call ends, leaving the menu as it was
            // at the point of failure.
            DialogController.logError("mhEx", ex);
            ex.printStackTrace();
        }
    }

  protected final void updateScroll(int index, int offset)
  {
    // Scrolling only moves once the selection has reached the visible row count, and a target
    // below zero is ignored. For example, index 2 with offset -3 leaves scrollOffsets unchanged.
    if (selection[2] >= visibleCount && (index + offset >= 0))
    {
      scrollOffsets[2] = index + offset;
    }
  }

  protected final void setLayout(int area, int index0, int index1)
  {
    // Sets the focus area and the cursors of areas 0 and 1, and puts the offsets of areas 0 to 2
    // back to 0; selection[2] keeps its value.
    focusArea = area;
    selection[0] = index0;
    selection[1] = index1;
    scrollOffsets[0] = 0;
    scrollOffsets[1] = 0;
    scrollOffsets[2] = 0;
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
    // The shared scrollTick restarts, so the marquee and crawl of the new menu begin at their
    // first position.
    focusArea = 0;
    scrollTick = 0;

    MenuRenderer.mode = mode;

    // this.mode reads the static field just assigned, so this is the new mode.
    if (this.mode != 17)
    { // mode 17 keeps the previous state
      reset();
    }

    this.labels = labels;
    // setLines runs after reset, so the new option list survives; it also numbers the options for
    // the keypad and sets the option cursor to 0.
    setLines(items);
    // set drawing arguments
    originX = 0;
    // Each mode below may move originX and topY from these defaults.
    topY = 0;
    boxWidth = 176;
    boxHeight = 180;
    // box centred on the screen
    int boxX = GameLoop.screenWidth - boxWidth >> 1;
    // The subtraction binds before the shift, so this is (screenHeight - boxHeight) / 2; for
    // example, a 240 px wide screen gives boxX 32.
    int boxY = GameLoop.screenHeight - boxHeight >> 1;

    // On screens shorter than the box, boxY is pinned to -3.
    if (boxY <= 0)
      boxY = -3;

    /*
     * from here on, set arguments specific to each menu type
     */

    if (this.mode == 0)
    {
      focusArea = 1;
      // Mode 0 fits as many rows as the screen allows, less one; longer lists are split into two
      // columns by drawItemList.
      visibleCount = (GameLoop.screenHeight / rowHeight) - 1;
      int len = items.length;
      if (len > visibleCount)
      {
        // contentX centres two columns, each five glyphs plus 6 px wide.
        contentX = GameLoop.screenWidth - ((GameDisplay.glyphWidth << 2) + GameDisplay.glyphWidth + 6 << 1) >> 1;
        contentY = (GameLoop.screenHeight - (rowHeight * visibleCount)) >> 1;
      }
      else
      {
        contentX = GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) - 8 >> 1;
        contentY = GameLoop.screenHeight - (len * rowHeight) >> 1;
      }
      if (contentY < 0)
        contentY = 0;
    }
    else if (this.mode == 1)
    {
      // Mode 1 sits at the lower right and starts both its cursor and its offset at 1.
      originX = GameLoop.screenWidth - 45 - (GameDisplay.glyphWidth << 1);
      topY = GameLoop.contentTop - 10;
      visibleCount = 5;
      scrollOffsets[0] = 1;
      selection[0] = 1;
    }
    else if (this.mode == 2)
    {
      originX = 32;
      topY = boxY + 10;
      contentX = contentX2 = 20;
      // Rows below the title fill the rest of the screen, capped at 9.
      visibleCount = (GameLoop.screenHeight - topY - 6 - rowHeight)
          / rowHeight;
      visibleCount = visibleCount < 9 ? visibleCount : 9;

      // A single title too wide for the screen is wrapped, and each extra line costs one list row;
      // a title that fits is centred.
      if (labels != null && labels[0] != null && labels.length == 1)
      {
        int width = (int) GameLoop.paint.measureText(labels[0]);

        if (width > GameLoop.screenWidth - originX - originX)
        {
          // the single label is too wide: wrap it over several rows
          this.labels = GameDisplay.splitToWidth(
              labels[0],
              GameLoop.screenWidth - originX - originX - 4);
          visibleCount -= this.labels.length - 1;
        }
        else
        {
          contentX = GameLoop.screenWidth - width >> 1;
        }
      }

      contentY2 = topY + rowHeight;
      focusArea = 2;
      if (hasBanner)
      {
        visibleCount -= 2;
      }
      // Compact mode overrides the count with 4 rows.
      if (compact)
        visibleCount = 4;
    }
    else if (this.mode == 3)
    {
      selection[2] = 0;
      // Mode 3 fits as many lines as the screen height minus 30 px allows.
      visibleCount = ((GameLoop.screenHeight - 30) / GameDisplay.lineHeight);
    }
    else if (this.mode == 4)
    {
      focusArea = 1;
      GameLoop.paint.measureText("2");
      labels2[2].length();
      contentX = (GameLoop.screenWidth - 150) >> 1;
      // The grid is centred around four rows: (screenHeight - 4 * rowHeight + 4) / 2. labels2 must
      // have at least three entries on this path.
      contentY = GameLoop.screenHeight - (rowHeight << 2) + 4 >> 1;
      // Mode 4 shows every option, so visibleCount is the option count.
      visibleCount = items.length;
    }
    else if (this.mode == 5 || this.mode == 17)
    {
      // Modes 5 and 17 fit rows under contentTop, less one, capped at 9.
      visibleCount = (GameLoop.contentTop / rowHeight) - 1;
      visibleCount = visibleCount > 9 ? 9 : visibleCount;
      originX = 10;
      topY = GameDisplay.lineHeight + 6;
    }
    else if (this.mode == 6)
    {
      // Mode 6 lays the equipment out from boxX with ten visible rows.
      originX = (boxX + 4);
      topY = GameDisplay.lineHeight + 3;
      contentX = (GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) >> 1);
      contentY = boxY + 30;
      contentX2 = 10;
      contentY2 = topY + 10;
      visibleCount = 10;
    }
    else if (this.mode == 7)
    {
      // Only originX keeps boxX + 1, because contentX2 is overwritten on the next line.
      contentX2 = originX = boxX + 1;
      contentX2 = 20;
      topY = 2;
      contentX = (GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) >> 1);
      contentY = boxY + 30;
      contentY2 = boxY + 60;
      // Mode 7 uses 32 visible entries, the four rows of eight cells in its lower grid.
      visibleCount = 32;
    }
    else if (this.mode == 8 || this.mode == 18)
    {
      originX = 10;
      topY = GameDisplay.lineHeight + 7;
      contentX2 = 20;
      contentY2 = (GameDisplay.lineHeight << 1) + 12;
      focusArea = 2;
      // Modes 8 and 18 fit rows between the list top and contentTop.
      visibleCount = (GameLoop.contentTop - contentY2) / rowHeight;
    }
    else if (this.mode == 10)
    {
      contentX2 = boxX;
      contentX = 0;
      // Mode 10 places its option rows at the screen bottom, one row per option.
      contentY = GameLoop.screenHeight - (rowHeight * items.length);
    }
    else if (this.mode == 11)
    {
      focusArea = 2;
      contentX = (GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) >> 1);
      originX = 6 + boxX;
      topY = boxY + 25;
      contentX2 = boxX + 9;
      // Mode 11 puts its grid one row and 6 px below the title.
      contentY = contentY2 = topY + rowHeight + 6;
    }
    else if (this.mode == 9 || this.mode
        == 12)
    {
      visibleCount = 5;
      focusArea = 2;
      originX = 5;
      // Modes 9 and 12 centre a 208 px high dialog above contentTop and then move it down 10 px.
      topY = (GameLoop.contentTop - 208 >> 1) + 10;
      contentX2 = 15 + originX;
    }
    else if (this.mode == 13)
    {
      originX = 20;
      topY = GameDisplay.lineHeight + 7;
      contentX = (GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) >> 1);
      contentY = boxY + 30;
      contentX2 = boxX + 6;
      contentY2 = boxY + 21;
      // Mode 13 shows 12 rows of text in its lists.
      visibleCount = 12;
    }
    else if (this.mode == 14)
    {
      originX = 20;
      contentX2 = boxX + 6;
      contentY2 = boxY + 5
          + (GameDisplay.lineHeight << 1);
      // Mode 14 fits as many lines as contentTop allows below one header line.
      visibleCount = (GameLoop.contentTop - GameDisplay.lineHeight
          - 5) / GameDisplay.lineHeight;
      focusArea = 2;
    }
    else if (this.mode == 15 || this.mode == 24)
    {
      contentX = (GameLoop.screenWidth - (GameDisplay.glyphWidth << 2) >> 1);
      contentY = boxY + 30;
      contentX2 = boxX + 12;
      // topY is assigned inside the expression, and contentY2 lies one line plus 7 px below it.
      contentY2 = (topY = GameDisplay.lineHeight + 5) + GameDisplay.lineHeight + 7;
      originX = 15;
      visibleCount = 6;
    }
    else if (this.mode == 16)
    {
      // Mode 16 centres the title labels[1], so labels needs at least two entries.
      originX = (GameLoop.screenWidth -
          (int) GameLoop.paint.measureText(labels[1])) >> 1;
      topY = 3;
      contentX2 = boxX + 3;
      contentY2 = topY + GameDisplay.lineHeight + 25;
    }
    else if (this.mode == 19)
    {
      originX = 20;
      topY = (GameLoop.contentTop - 208 >> 1) + 20;
    }
    else if (this.mode == 22
        || this.mode == 23)
    {
      focusArea = 2;
      // The look screen starts with the "sk1" effect sprite loaded.
      GameState.player.skillEffect = new AnimatedSprite("sk1", 0);
    }
    else if (this.mode == 20)
    {
      originX = 0;
      // When contentTop is under 320 the map moves up by the shortfall; for example, contentTop
      // 280 gives topY -40.
      if (GameLoop.contentTop < 320)
      {
        topY = GameLoop.contentTop - 320;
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
        // Any other shop id selects the cell of the same number; a non-numeric id throws
        // NumberFormatException.
        i = Integer.parseInt(GameState.shopIds[0]);
      }
      selection[2] = i;
    }
    else if (MenuRenderer.mode == 21)
    {
      // Mode 21 loads each option's current value into costs, with 0 meaning on in the flag rows,
      // so drawTaskList and handleAction start from the live settings. Rows 3, 5, 9, 12 and 13
      // keep their previous values.
      visibleCount = (GameLoop.contentTop
          - rowHeight - 22)
          / rowHeight;
      scrollOffsets[2] = 0;
      focusArea = 0;
      selection[2] = 0;

      // current value of each option, by row
      if (GameState.showEffects)
        costs[0] = 0;
      else
        costs[0] = 1;
      if (GameState.musicOn)
        costs[2] = GameState.musicVolume;
      else
        costs[2] = 0;
      if (GameState.scrollStep == 2)
        costs[1] = 0;
      else if (GameState.scrollStep == 4)
        costs[1] = 1;
      else
        costs[1] = 2;

      if (GameState.frameMode == 1)
        costs[4] = 0;
      else
        costs[4] = 1;
      if (GameState.hintMode == 1)
        costs[6] = 0;
      else
        costs[6] = 1;
      costs[7] = GameState.chatLevel;
      costs[8] = GameState.speedLevel;
      if (GameState.showPlayers)
        costs[10] = 0;
      else
        costs[10] = 1;
      if (GameState.showNames)
        costs[11] = 0;
      else
        costs[11] = 1;
      if (GameState.autoAttack)
        costs[14] = 0;
      else
        costs[14] = 1;
    }
    else if (MenuRenderer.mode == 25)
    {
      // Mode 25 fits the rows below its three header lines.
      visibleCount = (GameLoop.screenHeight - rowHeight * 3 - 22) / rowHeight;
      scrollOffsets[2] = 0;
      focusArea = 0;
      selection[2] = 0;
    }
    else
    {
      focusArea = 2;
      // Any other mode uses the main list with two rows fewer than contentTop holds.
      visibleCount = (GameLoop.contentTop / rowHeight) - 2;
    }
  }

    // 按当前菜单类型绘制界面并处理触摸
    protected final void paint(Canvas canvas) {
        // Each frame starts from a full-screen clip, since the drawing routines leave their own
        // clips behind.
        DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
        try {
            if (mode == 0) {
                drawItemList(canvas);
            } else if (mode == 1) {
                // 此类型不绘制
            } else if (mode == 2) {
                // Compact mode 2 is a panel at the screen bottom: items as plain lines, or
                // descriptions as a header with selectable entries.
                if (compact) {
                    // baseY starts at screenHeight and grows by one row per drawn line.
                    int baseY = GameLoop.screenHeight;
                    // The items panel holds four rows.
                    int height = rowHeight << 2;
                    int endIndex = scrollOffsets[2] + this.visibleCount;

                    if (items != null) {
                        DrawUtil.clipRect(0, baseY - height - 13, GameLoop.screenWidth, height + 14);
                        drawFrame(0, baseY - height - 13, GameLoop.screenWidth, height + 14, canvas);
                        DrawUtil.setColor(13760255);
                        int totalItems = this.itemCount;

                        // Each drawn line moves baseY down one row, so the lines stack from the
                        // panel's top.
                        for (int i = scrollOffsets[2]; i < endIndex && i < totalItems; i++) {
                            GameDisplay.drawColoredText(canvas, 13760255, items[i], 20, baseY - height - 10);
                            baseY += rowHeight;
                        }

                        // With more than one item, a tap in the 30 px strip at the bottom
                        // confirms.
                        if (totalItems > 1) {
                            if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 2, GameLoop.screenHeight - 30, GameLoop.screenWidth, 60)) {
                                GameLoop.pendingAction = -6;
                                GameLoop.touchX = -1;
                            }
                        }
                        // bottomPanelHeight is the panel height, the same height + 14 used for the
                        // frame above.
                        bottomPanelHeight = height + 14;
                    } else if (this.descriptions != null) {
                        endIndex = scrollOffsets[2] + this.visibleCount;
                        int len = this.descriptions.length;

                        // 检测触摸滚动
                        if (GameLoop.touchX >= 0) {
                            if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 40, 50, 40)) {//下滚

                                // Bottom-right taps move the cursor. The lower area moves down (up
                                // to index length - 2) and scrolls when the cursor is on the last
                                // visible row; the area above moves up and scrolls when it is on
                                // the first.
                                if (selection[2] < descriptions.length - 2) {
                                    if (selection[2] - scrollOffsets[2] == visibleCount - 1) {
                                        scrollOffsets[2]++;
                                    }
                                    selection[2]++;
                                }
                                GameLoop.touchX = -1;
                            } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - 50, GameLoop.screenHeight - 62, 50, 40)) {//上滚

                                if (selection[2] > 0) {
                                    if (selection[2] - scrollOffsets[2] == 0) {
                                        scrollOffsets[2]--;
                                    }
                                    selection[2]--;
                                }
                                GameLoop.touchX = -1;
                            }
                        }

                        // descriptions[0] is the header text; it is wrapped to the screen width
                        // minus 40, and its line count sets yOffset.
                        String headerLines[] = GameDisplay.splitToWidth(descriptions[0], GameLoop.screenWidth - 40);
                        int yOffset = headerLines.length * rowHeight + 6;

                        int yPos;
                        if (len > 4) {// 条目多于四个

                            // baseY still holds screenHeight here. With more than
                            // four entries the panel is capped at four option rows. For example,
                            // with screenHeight 320, rowHeight 16 and a one-line header, yOffset
                            // is 22 and yPos is 320 - 22 - 64 - 10 = 224.
                            yPos = baseY - yOffset - rowHeight * 4 - 10;

                        } else {
                            // Shorter lists size the panel to their entry count; for example,
                            // three entries (len 4) take three rows.
                            yPos = baseY - yOffset - (len - 1) * rowHeight - 10;
                        }
                        // bottomPanelHeight publishes how much of the screen height the bottom panel
                        // takes, measured from its top edge.
                        bottomPanelHeight = GameLoop.screenHeight - yPos;

                        // The clip covers the header and every entry row of the panel.
                        DrawUtil.clipRect(0, yPos, GameLoop.screenWidth, yOffset + 18 + rowHeight * len);

                        drawFrame(0, yPos, GameLoop.screenWidth, yOffset + 20, canvas);

                        for (int i = 0; i < headerLines.length; i++) {
                            DrawUtil.setColor(13760255);
                            GameDisplay.drawColoredText(canvas, 13760255, headerLines[i], 20, yPos + 4); // 绘制描述文本及图标
                            yPos += rowHeight; // 移动到下一行
                        }
                        // An 8 px gap separates the header from the entries.
                        yPos += 8;
                        // More than four entries get a four-row frame and up and down arrows;
                        // fewer get a frame sized to them.
                        if (len > 4) {
                            drawFrame(0, yPos - 5, GameLoop.screenWidth, rowHeight * 4 + 12, canvas);
                            GameDisplay.drawArrow(2, GameLoop.screenWidth - 20, GameLoop.screenHeight - 20);//下箭头
                            GameDisplay.drawArrow(3, GameLoop.screenWidth - 20, GameLoop.screenHeight - 55);//上箭头
                        } else {
                            drawFrame(0, yPos - 1 + 3, GameLoop.screenWidth, rowHeight * (len - 1) + 16, canvas);
                        }

                        // Entry i is descriptions[i + 1], because index 0 is the header.
                        for (int i = scrollOffsets[2]; i < endIndex && i < len - 1; i++) {
                            if (selection[2] == i) {
                                drawHighlightRow(5, yPos + 2, GameLoop.screenWidth - 10);
                                DrawUtil.setColor(13760255);
                                GameDisplay.drawColoredText(canvas, 13760255, descriptions[i + 1], 20, yPos + 2);
                                GameDisplay.drawBitmapRotated(Icons.cursor, GameLoop.screenWidth - 25, yPos + 2, 5);
                            } else {
                                DrawUtil.setColor(13760255);
                                GameDisplay.drawColoredText(canvas, 16777215, descriptions[i + 1], 20, yPos + 2);
                            }

                            // 触摸选择项
                            if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 5, yPos + 2, GameLoop.screenWidth - 40, rowHeight)) {
                                // A second tap on the selected entry confirms it directly through
                                // GameState.confirmMenu rather than through pendingAction.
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
                    // Full mode 2: the list height covers the visible rows and the title lines
                    // plus 6 px, and two more rows when a banner is shown.
                    int listHeight = rowHeight * (this.visibleCount + this.labels.length) + 6;
                    drawFrame(0, topY - 14, GameLoop.screenWidth, this.labels.length * rowHeight + 10, canvas);
                    if (hasBanner) listHeight += rowHeight + rowHeight;

                    if (this.labels != null) {
                        drawFrame(0, topY + this.labels.length * rowHeight - 4, GameLoop.screenWidth, listHeight - this.labels.length * rowHeight + 4, canvas);
                        // Title lines start 10 px above topY, inside the title frame drawn from
                        // topY - 14.
                        for (int i = 0, y = topY - 10; i < this.labels.length; i++, y += rowHeight) {
                            GameDisplay.drawText(canvas, 268105860, 0, this.labels[i], contentX, y);
                        }
                    }
                    // drawList gets the list height less one row and 2 px.
                    this.drawList(canvas, GameLoop.screenWidth - (contentX2 << 1), listHeight - rowHeight - 2);
                    if (this.focusArea == 1) {
                        this.drawItemList(canvas);
                    }
                }
            } else if (mode == 3) {
                // Mode 3: a framed list of items with a centred title, a back label and scroll
                // arrows.
                int endIndex = scrollOffsets[2] + this.visibleCount;
                GameDisplay.drawFrame(originX, topY + 3, GameLoop.screenWidth - 2, GameLoop.screenHeight - 6);
                // The back button is 2 * glyphWidth + 4 wide, room for two characters.
                GameDisplay.drawFrame(GameLoop.screenWidth - (GameDisplay.glyphWidth << 1) - 12, GameLoop.screenHeight - 30, (GameDisplay.glyphWidth << 1) + 4, GameDisplay.lineHeight);//返回
                GameDisplay.drawText(canvas, 268105860, 0, "返回", GameLoop.screenWidth - (GameDisplay.glyphWidth << 1) - 10, GameLoop.screenHeight - 30);
                // A tap on the back label sets -7.
                if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - (GameDisplay.glyphWidth << 1) - 12, GameLoop.screenHeight - 30, (GameDisplay.glyphWidth << 1) + 4, GameDisplay.lineHeight)) {
                    GameLoop.pendingAction = -7;
                    GameLoop.touchX = -1;
                }
                if (this.items != null) {
                    int totalItems = this.itemCount;
                    int titleWidth = (int) GameLoop.paint.measureText(labels[0]);
                    int titleX = (GameLoop.screenWidth - 10 - titleWidth) >> 1;
                    // The title is centred in the screen width minus 10, and the rows start at row
                    // 2 below it.
                    GameDisplay.drawText(canvas, 268105860, 0, labels[0], originX + titleX, topY + 8);

                    for (int i = scrollOffsets[2], row = 2; i < endIndex && i < totalItems; i++, row++) {
                        GameDisplay.drawColoredText(canvas, 268105860, items[i], originX + 6, topY - 2 + row * rowHeight);
                    }
                    if (totalItems > this.visibleCount) {
                        if (scrollOffsets[2] + this.visibleCount < totalItems) {
                            GameDisplay.drawArrow(2, GameLoop.screenWidth - 10, GameLoop.screenHeight - 15);
                        }
                        if (scrollOffsets[2] > 0) {
                            GameDisplay.drawArrow(3, GameLoop.screenWidth - 10, 20);
                        }
                    }
                }
            } else if (mode == 4) {
                // Mode 4: a three-column grid of 50x23 cells from labels2. A tap maps to index j *
                // 3 + i, counted row by row, and a second tap on the selected cell sets -6.
                DrawUtil.setColor(16777215);
                int len = this.labels2.length;
                if (this.labels != null) {
                    // With labels set, a title frame sits one row above the grid.
                    GameDisplay.drawFrame(this.contentX, this.contentY - this.rowHeight - 4, 144, this.rowHeight + 4);

                    int cellX = 0;
                    for (int i = 0; i < 3; i++) {
                        int cellY = 0;
                        for (int j = 0; j < len / 3; j++) {
                            DrawUtil.clipRect(this.contentX + cellX, this.contentY + cellY, 50, 23);
                            Icons.draw(canvas, 0, this.contentX + cellX, this.contentY + cellY);
                            if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX + cellX, this.contentY + cellY, 50, 23)) {
                                if (selection[1] == j * 3 + i) {
                                    GameLoop.pendingAction = -6;
                                }
                                selection[1] = j * 3 + i;
                                GameLoop.touchX = -1;
                            }
                            cellY += 23;
                        }
                        cellX += 50;
                    }

                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    DrawUtil.setColor(13760255);
                    DrawUtil.drawString(this.labels[0], GameLoop.screenWidth / 2, this.contentY - this.rowHeight - 2, 17);
                } else {

                    int cellX = 0;
                    for (int i = 0; i < 3; i++) {
                        int cellY = 0;
                        for (int j = 0; j < len / 3; j++) {
                            DrawUtil.clipRect(this.contentX + cellX, this.contentY + cellY, 50, 23);
                            Icons.draw(canvas, 0, this.contentX + cellX, this.contentY + cellY);
                            if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX + cellX, this.contentY + cellY, 50, 23)) {
                                if (selection[1] == j * 3 + i) {
                                    GameLoop.pendingAction = -6;
                                }
                                selection[1] = j * 3 + i;
                                GameLoop.touchX = -1;
                            }
                            cellY += 23;
                        }
                        cellX += 50;
                    }
                }
                // The selection overlay sits at column selection[1] % 3 and row selection[1] / 3;
                // for example, index 7 is column 1, row 2.
                DrawUtil.clipRect(this.contentX + 50 * (selection[1] % 3), this.contentY + 23 * (selection[1] / 3), 50, 23);
                Icons.draw(canvas, 1, this.contentX + 50 * (selection[1] % 3), this.contentY + 23 * (selection[1] / 3));

                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                for (int i = 0, y = this.contentY + 2; i < len;) {
                    // textX moves 50 pixels per column, matching the cell width.
                    int textX = this.contentX + 3;
                    for (int j = 0; j < 3 && i < len; j++, i++) {
                        GameDisplay.drawColoredText(canvas, 16777215, labels2[i], textX, y);
                        textX += 50;
                    }
                    y += 23;
                }
                // drawProfile shows the profile overlay when focusArea is 3.
                drawProfile(canvas);
            } else if (mode == 5 || mode == 17) {
                // Modes 5 and 17: the bag, with header tabs, the tab row, four rows of item cells,
                // the three currencies and the text area below.
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                // ((glyphWidth << 1) + 15) << 1 is the width of both side tabs together, so the
                // middle tab fills what is left. With glyphWidth 12 that is 39 * 2 = 78, leaving
                // screenWidth - 78.
                drawFrame((GameDisplay.glyphWidth << 1) + 15, 0, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15 << 1), GameDisplay.lineHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                DrawUtil.drawString("4装备", 4, 2, 0);
                DrawUtil.drawString("我的背包", GameLoop.screenWidth >> 1, 2, 17);
                DrawUtil.drawString("6技能", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11), 2, 0);
                if (GameLoop.touchX > 0) {
                    if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {//4装备
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {//6技能
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                this.drawTabs(canvas);
                drawFrame(0, topY + GameDisplay.lineHeight + 5, GameLoop.screenWidth, 90, canvas);
                // The bag grid draws four rows from itemFlags, highlights selection[2], and
                // handles taps with item type 3.
                this.drawItemGrid(canvas, originX + 10, topY + GameDisplay.lineHeight + 10, 4, 2, false, 3);
                DrawUtil.setColor(16777215);
                DrawUtil.drawString("金币:", originX, topY + GameDisplay.lineHeight + 93, 0);
                GameDisplay.drawNumber(GameState.gold, originX + (GameDisplay.glyphWidth << 1) + 7, topY + GameDisplay.lineHeight + 100, 0);
                DrawUtil.drawString("元宝:", originX + 75, topY + GameDisplay.lineHeight + 93, 0);
                GameDisplay.drawNumber(GameState.ingots, originX + (GameDisplay.glyphWidth << 1) + 82, topY + GameDisplay.lineHeight + 100, 0);
                DrawUtil.drawString("铜币:", originX + 150, topY + GameDisplay.lineHeight + 93, 0);
                GameDisplay.drawNumber(GameState.copper, originX + (GameDisplay.glyphWidth << 1) + 157, topY + GameDisplay.lineHeight + 100, 0);
                // The text frame fills the space from below the currency row to contentTop.
                drawFrame(0, topY + (GameDisplay.lineHeight << 1) + 93, GameLoop.screenWidth, GameLoop.contentTop - (topY + (GameDisplay.lineHeight << 1) + 95), canvas);
                DrawUtil.setColor(859420);
                DrawUtil.setColor(16773120);
                // With grid set, its two columns are boxed side by side at y 60, each at least
                // seven glyphs wide. Otherwise the selected item's text is boxed under its row, or
                // the items crawl in the lower frame.
                if (grid != null) {
                    if (grid[0] != null) {
                        int lineLength = GameDisplay.maxLineLength(grid[0], GameLoop.screenWidth >> 1);
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * GameDisplay.glyphWidth;
                        int boxX = (GameLoop.screenWidth >> 1) - boxWidth - 2;
                        drawTextBox(canvas, grid[0], boxX, 60, boxWidth);
                    }
                    if (grid[1] != null) {
                        int lineLength = GameDisplay.maxLineLength(grid[1], GameLoop.screenWidth >> 1);
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * GameDisplay.glyphWidth;
                        int boxX = (GameLoop.screenWidth >> 1) + 2;
                        drawTextBox(canvas, grid[1], boxX, 60, boxWidth);
                    }
                } else if (items != null) {
                    if (lastSelected >= 0) {
                        int lineLength = GameDisplay.maxLineLength(items, GameLoop.screenWidth);
                        int boxWidth = (lineLength < 7 ? 7 : lineLength) * GameDisplay.glyphWidth;
                        int boxX = GameLoop.screenWidth - boxWidth >> 1;
                        // The box follows the grid row of lastSelected, 21 px per row from y 60;
                        // for example, cell 10 is in row 1, at y 81.
                        int boxY = lastSelected / 8 * 21 + 60;
                        drawTextBox(canvas, items, boxX, boxY, boxWidth);
                    } else {
                        drawScrollLines(canvas, 10, topY + (GameDisplay.lineHeight << 1) + 97, GameLoop.screenWidth - 20, GameLoop.contentTop - (topY + (GameDisplay.lineHeight << 1) + 95) - 10);
                    }
                }
                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }
                // Mode 17 adds a centred 176x130 popup showing extras 0 to 4, with two arrow
                // buttons under it; extras must hold five entries.
                if (mode == 17) {
                    DrawUtil.setColor(0);
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    drawFrame(GameLoop.screenWidth - 176 >> 1, GameLoop.contentTop - 130 >> 1, 176, 130, canvas);
                    drawArrowButton(GameLoop.screenWidth - 176 >> 1, (GameLoop.contentTop - 130 >> 1) + 130, true, canvas);
                    drawArrowButton((GameLoop.screenWidth - 176 >> 1) + 146, (GameLoop.contentTop - 130 >> 1) + 130, false, canvas);
                    DrawUtil.setColor(16777215);
                    DrawUtil.drawString(extras[0], GameLoop.screenWidth >> 1, (GameLoop.contentTop - 130 >> 1) + 5, 17);
                    DrawUtil.drawString(extras[1], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.contentTop - 130 >> 1) + GameDisplay.lineHeight + 10, 0);
                    DrawUtil.drawString(extras[2], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.contentTop - 130 >> 1) + 10 + GameDisplay.lineHeight * 2, 0);
                    DrawUtil.drawString(extras[3], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.contentTop - 130 >> 1) + 10 + GameDisplay.lineHeight * 3, 0);
                    DrawUtil.drawString(extras[4], (GameLoop.screenWidth - 150 >> 1) + 5, (GameLoop.contentTop - 130 >> 1) + 10 + GameDisplay.lineHeight * 4, 0);
                }
            } else if (mode == 6) {
                // Mode 6: the equipment screen with the player sprite, ten slots, the look rows,
                // the three stats and the confirm button.
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                drawFrame((GameDisplay.glyphWidth << 1) + 15, 0, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15 << 1), GameDisplay.lineHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                DrawUtil.drawString("4档案", 4, 2, 0);
                DrawUtil.drawString("我的装备", GameLoop.screenWidth >> 1, 2, 17);
                DrawUtil.drawString("6背包", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11), 2, 0);
                if (GameLoop.touchX > 0) {
                    if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                int frameY = 2 + GameDisplay.lineHeight + 2;
                drawFrame(0, frameY, GameLoop.screenWidth, 160, canvas);

                //绘制主角
                if (GameState.player.roleType != 0 && GameState.player.roleType != 1 && GameState.player.roleType != 5 && GameState.player.roleType != 6 && GameState.player.roleType != 7) {
                    // Role types other than 0, 1, 5, 6 and 7 draw the mount sprite; those five
                    // draw the plain sprite.
                    GameState.player.mountSprite.draw(canvas, 53, this.topY + 70, true);
                    // (frameTick & 7) < 4 is true on four frames out of every eight, so the
                    // animation runs at half the frame rate in bursts of four.
                    if ((GameState.frameTick & 7) < 4) {
                        GameState.player.mountSprite.nextFrame();
                    }
                } else {
                    GameState.player.sprite.draw(canvas, 53, this.topY + 70, true);
                    if ((GameState.frameTick & 7) < 4) {
                        GameState.player.sprite.nextFrame();
                    }
                }
                DrawUtil.setColor(16777215);
                int textY = contentY2 + 7;
                // Ten slots: 0 to 5 in two columns 72 px apart and three rows 22 px apart, and 6
                // to 9 in one row 24 px apart below them. itemFlags must have ten entries.
                for (int i = 0; i < 10; i++) {
                    int cellY, cellX;
                    if (i <= 1) {
                        cellX = this.contentX2 + 72 * i;
                        cellY = this.contentY2;
                    } else if (i <= 3) {
                        cellX = this.contentX2 + 72 * (i - 2);
                        cellY = this.contentY2 + 22;
                    } else if (i <= 5) {
                        cellX = this.contentX2 + 72 * (i - 4);
                        cellY = this.contentY2 + 44;
                    } else {
                        cellX = this.contentX2 + 24 * (i - 6);
                        cellY = this.contentY2 + 66;
                    }

                    drawSlot(cellX, cellY, 3, 0);
                    GameDisplay.drawIcon(cellX + 2, cellY + 2, itemFlags[i]);
                    if (this.focusArea == 2 && this.selection[2] == i) {
                        drawSlot(cellX + 1, cellY + 1, 3, 1);
                    }

                    // A tap selects the slot; a second tap on the selected slot sets -6. The hit
                    // area is 24x24.
                    if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, cellX, cellY, 24, 24)) {
                        if (selection[2] == i) {
                            this.focusArea = 2;
                            GameLoop.pendingAction = -6;
                        }
                        selection[2] = i;
                        GameLoop.touchX = -1;
                    }
                }
                DrawUtil.drawBitmapAnchored(menu35Icon, this.contentX2, textY + 90, 0);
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

                // The box for rows under 7 is drawn at x 120, 25 px per row; rows 7 and up are
                // boxed at x 20.
                if (this.selection[0] < 7) {
                    DrawUtil.strokeRect(120, selection[0] * 25 + 45, 60, 20);
                } else {
                    DrawUtil.strokeRect(20, (selection[0] - 5) * 30 + 155, 60, 20);
                }
                int rowY = textY + 92;
                // Rows 4 to 7, the look parts, get left and right hit areas 16 px apart; a tap
                // selects the row and sends code 4 or 2 to lower or raise it.
                for (int i = 4; i < 8; i++) {
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    if (GameLoop.touchX > 0) {
                        if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 172, rowY - 15, 20, 20)) {
                            this.focusArea = 0;
                            GameLoop.pendingAction = 4;
                            this.selection[0] = i;
                            GameLoop.touchX = -1;
                        } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, 203, rowY - 15, 20, 20)) {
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
                rowY = textY + 92;
                // Rows 0 to 2 show the three stats from iconIds with their own arrow hit areas,
                // which send 4 and 2 in the same way.
                for (int i = 0; i < 3; i++) {
                    GameDisplay.drawNumber(iconIds[i], this.contentX2 + 50, rowY, 0);
                    DrawUtil.clipRect(this.contentX2 + 35, rowY - 6, 10, 16);
                    Icons.draw(canvas, 4, this.contentX2 + 35, rowY - 6);
                    DrawUtil.clipRect(this.contentX2 + 65, rowY - 6, 10, 16);
                    Icons.draw(canvas, 5, this.contentX2 + 65, rowY - 6);
                    DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                    if (GameLoop.touchX > 0) {
                        if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX2 + 35, rowY - 6, 10, 16)) {
                            this.selection[0] = i;
                            this.focusArea = 0;
                            GameLoop.pendingAction = 4;
                            GameLoop.touchX = -1;
                        } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, this.contentX2 + 65, rowY - 6, 10, 16)) {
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
                // The numbers are grey while the stats match GameState and white once one has
                // changed.
                if (iconIds[0] == GameState.firstStat && iconIds[1] == GameState.secondStat && iconIds[2] == GameState.thirdStat) {
                    DrawUtil.setColor(7367017);
                } else {
                    DrawUtil.setColor(16777215);
                }

                textY = this.contentY2 + 3;
                // The level is shown as levelIndex + 1, and the current values below it as their
                // value + 1 over their maximum.
                GameDisplay.drawNumber(GameState.levelIndex + 1, this.contentX2 + 138, textY, 0);
                GameDisplay.drawNumber(GameState.freePoints, this.contentX2 + 138, textY += 16, 0);
                GameDisplay.drawNumber(GameState.player.primaryValue + 1, this.contentX2 + 138, textY += 16, 0);
                DrawUtil.drawString("/", this.contentX2 + 155, textY - 4, 0);
                GameDisplay.drawNumber(RoleSprite.maxHp, this.contentX2 + 162, textY, 0);

                GameDisplay.drawNumber(GameState.player.secondaryValue + 1, this.contentX2 + 138, textY += 16, 0);
                DrawUtil.drawString("/", this.contentX2 + 155, textY - 4, 0);
                GameDisplay.drawNumber(RoleSprite.maxMp, this.contentX2 + 162, textY, 0);

                GameDisplay.drawNumber(RoleSprite.getSliceIdA(), this.contentX2 + 138, textY += 16, 0);

                GameDisplay.drawNumber(RoleSprite.getSliceIdB(), this.contentX2 + 138, textY += 16, 0);
                GameDisplay.drawNumber(iconIds[3], this.contentX2 + 138, textY + 16, 0);

                DrawUtil.setColor(859420);
                for (int i = 0; i < 5; i++) {
                    // (i + 1 << 4) is (i + 1) * 16, one divider per 16 px row.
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
                // The confirm text is yellow while it is selected or while any stat differs.
                if (focusArea == 0 && selection[0] == 3 || iconIds[0] != GameState.firstStat || iconIds[1] != GameState.secondStat || iconIds[2] != GameState.thirdStat) {
                    DrawUtil.setColor(16776960);
                } else {
                    DrawUtil.setColor(7367017);
                }

                DrawUtil.drawString("确定", contentX2 + 95, contentY2 + 108, 0);//确定文字
                // Tapping the confirm area selects row 3 and sets -6, which handleAction turns
                // into the "use" request.
                if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, contentX2 + 90, contentY2 + 108, 38, 16)) {
                    focusArea = 0;
                    selection[0] = 3;
                    GameLoop.pendingAction = -6;
                    GameLoop.touchX = -1;
                }
                drawFrame(0, frameY + 163, GameLoop.screenWidth, GameLoop.screenHeight - frameY - 165, canvas);
                drawScrollLines(canvas, 15, frameY + 168, GameLoop.screenWidth - 30, GameLoop.screenHeight - frameY - 175);
                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }

            } else if (mode == 7) {
                // Mode 7: a shop or storage screen with two grids, the currencies and a text area.
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

                drawFrame(originX, topY, 174, GameDisplay.lineHeight + 10, canvas);
                int gridX = contentX2;
                DrawUtil.setColor(13211748);
                // The title depends on GameState.menuId; ids not listed get the default shop
                // title.
                if (GameState.menuId == 2 || GameState.menuId == 89 || GameState.menuId == 90 || GameState.menuId == 91) {
                    DrawUtil.drawString("仓库", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.menuId == 88) {
                    DrawUtil.drawString("寄卖", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.menuId == 93) {
                    DrawUtil.drawString("寄卖回收", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.menuId == 81) {
                    DrawUtil.drawString("积分商城", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else if (GameState.menuId == 85) {
                    DrawUtil.drawString("VIP商店", GameLoop.screenWidth >> 1, topY + 5, 17);
                } else {
                    DrawUtil.drawString("商店", GameLoop.screenWidth >> 1, topY + 5, 17);
                }

                drawFrame(0, topY + 13 + GameDisplay.lineHeight, GameLoop.screenWidth, 160, canvas);
                // The top grid draws two rows from iconIds, highlights selection[0], and handles
                // taps with item type 0.
                this.drawItemGrid(canvas, gridX, topY + 21 + GameDisplay.lineHeight, 2, 0, true, 0);

                DrawUtil.setColor(16777215);
                // Each currency label is drawn 8 px above its number.
                DrawUtil.drawString("金币：", gridX + 5, topY + 84, 0);
                // Each currency label is taken as three characters wide (glyphWidth * 3), and the
                // next label starts 20 pixels after its number.
                GameDisplay.drawNumber(GameState.gold, gridX + 5 + GameDisplay.glyphWidth * 3, topY + 92, 0);
                DrawUtil.drawString("元宝：", gridX + 5 + GameDisplay.glyphWidth * 3 + 20, topY + 84, 0);
                GameDisplay.drawNumber(GameState.ingots, gridX + 5 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3, topY + 92, 0);
                DrawUtil.drawString("铜币：", gridX + 5 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3 + 20, topY + 84, 0);
                GameDisplay.drawNumber(GameState.copper, gridX + 5 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3, topY + 92, 0);
                DrawUtil.setColor(859420);

                DrawUtil.strokeLine(5, topY + 84, GameLoop.screenWidth - 5, topY + 84);
                // The lower grid draws four rows from itemFlags, highlights selection[2], and
                // handles taps with item type 1.
                this.drawItemGrid(canvas, gridX, topY + 180 - 94 + GameDisplay.lineHeight, 4, 2, false, 1);

                drawFrame(0, topY + 180 + GameDisplay.lineHeight, GameLoop.screenWidth, GameLoop.screenHeight - (topY + 180 + GameDisplay.lineHeight), canvas);

                DrawUtil.setColor(859420);

                // The text lines get half the height left below the frame's top.
                drawScrollLines(canvas, 15, topY + 190 + GameDisplay.lineHeight, GameLoop.screenWidth - 30, (GameLoop.screenHeight - (topY + 210 + GameDisplay.lineHeight)) / 2);

                if (this.focusArea == 1) {
                    this.drawItemList(canvas);
                }
            } else if (mode == 8 || mode == 18) {
                // Modes 8 and 18 share one layout; only the header texts differ.
                DrawUtil.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
                drawFrame(-10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                drawFrame((GameDisplay.glyphWidth << 1) + 15, 0, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15 << 1), GameDisplay.lineHeight + 5, canvas);
                drawFrame(GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                if (mode == 8) {
                    DrawUtil.drawString("4关系", 4, 2, 0);
                    DrawUtil.drawString("聊天室", GameLoop.screenWidth >> 1, 2, 17);
                    DrawUtil.drawString("6档案", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11), 2, 0);
                } else {
                    DrawUtil.drawString("4任务", 4, 2, 0);
                    DrawUtil.drawString("我的社交", GameLoop.screenWidth >> 1, 2, 17);
                    DrawUtil.drawString("6聊天", GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 11), 2, 0);
                }

                if (GameLoop.touchX > 0) {
                    if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
                        GameLoop.pendingAction = 52;
                        GameLoop.touchX = -1;
                    } else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth - ((GameDisplay.glyphWidth << 1) + 15), 0, (GameDisplay.glyphWidth << 1) + 25, GameDisplay.lineHeight + 5)) {
                        GameLoop.pendingAction = 54;
                        GameLoop.touchX = -1;
                    }
                }

                this.drawTabs(canvas);
                drawFrame(0, this.contentY2, GameLoop.screenWidth, GameLoop.screenHeight - this.contentY2, canvas);
                // The list runs from contentY2 to the screen bottom.
                drawList(canvas, GameLoop.screenWidth - (this.contentX2 << 1), GameLoop.screenHeight - this.contentY2);

                if (this.focusArea == 1) {
                    drawItemList(canvas);
                }
                drawProfile(canvas);
            } else if (mode == 9 || mode == 12) {
                this.drawDialog(canvas);
            } else if (mode == 10) {
                this.drawOptionMenu(canvas);
            } else if (mode == 11) {
                // Mode 11 first clears the strip behind its currency row.
                DrawUtil.setColor(0);
                DrawUtil.fillRect(0, contentY2 + 30, GameLoop.screenWidth, GameDisplay.lineHeight + 20);
                drawFrame(0, topY - 10, GameLoop.screenWidth, GameDisplay.lineHeight + 5, canvas);
                DrawUtil.setColor(16776960);
                // The title is centred from its character count times glyphWidth, not from a
                // measured width.
                DrawUtil.drawString(labels[0], (GameLoop.screenWidth - labels[0].length() * GameDisplay.glyphWidth) >> 1, topY - 9, 0);
                drawFrame(0, topY + GameDisplay.lineHeight, GameLoop.screenWidth, 49, canvas);

                DrawUtil.setColor(12763071);
                // Mode 11 shows two rows of the iconIds grid and handles taps with item type 3.
                this.drawItemGrid(canvas, 20, contentY2, 2, 2, true, 3);

                DrawUtil.setColor(16777215);
                DrawUtil.drawString("金币：", 15, contentY2 + 41, 0);
                GameDisplay.drawNumber(GameState.gold, 15 + GameDisplay.glyphWidth * 3, contentY2 + 49, 0);
                DrawUtil.drawString("元宝：", 15 + GameDisplay.glyphWidth * 3 + 20, contentY2 + 41, 0);
                GameDisplay.drawNumber(GameState.ingots, 15 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3, contentY2 + 49, 0);
                DrawUtil.drawString("铜币：", 15 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3 + 25, contentY2 + 41, 0);
                GameDisplay.drawNumber(GameState.copper, 15 + GameDisplay.glyphWidth * 3 + 20 + GameDisplay.glyphWidth * 3 + 25 + GameDisplay.glyphWidth * 3, contentY2 + 49, 0);
                drawFrame(0, contentY2 + 43 + GameDisplay.lineHeight, GameLoop.screenWidth, 120, canvas);
                DrawUtil.setColor(859420);
                // The text lines crawl inside a 100 px high area of the lower frame.
                this.drawScrollLines(canvas, 10, contentY2 + 53 + GameDisplay.lineHeight, GameLoop.screenWidth - 20, 100);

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
                this.drawItemGrid(canvas);
            } else if (mode == 21) {
                this.drawTaskList(canvas);
            } else if (mode == 22 || mode == 23) {
                this.drawCharacterScreen(canvas);
            } else if (mode == 25) {
                this.drawScoreList(canvas);
            }
        } catch (Exception e) {
            // A failure in any drawing routine is logged with the current mode, and the rest of
            // the frame is skipped.
            DialogController.logError("menuType==" + MenuRenderer.mode, e);
            e.printStackTrace();
        }
    }

    /**
     * With focusArea 3, up to seven lines of the profile (C=29, setHints) are shown from
     * scrollOffsets[3] onwards; the rows' extras stay theirs (a message's item). The frame is
     * sized to the line count when under 7 lines, and to 9 lines otherwise to make room for the
     * page hint. Over the lists (modes 8, 18) and the role menu (mode 4).
     */
    private void drawProfile(Canvas canvas) {
        if (focusArea == 3 && codes != null) {
            // The frame is ten glyphs wide and starts at (50, 50).
            GameDisplay.drawFrame(50, 50, GameDisplay.glyphWidth * 10, (codes.length < 7 ? codes.length : 9) * GameDisplay.lineHeight);
            DrawUtil.setColor(16777215);

            int x = 53, y = 50;

            // Lines are drawn 3 px below each row from y 53, at most seven from scrollOffsets[3].
            for (int i = scrollOffsets[3]; i < codes.length && i < scrollOffsets[3] + 7; i++, y += GameDisplay.lineHeight) {
                GameDisplay.drawColoredText(canvas, 16777215, codes[i], x, 3 + y);
            }

            // Longer profiles show the paging hint on row 9; handleAction's key 5 pages them by 7.
            if (codes.length > 7) {
                DrawUtil.drawString("请按5键翻页", 53, GameDisplay.lineHeight * 8 + 47, 0);
            }
        }
    }

    // Prefixes the first entries with their keypad keys (1-9, *, 0, #).
    protected final void setLines(String[] lines) {
        // Lines are changed in place. When lines[0] already starts with '1', numbering is skipped,
        // so a second call adds no second prefix; an empty array or an empty first line throws.
        if (lines != null && mode != 16 && mode != 17) {
            int length = lines.length;
            if (lines[0].charAt(0) != '1') {
                for (int i = 0; i < length && i < 9; i++) {
                    // Each of the first nine lines gets its key digit in front; for example, "Buy"
                    // becomes "1Buy".
                    lines[i] = (i + 1) + lines[i];
                }
                if (length >= 10) {
                    lines[9] = "*" + lines[9];
                }
                if (length >= 11) {
                    lines[10] = "0" + lines[10];
                }
                if (length >= 12) {
                    lines[11] = "#" + lines[11];
                }
            }
        }
        // The option cursor and its offset go back to 0 on every call, even when lines is null.
        this.scrollOffsets[1] = 0;
        this.selection[1] = 0;
        this.labels2 = lines;
    }

    protected final void setItems(String[] entries, String[] values) {
        // Outside mode 8, new entries also move focus to the main list.
        if (mode != 8) {
            focusArea = 2;
        }
        // In mode 2 the entries get "[n] " prefixes in place. Compact lists number indexes 1 to 8
        // (entry 0 is the header); others number indexes 0 to 8 as 1 to 9, then *, 0 and #. The
        // bracket check on the first numbered entry prevents a second prefix.
        if (mode == 2 && entries != null) {
            int length = entries.length;
            if (compact) {
                if (entries[1].charAt(0) != '[') {
                    for (int i = 1; i < length && i < 9; i++) {
                        entries[i] = "[" + i + "] " + entries[i];
                    }
                }
            } else if (entries[0].charAt(0) != '[') {
                for (int i = 0; i < length && i < 9; i++) {
                    entries[i] = "[" + (i + 1) + "] " + entries[i];
                }
                if (length >= 10) {
                    entries[9] = "[*] " + entries[9];
                }
                if (length >= 11) {
                    entries[10] = "[0] " + entries[10];
                }
                if (length >= 12) {
                    entries[11] = "[#] " + entries[11];
                }
            }
        }
        this.descriptions = entries;
        this.answers = values;
        // Mode 20 keeps its cursor, which initLayout set to the current room.
        if (mode != 20) {
            this.selection[2] = 0;
        }
    }

    /**
     * Stores the array without a copy; drawItemGrid and mode 6 read it each frame.
     */
    protected final void setSizes(short[] flags) {
        this.itemFlags = flags;
    }

    /**
     * Cell offsets of the mode 20 map; one row per description is needed.
     */
    protected final void setPairs(int[][] pairs) {
        this.cellPositions = pairs;
    }

    /**
     * Option texts for drawTaskList, one row per settings row.
     */
    protected final void setTables(String[][] variants) {
        this.itemVariants = variants;
    }

    protected final int getIndex(int i) {
        // Returns the main list's scroll offset.
        return this.scrollOffsets[2];
    }

    protected final void reset() {
        // Clears the per-menu data and cursors so initLayout starts fresh. Input is re-enabled
        // unless GameState.bg is set. scrollOffsets[0], selection[3], scrollOffsets[3], itemCount
        // and grid keep their values.
        if (!GameState.bg) {
            inputEnabled = true;
        }
        this.scrollOffsets[2] = 0;
        this.selection[2] = 0;
        this.itemFlags = null;
        this.labels2 = null;
        this.items = null;
        this.descriptions = null;
        this.answers = null;
        this.extras = null;
        this.codes = null;
        this.scrollOffsets[1] = 0;
        this.selection[0] = 0;
        this.selection[1] = 0;
        this.labels = null;
        this.cellPositions = null;
        this.itemVariants = null;
    }

    protected final void setHints(String[] hints) {
        // Profile lines for drawProfile, shown while focusArea is 3.
        this.codes = hints;
    }

    public final void setGrid(String[][] rows) {
        // Stores up to two text columns and restarts the crawl; itemCount becomes the length of
        // the longer column. A non-null grid needs at least two entries.
        this.grid = rows;
        if (this.grid != null) {
            this.scrollOffsets[2] = 0;
            this.offset = 0;
            scrollTick = 0;
            if (this.grid[0] != null) {
                this.itemCount = this.grid[0].length;
            }
            if (this.grid[1] != null && this.itemCount < this.grid[1].length) {
                this.itemCount = this.grid[1].length;
            }
        }
    }

    protected final int getCount(int i) {
        // Returns the number of answers, else of itemFlags, else 0.
        if (this.answers != null) {
            return this.answers.length;
        }
        return this.itemFlags != null ? this.itemFlags.length : 0;
    }

    protected final String getAnswer() {
        // Returns the answer at selection[2], or "-1" when there are no answers, the index is out
        // of range or the entry is null.
        return (this.answers == null || this.selection[2] >= this.answers.length || this.selection[2] < 0 || this.answers[this.selection[2]] == null) ? "-1" : this.answers[this.selection[2]];
    }

    protected final void setTexts(String[] texts) {
        // Modes 20, 16 and 17 keep selection[2] when new texts arrive; other modes reset it to 0.
        this.extras = texts;
        if (mode != 20 && mode != 16 && mode != 17) {
            this.selection[2] = 0;
        }
    }

    protected final String getText() {
        // Returns the text at selection[2], or "-1" when there is none, by the same rules as
        // getAnswer.
        return (this.extras == null || this.selection[2] >= this.extras.length || this.selection[2] < 0 || this.extras[this.selection[2]] == null) ? "-1" : this.extras[this.selection[2]];
    }

    protected final String getItem(int i) {
        // Returns the selected label of area 0, option of area 1 or entry of area 2, and "" when
        // that list is missing or the index is out of range. Area 3 gives "", and values above 3
        // throw.
        if (this.selection[i] >= 0) {
            if (i == 0 && this.labels != null && this.selection[i] < this.labels.length) {
                return this.labels[this.selection[i]];
            }
            if (i == 1 && this.labels2 != null) {
                if (this.selection[i] >= 0 && this.selection[i] < this.labels2.length) {
                    return this.labels2[this.selection[i]];
                }
            } else if (i == 2 && this.descriptions != null && this.selection[i] < this.descriptions.length) {
                return this.descriptions[this.selection[i]];
            }
        }
        return "";
    }

    protected final void setOptions(String[] options) {
        // Sets the text lines and restarts the crawl. Modes 9, 12, 15 and 24 keep
        // scrollOffsets[2], because there it belongs to the list while the items fill the detail
        // box.
        this.items = options;
        if (!(mode == 24 || mode == 15 || mode == 9 || mode == 12)) {
            this.scrollOffsets[2] = 0;
        }
        this.offset = 0;
        scrollTick = 0;
        // With null options, itemCount keeps its old value.
        if (this.items != null) {
            this.itemCount = this.items.length;
        }
    }

    protected final String getNextAnswer() {
        // Returns the answer after the selected one, or "-1" when there is none or it is null.
        return (this.answers == null || this.selection[2] + 1 >= this.answers.length || this.selection[2] < 0 || this.answers[this.selection[2] + 1] == null) ? "-1" : this.answers[this.selection[2] + 1];
    }

    // Returns the selected entry up to its first '('.
    protected final String getBaseName(int i) {
        String item = getItem(i);
        // For example, "Sword(3)" gives "Sword"; with no '(' the whole text is returned, and a
        // missing item gives "".
        int indexOf = item.indexOf('(');
        return indexOf != -1 ? item.substring(0, indexOf) : item;
    }

    /** GameState.menu is this menu: HudRenderer draws the open page through draw. */
    final void draw(Canvas canvas) {
        paint(canvas);
    }
}
