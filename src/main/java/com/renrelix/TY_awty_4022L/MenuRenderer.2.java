package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** Draws the game's menu screens. */
public final class MenuRenderer {

	/**原点
	 * */
	private static int originX;

	private static int topY;

	private static int scrollY;

	/**
	 * 行高度
	 * */
	private static int rowHeight;

	protected static boolean compact;

	/** 选项列表框的位置 */
	private static int contentY;

	private static int contentX;

	/** 选项菜单第一列的横坐标 */
	private static int optionX;

	private static int itemIndex;


	/**
	 * 菜单可见项目数
	 * */
	private int visibleCount;
	private int itemCount;
	/** focusArea为当前选区索引 */
	protected int focusArea;
	/** 各选区的选中索引
	 * */
	protected int[] selection = new int[4];
	/** 各选区的滚动偏移
	 * */
	private int[] scrollOffsets = new int[4];

	/** 当前菜单模式 */
	protected static int mode;

	/**选项菜单标题
	 * */
	private String[] labels;
	/**选项菜单选项
	 * */
	private String[] labels2;

	static boolean active;
	/** 为 true 时显示注册成功提示 */
	static boolean hasChanged;
	private static Bitmap bitmap;

	protected static int[] costs;

	static int[] iconIds;
	private String[] items;

	private String[] descriptions;

	private short[] itemFlags;

	private String[] codes;

	private String[] answers;

	private String[] extras;

	public static short[] prices	= {
		499,
		999,
		1599,
		99};
	protected static AnimatedSprite[] items2;
	public static int count;

	private void drawOptionMenu(Canvas g) {

		int dX = 180;
		int k = GameLoop.contentTop - dX;
		if (hasChanged) {
			drawFrame((GameLoop.screenWidth >> 1) - (GameDisplay.textScale << 2) - 10, 20,
				(GameDisplay.textScale << 3) + GameDisplay.textScale + 20, GameDisplay.rowOffset + 10, g);
			Painter.setColor(0x00FFFF00);
			Painter.drawString("恭喜你成功注册帐号", (GameLoop.screenWidth >> 1) - (GameDisplay.textScale << 2), 25, 0);
		}
		GameDisplay.drawPanel(0, k + 121, GameLoop.screenWidth, 83);
		Painter.setColor(0x00FFFF00);
		GameDisplay.drawArrow(19, optionX, k + 180);

		GameDisplay.drawArrow(19, optionX + 65, k + 180);

		GameDisplay.drawArrow(19, optionX + 131, k + 180);

		// touchX above zero marks an unconsumed tap; setting it to -1 stops later hit tests in the
		// same frame from reacting.
		if (GameLoop.touchX > 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, optionX, k + 100, 65,
				GameLoop.screenHeight - 100 - k)) {
				// The first tap only selects a column; a tap on the column already selected also
				// sets pendingAction -6.
				if (GameState.menu.selection[0] == 0) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 0;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, optionX + 65, k + 100, 65,
				GameLoop.screenHeight - 100 - k)) {
				if (GameState.menu.selection[0] == 1) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 1;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, optionX + 131, k + 100, 65,
				GameLoop.screenHeight - 100 - k)) {
				if (GameState.menu.selection[0] == 2) {
					focusArea = 0;
					GameLoop.pendingAction	= -6;
				}
				GameState.menu.selection[0] = 2;
				GameLoop.touchX = -1;
			}
		}
		int _optionX = optionX;

		// Column centres lie 23 px right of each column's left edge; labels are later shifted left
		// by half their width, e.g. centre 33 and a 40 px label start at 13.
		int n1 = _optionX + 23;
		_optionX = optionX + 65;
		int n2 = _optionX + 23;
		_optionX = optionX + 131;
		int n3 = _optionX + 23;
		if (items2 != null) {
			int icl = items2.length;
			for (int dY = 0; dY < icl; ++dY) {
				if (items2[dY] != null) {
					// An animation that reached its last frame restarts at sequence 1; only the
					// selected icon advances, unselected ones show sequence 4.
					if (items2[dY].isLastFrame()) {
						items2[dY].setSequence(1);
					}
					if (selection[0] == dY) {
						if (GameLoop.pendingKey	== 3) {
							items2[dY].setSequence(3);
						}
						items2[dY].nextFrame();
					} else {
						items2[dY].setSequence(4);
					}
					// Any index above 1 is drawn in the third column.
					if (dY == 0) {
						items2[dY].draw(g, n1, k + 194,true);
					} else if (dY == 1) {
						items2[dY].draw(g, n2, k + 194,true);
					} else {
						items2[dY].draw(g, n3, k + 194,true);
					}
				}
			}
		}
		Painter.setColor(0x00AAC200);
		n1 -= (int) GameLoop.paint.measureText(labels[0]) >> 1;
		n2 -= (int) GameLoop.paint.measureText(labels[1]) >> 1;
		n3 -= (int) GameLoop.paint.measureText(labels[2]) >> 1;
		Painter.drawString(labels[0], n1, k + 131, 0);
		Painter.drawString(labels[1], n2, k + 131, 0);
		Painter.drawString(labels[2], n3, k + 131, 0);
		// All labels are drawn in one colour first, then the selected one again in yellow over it;
		// any selection above 1 highlights the third.
		Painter.setColor(0x00FFFF00);
		if (selection[0] == 0) {
			Painter.drawString(labels[0], n1, k + 131, 0);
		} else if (selection[0] == 1) {
			Painter.drawString(labels[1], n2, k + 131, 0);
		} else {
			Painter.drawString(labels[2], n3, k + 131, 0);
		}
		if (focusArea == 1) {
			drawItemList(g);
		}
		try {
			// Each draw pauses 30 ms; an interruption is ignored.
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}
	}

	/** 绘制标签栏，点击未选中的标签时切换过去 */
	private void drawTabs(Canvas canvas) {
		int x = originX;
		int width_tab;
		int width_holder;
		if (mode == 5 || mode == 17 || mode == 24) {
			// Tab width splits screenWidth minus 40 px evenly among the tabs of each mode, e.g.
			// 240 px in mode 5 gives 50 px per tab.
			width_tab = (GameLoop.screenWidth - 40) / 4;
			width_holder = 15;
		} else if (mode == 8) {
			width_tab = (GameLoop.screenWidth - 40) / 4;
			width_holder = 15;
		} else if (mode == 15) {
			width_tab = (GameLoop.screenWidth - 40) / 2;
			width_holder = 30;
		} else if (mode == 13) {
			width_tab = (GameLoop.screenWidth - 40) / 3;
			width_holder = 15;
		} else {
			width_tab = (GameLoop.screenWidth - 40) / 6;
			width_holder = 10;
		}
		int idc = labels.length;
		// Unselected tabs are drawn first and the selected one last, so its frame lies on top.
		for (int dY = 0; dY < idc; ++dY) {
			if (dY != selection[0]) {
				//background item
				drawFrame(x, topY, width_tab, 23, canvas);
				Painter.setColor(0x0082652B);
				Painter.drawString(labels[dY], width_holder + x, topY + 1, 0);
				// Tapping an unselected tab switches to it, returns focus to the tab row and
				// consumes the touch.
				if (GameLoop.touchX > 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
					x, topY, width_tab, GameDisplay.rowOffset + 5)) {
					focusArea = 0;
					selection[0] = dY;
					GameLoop.touchX = -1;
					if (mode == 5) {
						DisplayUtil.handleSoftKey(0,false);
					} else if (mode == 13) {
						DisplayUtil.handleSoftKey(1,false);
					} else if (mode == 8 || mode == 18) {
						DisplayUtil.handleSoftKey(4,false);
					}
				}
			}
			x += width_tab;
		}
		int n;
		// 当前选中的标签
		if (mode == 5 && selection[0] == 4) {
			n = originX + (selection[0] - 1) * width_tab;
			drawFrame( n, topY, width_tab, 23, canvas);
			Painter.setColor(0x00FFFF00);
			Painter.drawString(labels[selection[0] - 1], n + width_holder, topY + 1, 0);
		} else {
			n = originX + selection[0] * width_tab;
			drawFrame( n, topY, width_tab, 23, canvas);
			Painter.setColor(0x00FFFF00);
			Painter.drawString(labels[selection[0]], n + width_holder, topY + 1, 0);
		}
	}


	private void drawItemList(Canvas canvas) {
		Painter.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		if (labels2 == null) {
			return;
		}
		int t = scrollOffsets[1] + visibleCount;
		int len = labels2.length;
		if (t > len) {
			t = len;
		}

		int n = labels2.length - 1;
		// Width comes only from the first or last label, whichever has more characters, plus 6 px
		// padding; labels2 must hold at least one entry.
		if (labels2[0].length() > labels2[n].length()) {
			n = 0;
		}
		int width_holder = (int) (6 + GameLoop.paint.measureText(labels2[n]));

		if (labels2[n].length() < 4) {
			width_holder = width_holder + (GameDisplay.textScale);
		}
		int x = contentX + 3;
		if (len > visibleCount) {
			if (mode == 0) {
				// Two columns: the first takes len / 2 rounded up rows, e.g. len 7 gives 4 rows
				// and 3 rows; x centres both columns and is kept at least 3.
				t = (len & 1) + (len >> 1);// 分两列显示，每列的行数
				x = ((GameLoop.screenWidth - width_holder - width_holder) >> 1);

				if (x < 3) {
					x = 3;
				}
				GameDisplay.drawPanel( x -3, contentY, width_holder + width_holder, rowHeight * t - 1);
			} else {
				GameDisplay.drawPanel( contentX, contentY, width_holder- 1, rowHeight * visibleCount - 1);
			}
		} else {

			GameDisplay.drawPanel( contentX, contentY, width_holder- 1, rowHeight * len - 1);
		}
		int n1 = 0;
		if (mode == 0) {
			// Mode 0 draws every item and ignores the scroll offset; the row counter restarts when
			// the second column begins.
			for (int dY = 0; dY < len; ++dY) {
				if (dY == t) {
					x = x + (width_holder);
					n1 = 0;
				}
				if (selection[1] == dY) {
					drawHighlightRow(x- 2, contentY + n1, width_holder- 1);
					GameDisplay.drawText(canvas, 0x00FFD200, 0, labels2[dY], x, contentY + n1);
				} else {
					GameDisplay.drawText(canvas, 0x00FFFFFF, 0, labels2[dY], x, contentY + n1);
				}
				// A row's hit box runs from x to full screen width; tapping the already selected
				// row also sets pendingAction -6.
				if (GameLoop.touchX >= 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
					x, contentY + n1, GameLoop.screenWidth, rowHeight)) {
					if (selection[1] == dY) {
						GameLoop.pendingAction	= -6;

					}
					selection[1] = dY;
					GameLoop.touchX = -1;
				}
				n1 += rowHeight;
			}
			return;
		}

		for (int dY = scrollOffsets[1]; dY < t; dY++) {
			if (selection[1] == dY) {
				drawHighlightRow(x- 2, contentY + n1, width_holder- 1);
				GameDisplay.drawText(canvas, 0x00FFD200, 0, labels2[dY], x, contentY + n1);
			} else {
				GameDisplay.drawText(canvas, 0x00FFFFFF, 0, labels2[dY], x, contentY + n1);
			}
			if (GameLoop.touchX >= 0 && GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY,
				x, contentY + n1, GameLoop.screenWidth, rowHeight)) {
				if (selection[1] == dY) {
					GameLoop.pendingAction	= -6;
				}
				selection[1] = dY;
				GameLoop.touchX = -1;
			}
			n1 += rowHeight;
		}
	}


	/** 属性点有改动时发送 setpoint 请求
	 * */
	private void submitSetPoint() {
		// Only tab 3 submits, and only when a value differs; each field sent is the change, e.g.
		// costs[0] 12 against strength 10 sends 2.
		if (selection[0] == 3) {
			if (costs[0] != GameState.strength
				|| costs[1] != GameState.agility
				|| costs[2] != GameState.intellect) {
				GameState.beginRequest();
				GameState.sendRequest(
					"setpoint", "0", String.valueOf(costs[0] - GameState.strength),
					String.valueOf(costs[1] - GameState.agility), String
				.valueOf(costs[2] - GameState.intellect), true);
			}
		}
	}

	/**
	 * 光标移动,index处理.
	 * */
	private void moveCursor(int step) {
		if (mode == 11) {
			itemIndex = 0;
		}
		if (focusArea == 2) {
			itemIndex = 4;
		}
		int len;
		//focusArea为当前选区索引
		if (focusArea == 0) {
			len = labels.length;
		} else if (focusArea == 1) {
			// With no second-level list the menu is reloaded and the cursor treats the list as
			// empty.
			if (labels2 == null) {
				GameState.reloadMenu(true);
				len = 0;
			} else {
				len = labels2.length;
			}
		} else if (mode == 3 || mode == 14 || mode == 2 && focusArea == 2 && items != null) {
			len = itemCount;
		} else {
			// Outside modes 9 and 12 items is dropped, so the mode 2 check above fails on later
			// calls until items is set again.
			if (mode != 9 && mode != 12) {
				items = null;
			}
			if (descriptions != null) {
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
		// In these list modes a step moves a whole page once the list is longer than one page,
		// e.g. step 1 with visibleCount 8 moves 8 rows.
		if ((mode == 3 || mode == 14 || mode == 2 && items != null) && len > visibleCount) {
			step *= visibleCount;
		}
		int i = selection[focusArea] + step;
		if (i < 0) {
			selection[focusArea] = 0;
			if (mode == 14) {
				int[] arr = selection;
				int ti = focusArea;
				int[] arr2 = scrollOffsets;
				int i1 = focusArea;
				// Stepping above the top jumps to the start of the last page, e.g. len 23 and
				// visibleCount 10 give 20; visibleCount must be above zero here.
				int new_value = len / visibleCount * visibleCount;
				arr2[i1] = new_value;
				arr[ti] = new_value;
			} else {
				// Only mode 1 and areas other than the tab row wrap to the end: a single step goes
				// to the last item, a page step to the start of the last page, never below 0.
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
				if (selection[focusArea] >= visibleCount) {
					scrollOffsets[focusArea] = len - visibleCount;
				}
			}
		} else if (i >= len) {
			// The tab row outside mode 1 does not wrap past the end; other areas wrap back to the
			// first item and reset the scroll.
			if (mode != 1 && focusArea == 0) {
				if (selection[focusArea] > len) {
					selection[focusArea] = len - visibleCount;
				}
			} else {
				scrollOffsets[focusArea] = 0;
				selection[focusArea] = 0;
			}
		} else {
			selection[focusArea] = i;
			// Once the selection is past the first page, the scroll offset moves by the same step
			// as the selection.
			if (selection[focusArea] >= visibleCount) {
				scrollOffsets[focusArea] += step;
			} else {
				scrollOffsets[focusArea] = 0;
			}
		}
	}


	private void drawSkillPage(Canvas g) {
		if (scrollY > GameLoop.contentTop) {
			scrollY = GameLoop.contentTop + 11;
		}
		Painter.setColor(0);//清除背景
		// Only the area above contentTop is cleared.
		Painter.fillRect( 0, 0, GameLoop.screenWidth, GameLoop.contentTop);

		drawFrame( -10, 0, (GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5, g);
		drawFrame( 15 + (GameDisplay.textScale << 1), 0, GameLoop.screenWidth- ((15 + (GameDisplay.textScale << 1)) << 1), GameDisplay.rowOffset + 5, g);
		drawFrame( GameLoop.screenWidth- (15 + (GameDisplay.textScale << 1)), 0, (GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5, g);
		Painter.setColor(0x00FFFF00);
		Painter.drawString("4背包", 4, 2, 0);
		Painter.drawString("我的技能", GameLoop.screenWidth >> 1, 2, 17);
		Painter.drawString("6世界", GameLoop.screenWidth- (11 + (GameDisplay.textScale << 1)), 2, 0);
		// A tap on the left header sets pendingAction 52, on the right header 54.
		if (GameLoop.touchX> 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.textScale << 1) + 25,
				GameDisplay.rowOffset + 5)) {
				GameLoop.pendingAction = 52;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth- (15 + (GameDisplay.textScale << 1)), 0,
				(GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5)) {
				GameLoop.pendingAction	= 54;
				GameLoop.touchX = -1;
			}
		}

		//技能页 剩余技能点等
		drawFrame( 0, topY, GameLoop.screenWidth, 140, g);
		Painter.setColor(0x00E2B14C);
		// Classes 0 to 2 and 3 to 5 share the same three names; any other value shows no class.
		if (GameState.playerClass == 0 || GameState.playerClass == 3) {
			Painter.drawString("战士--", originX + 24, topY + 30, 0);
		} else if (GameState.playerClass == 1 || GameState.playerClass == 4) {
			Painter.drawString("侠客--", originX + 24, topY + 30, 0);
		} else if (GameState.playerClass == 2 || GameState.playerClass == 5) {
			Painter.drawString("谋士--", originX + 24, topY + 30, 0);
		} else {
			Painter.drawString("无职业-", originX + 24, topY + 30, 0);
		}
		Painter.drawString(GameState.player.text, originX + 30 + (GameDisplay.textScale + GameDisplay.textScale + GameDisplay.textScale), topY + 30, 0);
		drawTabs(g);

		int top = originX, left = topY;
		int dY;
		int t;
		int yy;
		// Each of the 28 skills is placed by its slot: tab 0 shows slots 0 to 16, tab 1 slots 17
		// to 21, tab 2 slots 22 and up, one row per tab except tab 0.
		for (int dX = 0; dX < 28; dX++) {
			dY = GameState.skillSlot(dX); // 技能格位置
			t = GameState.skillId(dX);
			if (selection[0] == 0) { //当前选择 技能type
				// Tab 0 has three rows 28 px apart: slots 0 to 6, then 7 to 11 and 12 to 16
				// starting at the third column, e.g. slot 9 sits at column 4, originX + 114.
				if (dY < 17) {
					if (dY < 7) {
						top = originX + 2 + dY * 28;
						left = topY + 58;
					} else if (dY < 12) {
						top = originX + 2 + (dY - 5) * 28;
						left = topY + 86;
					} else {
						top = originX + 2 + (dY - 5 - 5) * 28;
						left = topY + 114;
					}
					drawCloseButton( top, left, 3, 0);
					GameDisplay.drawCursorCell(top + 3, left + 3, t);
					// A second tap on the same cell sets pendingAction -6; any tap moves focus to
					// the grid, area 2.
					if (GameLoop.touchX> 0) {
						if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, top, left, 19, 19)) {
							if (selection[2] == dY) {
								GameLoop.pendingAction = -6;
							}
							focusArea = 2;
							selection[2] = dY;

							DisplayUtil.handleSoftKey(1,false);
							GameLoop.touchX = -1;
						}
					}
					// Unlearned skills show a lock in place of their level; only tab 0 makes this
					// check.
					if (!GameState.isSkillLearned(dX))//技能未加点
					{
						Painter.drawBitmapAnchored(Icons.locked, top + 1 , left + 1, 0);
						// A right arrow follows every slot except the row ends 6, 11 and 16; slots
						// 2 and 7 also get a down arrow. Each arrow narrows the clip, which is
						// reset after the loop.
						if (!(dY == 6 || dY == 11 || dY == 16))
						{
							Painter.clipRect(top + 20, left + 5, 8, 10);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, top + 17, left + 5, 1);
						}
						if (dY == 2 || dY == 7) {
							Painter.clipRect(top + 5, left + 20, 10, 7);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, top + 5, left + 17, 2);
						}

					} else {
						yy = GameState.skillLevels[dX];
						GameDisplay.drawNumberSprite(yy, top + 3, left + 2, 0);
						if (!(dY == 6 || dY == 11 || dY == 16)) {
							Painter.clipRect(top + 20, left + 5, 8, 10);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, top + 17, left + 5, 1);
						}
						if (dY == 2 || dY == 7) {
							Painter.clipRect(top + 5, left + 20, 10, 7);
							GameDisplay.drawBitmapRotated(GameState.arrowImage, top + 5, left + 17, 2);
						}
					}
					// The selection frame appears only while the grid has focus.
					if (selection[2] == dY && focusArea == 2) {
						drawCloseButton(top + 1, left + 1, 3, 1);
					}
				}
			} else if (selection[0] == 1) {
				if (dY > 16 && dY < 22) {
					top = originX + 2 + (dY - 17) * 28;
					left = topY + 58;
					drawCloseButton( top, left, 3, 0);
					GameDisplay.drawCursorCell(top + 3, left + 3, t);
					if (GameLoop.touchX> 0) {
						if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, top, left, 19, 19)) {
							if (selection[2] == dY) {
								GameLoop.pendingAction = -6;
							}
							focusArea = 2;
							selection[2] = dY;

							DisplayUtil.handleSoftKey(1,false);
							GameLoop.touchX = -1;
						}
					}
					yy = GameState.skillLevels[dX];
					GameDisplay.drawNumberSprite(yy, top + 3, left + 2, 0);
					if (selection[2] == dY && focusArea == 2) {
						drawCloseButton(top + 1, left + 1, 3, 1);
					}
				}
			} else if (selection[0] == 2 && dY > 21) {
				top = originX + 2 + (dY - 22) * 28;
				left = topY + 58;
				drawCloseButton( top, left, 3, 0);

				GameDisplay.drawCursorCell(top + 3, left + 3, t);
				if (GameLoop.touchX> 0) {
					if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, top, left, 19, 19)) {
						if (selection[2] == dY) {
							GameLoop.pendingAction = -6;
						}
						focusArea = 2;
						selection[2] = dY;

						DisplayUtil.handleSoftKey(1,false);
						GameLoop.touchX = -1;
					}
				}
				yy = GameState.skillLevels[dX];
				GameDisplay.drawNumberSprite(yy, top + 3, left + 2, 0);
				if (selection[2] == dY && focusArea == 2) {
					drawCloseButton(top + 1, left + 1, 3, 1);
				}
			}
		}
		Painter.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		Painter.setColor(0x00E7E8E3);
		Painter.drawString("剩余技能点:", originX + 6, topY + 142, 0);
		GameDisplay.drawNumberSprite(GameState.skillPoints, originX + 110, topY + 150, 0);
		{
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
		// Cycles selection[2] through descriptions, wrapping to 0, and reloads costs from the
		// parallel arrays at that index; those arrays need at least as many entries as
		// descriptions.
		if (selection[1] == 0) {
			if (selection[2] < descriptions.length - 1) {
				selection[2]++;
			} else {
				selection[2] = 0;
			}

			costs[0] = itemFlags[selection[2]];
			costs[1] = Integer.parseInt(answers[selection[2]]);
			// Each codes entry holds two integers joined by '_', e.g. "12_3" gives costs[2] 12 and
			// costs[10] 3; a non-numeric part throws NumberFormatException.
			String[] codes = GameDisplay.splitStrings(this.codes[selection[2]], '_');
			costs[2] = Integer.parseInt(codes[0]);
			costs[10] = Integer.parseInt(codes[1]);
			costs[7] = Integer.parseInt(extras[selection[2]]);
			return;
		} else if (selection[1] == 4) {
			if (mode == 17) {
				return;
			} else {
				// costs[5] alternates between costs[4] and costs[4] + 1.
				if (costs[5] == costs[4]) {
					costs[5] = costs[5] + 1;
				} else {
					costs[5] = costs[4];
				}
			}
		} else {//确定
			// Any other row sends "inlay" in mode 16 and "upgrade" otherwise, with costs[5]
			// followed by " OK".
			GameState.beginRequest();
			GameState.sendRequest(mode == 16 ? "inlay" : "upgrade", labels[0],
				descriptions[selection[2]], String.valueOf(costs[0]), costs[5]
				+ " OK", true);
		}
	}

	private void drawChatPage(Canvas g) {
		// Resets the clip and clears the whole screen before drawing.
		Painter.clipRect(0, 0, GameLoop.screenWidth, GameLoop.screenHeight);
		Painter.setColor(0);
		Painter.fillRect( 0, 0, GameLoop.screenWidth, GameLoop.screenHeight);

		drawFrame( -10, 0, (GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5, g);
		drawFrame( 15 + (GameDisplay.textScale << 1), 0, GameLoop.screenWidth- ((15 + (GameDisplay.textScale << 1)) << 1), GameDisplay.rowOffset + 5, g);
		drawFrame( GameLoop.screenWidth- (15 + (GameDisplay.textScale << 1)), 0, (GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5, g);
		Painter.setColor(0x00FFFF00);
		Painter.drawString("4聊天", 4, 2, 0);
		Painter.drawString("我的档案", GameLoop.screenWidth >> 1, 2, 17);
		Painter.drawString("6装备", GameLoop.screenWidth- (11 + (GameDisplay.textScale << 1)), 2, 0);
		if (GameLoop.touchX> 0) {
			if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, -10, 0, (GameDisplay.textScale << 1) + 25,
				GameDisplay.rowOffset + 5)) {
				GameLoop.pendingAction = 52;
				GameLoop.touchX = -1;
			} else if (GameDisplay.hitTest(GameLoop.touchX, GameLoop.touchY, GameLoop.screenWidth- (15 + (GameDisplay.textScale << 1)), 0,
				(GameDisplay.textScale << 1) + 25, GameDisplay.rowOffset + 5)) {
				GameLoop.pendingAction	= 54;
				GameLoop.touchX = -1;
			}
		}
		int _top = GameDisplay.rowOffset + 5 + 2;
		drawFrame( 0, _top, GameLoop.screenWidth, GameLoop.screenHeight- _top, g);
		// Visible rows are the space under the header divided by rowOffset; rows start at
		// scrollOffsets[2] and stop at itemCount, so items needs itemCount entries.
		int _h = (GameLoop.screenHeight - _top) / GameDisplay.rowOffset;
		Painter.setColor(0x000D1D1C);

		// 行分隔线
		for (int _y = _top + GameDisplay.rowOffset + 5; _y < GameLoop.screenHeight - GameDisplay.rowOffset; _y += GameDisplay.rowOffset) {
			Painter.strokeLine( 5, _y, GameLoop.screenWidth- 5, _y);
		}

		Painter.setColor(0x009B9D9C);
		for (int _y = scrollOffsets[2]; _y < itemCount && _y < scrollOffsets[2] + _h; _y++, _top += GameDisplay.rowOffset) {
			GameDisplay.drawTextWithIcons(g, 0x009B9D9C, items[_y], originX, _top + 5);
		}
		drawSlotBar(GameLoop.screenWidth- (GameDisplay.textScale << 1) - 20, GameLoop.screenHeight - GameDisplay.rowOffset - 20, GameDisplay.textScale << 1, 1);
		Painter.setColor(0x00FFFF00);
		Painter.drawString("刷新", GameLoop.screenWidth- (GameDisplay.textScale << 1) - 20, GameLoop.screenHeight - GameDisplay.rowOffset - 20, 0);
		Painter.strokeRect(GameLoop.screenWidth- (GameDisplay.textScale << 1) - 21, GameLoop.screenHeight - GameDisplay.rowOffset - 21, (GameDisplay.textScale << 1) + 2, GameDisplay.rowOffset + 2);
	}

}
