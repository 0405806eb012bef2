/*
 * Static helpers that scale values between the design size in ScreenSize and the physical screen,
 * resize and re-tint bitmaps, keep string settings in the "set" preferences file, and build most
 * of the game's menus. init must run before any scale method, since they all divide by the
 * physical size it stores. The menu builders fill the shared GameState.menu and set
 * GameState.screenMode, subState and menuId. handleMenuSelect then reads a confirmed row by the
 * subState the builder left, and onSelectionChange reacts to highlight moves mostly by menuId.
 * showItemMenu builds every menuId-keyed screen, and refreshItemMenu rebuilds through it while
 * keeping the tab, focus area and cell.
 */
package com.renrelix.TY_awty_4022L;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import java.util.Vector;

/**
 * Every member is static, so the stored physical size and the GameState menu fields these methods
 * write are shared by all callers; the menu methods expect GameState.menu to exist already.
 */
public class DisplayUtil {

    /**
     * This is the physical display size in pixels, set by init. Both stay 0 until then,
     * and the scale methods divide by them.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    /**
     * 缩放宽度到正式分辨率
      */
    public static int scaleWidth(int value) {
        // screenWidth stays 0 until init runs, so calling this earlier divides by zero.
        // The multiplication comes before the division to keep precision, and the result is
        // truncated. For example, with a physical width of 480, ScreenSize.screenWidth 240 and
        // value 100, the result is 50. The product must fit in an int.
        return (ScreenSize.screenWidth * value) / screenWidth;
    }
    /**
     * Unlike the one-argument form, the caller supplies the base instead of
     * ScreenSize.screenWidth: value 100 with base 240 on a 480-pixel-wide screen gives 24000 / 480
     * = 50. init must have run, and value * base must fit in an int.
     */
    public static int scaleWidth(int value, int base) {
        return (value * base) / screenWidth;
    }

    /**
     * 最近邻缩放位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        // Nearest-neighbour resampling: two index maps pick, for each destination row and column,
        // one source row and column, and every output pixel is copied from there with no blending.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The whole source is read into one row-major array, so source pixel (x, y) sits at y *
        // width + x.
        int[] pixels = new int[(width * height)];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // rowMap[dstRow] and colMap[dstCol] end up holding the source row and column to sample for
        // that destination row and column.
        int[] rowMap = new int[dstHeight];
        int[] colMap = new int[dstWidth];
        int srcRowAcc = 0;
        int rowSteps;
        // The walk takes max(height, dstHeight) + 1 steps. Each step adds at most rowSteps to
        // either accumulator, so the source row and the destination row each move by at most one
        // per step.
        if (height > dstHeight) {
            rowSteps = height;
        } else {
            rowSteps = dstHeight;
        }
        int dstRowAcc = 0;
        int dstRow = 0;
        int srcRow = 0;
        // Both accumulators advance together, and a row index moves when its accumulator passes
        // rowSteps. Upscaling height 2 to 4 (rowSteps 4) yields rowMap [0, 0, 1, 1]. Downscaling
        // height 4 to 2 yields [1, 3], because a destination row is overwritten on every step it
        // stays current and so keeps the last source row reached before dstRow moves on.
        for (int step = 0; step <= rowSteps; step++) {
            rowMap[dstRow] = srcRow;
            srcRowAcc += height;
            dstRowAcc += dstHeight;
            if (srcRowAcc > rowSteps) {
                srcRowAcc -= rowSteps;
                srcRow++;
            }
            if (dstRowAcc > rowSteps) {
                dstRowAcc -= rowSteps;
                dstRow++;
            }
        }
        int srcColAcc = 0;
        int colSteps;
        // The column walk is the same stepping as the row walk, run over width and dstWidth with
        // colSteps = max(width, dstWidth).
        if (width > dstWidth) {
            colSteps = width;
        } else {
            colSteps = dstWidth;
        }
        int dstColAcc = 0;
        int dstCol = 0;
        int srcCol = 0;
        for (int step = 0; step <= colSteps; step++) {
            colMap[dstCol] = (short) srcCol;
            srcColAcc += width;
            dstColAcc += dstWidth;
            if (srcColAcc > colSteps) {
                srcColAcc -= colSteps;
                srcCol++;
            }
            if (dstColAcc > colSteps) {
                dstColAcc -= colSteps;
                dstCol++;
            }
        }
        // The output is filled one destination row at a time; dstOffset is the index of the row's
        // first pixel.
        int[] scaled = new int[(dstWidth * dstHeight)];
        int lastRow = -1;
        int dstOffset = 0;
        int y = 0;
        int srcOffset = 0;
        while (y < dstHeight) {
            // When two destination rows in a row map to the same source row, as happens when
            // upscaling, the second is copied from the row just written instead of being sampled
            // again. lastRow starts at -1 and every mapped row is 0 or more, so the first row is
            // always sampled and the copy never reads before the array.
            if (lastRow != rowMap[y]) {
                // srcOffset is where the chosen source row begins in pixels; adding colMap[col]
                // picks the column within it.
                srcOffset = rowMap[y] * width;
                int x = 0;
                for (int col = 0; col < dstWidth; col++) {
                    scaled[dstOffset + x] = pixels[colMap[col] + srcOffset];
                    x++;
                }
            } else {
                // 与上一行相同，直接复制
                System.arraycopy(scaled, dstOffset - dstWidth, scaled, dstOffset, dstWidth);
            }
            lastRow = rowMap[y];
            y++;
            dstOffset += dstWidth;
        }
        // A new ARGB_8888 bitmap is built from the sampled array; the source bitmap is only read,
        // through getPixels.
        return Bitmap.createBitmap(scaled, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
    }
    /**
     * Reads from the preferences file named "set" in private mode (0), the same file saveSetting
     * writes. A key that was never saved gives null, as does a missing preferences object.
     */
    public static String getSetting(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("set", 0);
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, null);
        }
        return null;
    }

    /**
     * 初始化屏幕物理大小
     */
    public static void init() {
        // Fills the metrics of the default display of GameMidlet.activity, so that activity must
        // exist before this runs. The width and height stored here are the divisors of the scale
        // methods and the values the getters return.
        DisplayMetrics metrics = new DisplayMetrics();
        GameMidlet.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * 显示NPC菜单
     */
    static void showNpcMenu(byte npcIndex) {
        // The NPC dialog uses screen mode 4. subState is 4 while the menu is built and becomes 0
        // once it is filled; Session.busy is cleared so input is taken again.
        GameState.screenMode = 4;
        GameState.subState = 4;
        Session.busy = false;
        MenuRenderer.compact = true;

        // 初始化布局参数
        GameState.menu.initLayout(2, null, null);

        // A bubble with no tips shows its lines as plain option text. Otherwise its hints are
        // passed as the items and its tips as their values.
        if (GameState.bubbles[npcIndex].tips == null) {
            // 没有选项时只显示对话文本
            GameState.menu.setOptions(GameState.bubbles[npcIndex].lines);
        } else {
            GameState.menu.setItems(GameState.bubbles[npcIndex].hints, GameState.bubbles[npcIndex].tips);
        }

        // targetIndex records which bubble this menu belongs to, so later handling can find the
        // NPC again.
        GameState.targetIndex = npcIndex;
        GameState.subState = 0;
    }

    /**
     * 处理菜单操作
     */
    static void onSelectionChange(int part, boolean refresh) {
        // part is the part of the menu that changed. 0 is a tab or item in the bag and shops, 1 is
        // skills, 2 is equipment slots, 3 is list or shop rows, 4 shows a hint only, 5 selects an
        // item, and 6 and 7 are task tabs.
        if (part == 0) {
            // Menu ids 80, 82 and 83 are shop lists and 84 the warehouse (refreshItemMenu's item
            // lists), which only select the highlighted item.
            if (GameState.menuId != 80 &&
                GameState.menuId != 82 &&
                GameState.menuId != 83 &&
                GameState.menuId != 84) {
                // With the tab row focused, the selected tab picks menuId 16 + tab and opens that
                // page; tab 2, for example, gives menuId 18 and page 2. Any tab but the first
                // (menuId 16) also clears the pending texts and the grid.
                if (GameState.menu.focusArea == 0) {
                    GameState.menuId = (byte) (GameState.menu.getSelected(0) + 16);
                    GameState.openPage(GameState.menuId - 16, false);
                    GameState.menu.focusArea = 0;
                    if (GameState.menuId != 16) {
                        GameState.pendingTexts[0] = null;
                        GameState.pendingTexts[1] = null;
                        GameState.menu.setGrid((String[][]) null);
                    }
                } else if (GameState.menu.focusArea == 2 && !GameState.menu.getAnswer().equals("-1")) {
                    // 这个是物品列表
                    GameState.pendingTexts[0] = null;
                    GameState.pendingTexts[1] = null;
                    GameState.menu.setGrid((String[][]) null);

                    int l;
                    // itemFlagMaps and itemNameMaps are indexed by the selected tab and keyed by
                    // the highlighted answer. A tab with no flag map gets flags 0, and then the
                    // description shown is left unchanged.
                    if (GameState.itemFlagMaps[GameState.menu.getSelected(0)] != null) {
                        // The flag value is turned into text and parsed, so the map must hold a
                        // numeric entry for every answer that can be highlighted.
                        l = Integer.parseInt(""
                                + GameState.itemFlagMaps[GameState.menu.getSelected(0)]
                                        .get(GameState.menu.getAnswer()));
                    } else {
                        l = 0;
                    }
                    if (l != 0) {
                        // Only the low seven bits of the flags choose the layout. Values 17 to 30,
                        // 34, 59 and 82 split the stored name text at '*' into ready-made lines
                        // and turn MenuRenderer.active off; any other non-zero value wraps the
                        // text to screenWidth - 30. For example, flags 149 give 149 & 127 = 21,
                        // the split form.
                        if ((l & 127) > 16 && (l & 127) < 31 || (l & 127) == 59 || (l & 127) == 34 || (l & 127) == 82 ) {
                            GameState.menu.setOptions(GameDisplay.splitStrings((String) GameState.itemNameMaps[GameState.menu
                                    .getSelected(0)]
                                    .get(GameState.menu.getAnswer()), '*'));
                            MenuRenderer.active = false;
                        } else {
                            GameState.menu.setOptions(GameDisplay.splitToWidth((String) GameState.itemNameMaps[GameState.menu
                                    .getSelected(0)].get(GameState.menu.getAnswer()), GameLoop.screenWidth - 30));
                        }
                    }
                }
            } else {
                // 商店物品列表
                GameState.selectItem(GameState.menu.getAnswer());
                // Shop and warehouse lists only move the selected item and keep the renderer
                // active; their description comes from selectItem, not from a text split.
                MenuRenderer.active = true;
            }
        } else if (part == 1) {
            // The skill list is rebuilt from GameState, so the details follow the highlighted
            // skill.
            GameState.refreshSkills();
        } else if (part == 2) {
            // The slot number is both the key into itemNameMaps[3] and the index into the ten
            // fallback names, so an empty slot must be numbered 0 to 9. The fallback shows what
            // the slot holds, followed by "装备位".
            int slot = GameState.menu.getSelected(2);
            String name = (String) GameState.itemNameMaps[3].get(String.valueOf(slot));
            if (name != null) {
                GameState.menu.setOptions(GameDisplay.splitToWidth(name, GameLoop.screenWidth - 30));
            } else {
                String[] slotNames = {"右手(刀、剑、笔)", "左手(盾、匕首、书)", "头盔", "上身(衣服)", "下身(裤)", "鞋子", "坐骑",
                        "饰品(耳环)", "饰品(项链)", "宠物"};
                GameState.menu.setOptions(GameDisplay.splitToWidth(slotNames[slot] + "装备位", GameLoop.screenWidth - 30));
            }
        } else if (part == 3) {
            // Area 0 is the trade list's own rows, and any other area is the player's side; the
            // two sides get different action labels.
            if (GameState.menu.focusArea == 0) {
                // The action row is rebuilt only when refresh is set. These labels must stay in step
                // with the ones showItemMenu gives for the same menu ids.
                if (refresh) {
                    if (GameState.menuId == 2 ||
                        GameState.menuId == 89 ||
                        GameState.menuId == 90 ||
                        GameState.menuId == 91) {
                        GameState.menu.setLines(new String[] { "取出", "取一个", "说明" });
                    } else if (GameState.menuId == 3) {
                        GameState.menu.setLines(new String[] { "说明" });
                    } else if (GameState.menuId == 88) {
                        GameState.menu.setLines(new String[] { "回收", "说明" });
                    } else if (GameState.menuId == 93) {
                        GameState.menu.setLines(new String[] { "回收" });
                    } else {
                        GameState.menu.setLines(new String[] { "购买", "说明" });
                    }
                }

                // Whether or not the labels were rebuilt, the focused area-0 row is passed to
                // selectItem so the details follow the highlight.
                GameState.selectItem(GameState.menu.getItem(0));
            } else {
                if (refresh) {
                    // On the player's side, 88 offers consignment, 93 only a description, 1, 81
                    // and 85 selling, 92 description and downgrade, and any other id storing.
                    if (GameState.menuId == 88) {
                        GameState.menu.setLines(new String[] { "寄卖" });
                    } else if (GameState.menuId == 93) {
                        GameState.menu.setLines(new String[] { "说明" });
                    } else if (GameState.menuId == 1 ||
                               GameState.menuId == 81 ||
                               GameState.menuId == 85) {
                        GameState.menu.setLines(new String[] { "出售" });
                    } else if (GameState.menuId == 92) {
                        GameState.menu.setLines(new String[] { "说明", "装备降级" });
                    } else {
                        GameState.menu.setLines(new String[] { "存储" });
                    }
                }

                // On the player's side the highlighted answer is looked up in itemNameMaps[0] and
                // wrapped to screenWidth - 30 as the description.
                String answer = GameState.menu.getAnswer();
                GameState.menu.setOptions(GameDisplay.splitToWidth(
                        (String) GameState.itemNameMaps[0].get(answer), GameLoop.screenWidth - 30));
            }
        } else if (part == 4) {
            // This part shows a single prompt row with no value; the content opens on confirm.
            GameState.menu.setItems(new String[] { "按确定键查看" }, null);
        } else if (part == 5) {
            // The highlighted answer is passed straight to selectItem with no label or text
            // changes.
            GameState.selectItem(GameState.menu.getAnswer());
        } else if (part == 6) {
            // With refresh set, the tab picks the task list: tab 0 gives menuId 40 and any other
            // tab 50, the two ids showItemMenu builds as the task tabs, and refreshTasks reloads.
            // Without refresh, a real row (answer other than "-1") shows its lines from menuTable.
            if (refresh) {
                if (GameState.menu.getSelected(0) == 0) {
                    GameState.menuId = 40;
                } else {
                    GameState.menuId = 50;
                }

                GameState.refreshTasks();
            } else {
                if (!GameState.menu.getAnswer().equals("-1")) {
                    GameState.menu.setOptions((String[]) GameState.menuTable.get(GameState.menu.getAnswer()));
                }
            }
        } else if (part == 7) {
            // Tabs 0 to 3 map to menuId 51 to 54, which showItemMenu builds as the four record
            // tabs. Any other tab keeps the current menuId before refreshTasks runs.
            if (refresh) {
                if (GameState.menu.getSelected(0) == 0) {
                    GameState.menuId = 51;
                } else if (GameState.menu.getSelected(0) == 1) {
                    GameState.menuId = 52;
                } else if (GameState.menu.getSelected(0) == 2) {
                    GameState.menuId = 53;
                } else if (GameState.menu.getSelected(0) == 3) {
                    GameState.menuId = 54;
                }

                GameState.refreshTasks();
            } else {
                // The answer "-1" marks no row, so nothing is looked up in menuTable for it.
                if (!GameState.menu.getAnswer().equals("-1")) {
                    GameState.menu.setOptions((String[]) GameState.menuTable.get(GameState.menu.getAnswer()));
                }
            }
        }
    }

    /**
     * Each array argument that is not null goes to one setter of GameState.menu, and a null one
     * leaves that part as it was, so callers can send only what changed. When info is given it
     * needs two entries and labels needs two as well, because labels[1] names the slot in both the
     * title and the last layout value.
     */
    protected static void showItemInfo(int layoutId, String[] info, String[] labels, short[] sizes, String[] options,
                                       String[] items, String[] values, String[] hints, String[] texts) {
        if (info != null) {
            GameState.menu.initLayout(layoutId,
                    new String[] { info[0], labels[1] + "-" + info[1], labels[0], "等级:", "材料:", "现有属性：",
                            String.valueOf(labels[1]) + "槽", "升级后属性：", "消耗铜币：" },
                    new String[] { "0", "1", "2", "确认", "4", labels[1] });
        }

        if (sizes != null) {
            // Setting sizes also sets MenuRenderer.iconIds[8] to 1, alongside the new sizes.
            GameState.menu.setSizes(sizes);
            MenuRenderer.iconIds[8] = 1;
        }

        if (options != null) {
            GameState.menu.setOptions(options);
        }

        if (items != null) {
            GameState.menu.setItems(items, values);
        }

        if (hints != null) {
            GameState.menu.setHints(hints);
        }

        if (texts != null) {
            GameState.menu.setTexts(texts);
        }
    }

    /**
     * Writes to the same private "set" file that getSetting reads. commit writes synchronously,
     * and its boolean result is not checked.
     */
    public static void saveSetting(Context context, String key, String value) {
        SharedPreferences.Editor edit = context.getSharedPreferences("set", 0).edit();
        edit.putString(key, value);
        edit.commit();
    }
    public static void drawBitmapWithAlpha(Canvas canvas, Bitmap bitmap, int x, int y, int alpha) {
        // The pixels are edited in a copied array, so the bitmap itself keeps its own alpha.
        int[] pixels = new int[(bitmap.getWidth() * bitmap.getHeight())];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int index = 0; index < pixels.length; index++) {
            if (pixels[index] != 0) {
                // The low 24 colour bits (mask 16777215, 0xFFFFFF) are kept and alpha fills the
                // top byte, so alpha is expected to be 0 to 255; alpha 128 on 0xFF112233 gives
                // 0x80112233. Only pixels equal to 0 are skipped, so a pixel with zero alpha but
                // some colour becomes visible at the new alpha.
                pixels[index] = (alpha << 24) | (pixels[index]&16777215);
            }
        }
        // The edited array is drawn at x, y with a stride of the bitmap width and hasAlpha true,
        // so the new top byte is honoured.
        canvas.drawBitmap(pixels, 0, bitmap.getWidth(), x, y, bitmap.getWidth(), bitmap.getHeight(), true, null);
    }

    protected static void showEnhance(String itemName, String detail, String targetLevel, String bonus,
                                      String rate) {
        // Nothing happens without an item name. Otherwise it builds the enhancement layout 17 on
        // the bag tabs, fills five text lines in which bonus and rate are shown as percentages,
        // and focuses area 2.
        if (itemName != null) {
            GameState.menu.initLayout(17, new String[] { "背包", "任务", "行囊", "摊位" },
                    new String[] { detail, targetLevel });
            GameState
                    .menu.setTexts(new String[] { "强化-" + itemName, "强化到" + targetLevel + "级", "消耗一个强化石",
                            "基础属性增加" + bonus + "%", "成功率：" + rate + "%" });
            GameState.menu.focusArea = 2;
        }
    }

    static void showMailList(boolean refresh) {
        GameState.inDialog = false;
        GameState.dialogIndex = 0;
        // length is the capacity of the current list, and count is how many of its slots hold a
        // message.
        int length = MessageHandler.messageTexts[MessageHandler.currentList].length;
        int count = 0;

        for (int i = 0; i < length; ++i) {
            if (MessageHandler.messageTexts[MessageHandler.currentList][i] != null) {
                ++count;
            }
        }
        // menuParams 按位保存上次的选中项、消息数和首行
        int selected = GameState.menuParams & 127;
        int prevCount = GameState.menuParams >> 7 & 127;
        // For example, menuParams (2 << 17) | (5 << 7) | 3 gives selected 3, prevCount 5 and top
        // 2; bits 14 to 16 are not read.
        int top = GameState.menuParams >> 17 & 127;
        // A first open rebuilds layout 8 with four list tabs and selects the tab of
        // MessageHandler.currentList. A refresh keeps the existing layout and its tab.
        if (!refresh) {
            GameState.menu.initLayout(8, new String[] { "公共", "私人", "系统", "任务" },
                    new String[] { "对话", "档案", "结交", "组队", "赠物", "赠钱", "招募", "看展示" });
            GameState.menu.selection[0] = MessageHandler.currentList;
        }

        // The mail screen's menuId, screen mode and subState are set whether or not any message
        // exists.
        GameState.menuId = 30;
        GameState.screenMode = 11;
        GameState.subState = 15;
        if (count > 0) {
            String[] texts = new String[count];
            String[] sources = new String[count];
            String[] extras = new String[count];
            // Slots count - 1 down to 0 are read, so the highest-numbered slot comes first in the
            // menu, and each text stays paired with its source and extra at the same index.
            int source = count - 1;

            // 倒序取出消息
            for (int i = 0; i < count; ++i) {
                texts[i] = MessageHandler.messageTexts[MessageHandler.currentList][source];
                sources[i] = MessageHandler.messageSources[MessageHandler.currentList][source];
                extras[i] = MessageHandler.messageExtras[MessageHandler.currentList][source];
                --source;
            }

            GameState.menu.setItems(texts, sources);
            GameState.menu.setTexts(extras);
            // New messages go on top, so the ones added since the last view push the old selection
            // down by count - prevCount. With selected 3, prevCount 5 and count 7, the selection
            // becomes 5 and the scroll moves by 2 from top. A prevCount of 0 means nothing was
            // stored, and the layout's own selection stands.
            if (prevCount != 0) {
                GameState.menu.selection[2] = selected + count - prevCount;
                GameState.menu.updateScroll(top, count - prevCount);
                // A full list cannot grow, so count - prevCount is 0. On a refresh the selection
                // still steps one row down, unless it is already on the last row.
                if (refresh && prevCount == length && GameState.menu.selection[2] < length - 1) {
                    GameState.menu.selection[2]++;
                    GameState.menu.updateScroll(top, 1);
                }
            }
            return;
        }
        // With no messages, a single "没有消息" row with no value is shown.
        GameState.menu.setItems(new String[] { "没有消息" }, null);
    }
    static void showAlliance(String[] lines) {
        // A null argument leaves the current screen as it is; otherwise the lines are shown as
        // text under the "盟约" title in screen mode 17.
        if (lines != null) {
            GameState.screenMode = 17;
            GameState.subState = 0;
            GameState.menu.initLayout(3, new String[] { "盟约" }, null);
            GameState.menu.setOptions(lines);
        }

    }
    /**
     * This is the physical width in pixels stored by init, 0 before it has run.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }
    public static int scaleHeight(int value) {
        // This is the height counterpart of scaleWidth. It divides by zero until init
        // has run.
        return (ScreenSize.screenHeight * value) / screenHeight;
    }
    public static int scaleHeight(int value, int base) {
        // This divides by the physical height, so init must run first and value * base
        // must fit in an int.
        return (value * base) / screenHeight;
    }
    /**
     * Main menu in screen mode 3 with no target. alternate picks page two with subState 2,
     * otherwise page one with subState 1, the two subStates handleMenuSelect reads.
     */
    static void showMainMenu(boolean alternate) {
        GameState.inDialog = false;
        GameState.screenMode = 3;
        GameState.targetIndex = -1;
        if (alternate) {
            GameState.subState = 2;
            GameState.menu.initLayout(4, null, GameState.menuPageTwo);
        } else {
            GameState.subState = 1;
            GameState.menu.initLayout(4, null, GameState.menuPageOne);
        }

        // A player sprite showing sequence 18 is put back to action 0 when the menu opens.
        if (GameState.player.sprite.getSequence() == 18) {
            GameState.player.setAction(0);
        }

    }

    public static int getScreenHeight() {
        return screenHeight;
    }
    /**
     * index is the confirmed row, and GameState.subState, left by whichever builder opened the
     * menu, decides how it is read: 1 and 2 are the two main-menu pages, 16 settings, 19 guides,
     * 21 and 22 shop choices, 80 the path menu, 101 achievements, and 121 to 123 shop and recharge
     * lists. Several cases move subState to one of these, so the next confirm lands in another
     * case; any other subState ignores the confirm.
     */
    protected static void handleMenuSelect(int index) {
        switch(GameState.subState) {
            case 1:
                switch(index) {
                    case 0:
                        showPlayerInfo();
                        break;
                    case 1:
                        // Most entries set menuId first, because showItemMenu builds the screen
                        // from it.
                        GameState.menuId = 12;
                        showItemMenu();
                        break;
                    case 2:
                        GameState.menuId = 16;
                        // Below level 10 message 28 is shown, but the bag still opens.
                        if (GameState.level < 10) {
                            GameState.showMessage(GameState.messages[28]);
                        }

                        // The item list is requested when it was never loaded or when fewer names
                        // than maxItems are held. itemsLoaded is set right after the request,
                        // without waiting for the reply.
                        if (!GameState.itemsLoaded || GameState.itemNameMaps[0].size() < GameState.maxItems) {
                            GameState.menu.setSizes(null);
                            GameState.sendCommand("downitemlist", "0", "16", null, null, true);
                            GameState.itemsLoaded = true;
                        }

                        showItemMenu();
                        break;
                    case 3:
                        if (GameState.level < 10) {
                            GameState.showMessage(GameState.messages[28]);
                        }

                        GameState.menuId = 8;
                        showItemMenu();
                        break;
                    case 4:
                        GameState.menuId = 99;
                        showItemMenu();
                        break;
                    case 5:
                        GameState.menuId = 98;
                        showItemMenu();
                        break;
                    case 6:
                        GameState.menuId = 40;
                        // Clearing the lists first means showItemMenu builds the task screen with
                        // no rows left from an earlier screen.
                        GameState.listItems = null;
                        GameState.listValues = null;
                        showItemMenu();
                        break;
                    case 7:
                        GameState.clearDialog();
                        GameState.sendCommand("event", null, null, null, null, true);
                        GameState.eventFlag = false;
                        break;
                    case 8:
                        GameState.menuId = 10;
                        GameState.listItems = null;
                        GameState.listValues = null;
                        showItemMenu();
                        break;
                    case 9:
                        GameState.clearDialog();
                        GameState.sendCommand("lookmestate", "0", null, null, null, true);
                        break;
                    case 10:
                        // menuParams 0 means no stored selection or count, so showMailList keeps
                        // the layout's default position.
                        GameState.menuParams = 0;
                        showMailList(false);
                        break;
                    case 11:
                        GameState.clearDialog();
                        // A loaded game sends the role command with the player's name; otherwise
                        // the "tj" command is sent with no name.
                        if(GameLoop.loaded){
                            GameState.sendCommand("roleregedit", "0", GameState.player.text, null, null, true);
                        }else{
                            GameState.sendCommand("tj", "0", null, null, null, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(index) {
                    case 0:
                        // Below level 16 only a tip is shown. Otherwise subState 123 opens the
                        // recharge list, which has two entries when GameMidlet.version ends with
                        // "the9" and three otherwise; case 123 remaps the shorter list.
                        if (GameState.level < 16) {
                            GameState.showTip("统一ol是一个纯绿色网游，16级前严禁任何消费，商城不提供任何装备、变态道具、破坏平衡性的特殊服务等。");
                        } else {
                            GameState.subState = 123;
                            if (GameMidlet.version.endsWith("the9")) {
                                GameState.menu.initLayout(0, null, new String[]{"充值元宝", "充值查询"});
                            } else {
                                GameState.menu.initLayout(0, null, new String[]{"充值元宝", "充值金币", "充值查询"});
                            }
                        }
                        break;
                    case 1:
                        // The mall list under subState 21 has five entries: its first two open
                        // shop lists, and the other three send exchange commands.
                        if (GameState.level < 16) {
                            GameState.showTip("统一ol是一个纯绿色网游，16级前严禁任何消费，商城不提供任何装备、变态道具、破坏平衡性的特殊服务等。");
                        } else {
                            GameState.subState = 21;
                            GameState.menu.initLayout(0, null,
                                    new String[]{"元宝商城", "金币商城", "元宝兑金币", "元宝兑铜钱", "金币兑铜钱"});
                        }
                        break;
                    case 2:
                        // Confirming a row in this list sends its index as the shop selector under
                        // subState 22.
                        GameState.subState = 22;
                        GameState.menu.initLayout(0, null,
                                new String[]{"武器店", "防具店", "饰品店", "药品店", "道具店", "材料店", "其他", "元宝店"});
                        break;
                    case 3:
                        GameState.menuId = 51;
                        GameState.listItems = null;
                        GameState.listValues = null;
                        showItemMenu();
                        break;
                    case 4:
                        // Idling is allowed only when the player is unlocked, not following, and
                        // RoleSprite.walkSpeed is non-zero.
                        if (!GameState.locked && !GameState.player.following && RoleSprite.walkSpeed != 0) {
                            // Idling switches back to the field screen, mode 1 with subState 1.
                            GameState.setIdle(false);
                            GameState.screenMode = 1;
                            GameState.subState = 1;
                        }
                        break;
                    case 5:
                        GameState.sendCommand("team", "0", "dismiss", null, null, false);
                        GameState.closeMenu(true);
                        break;
                    case 6:
                        GameState.menu.initLayout(0, null,
                                new String[]{"基本操作", "装备指南", "赚钱指南", "NPC指南", "怪物指南", "系统玩法", "战斗指南", "任务指南",
                                        "游戏设置", "其它"});
                        // The guide topics list is read by case 19, which sends the row index as
                        // the topic.
                        GameState.subState = 19;
                        break;
                    case 7:
                        GameState.menuId = 97;
                        showItemMenu();
                        break;
                    case 8:
                        GameState.clearDialog();
                        GameState.subState = 30;
                        // subState 30 is set before the ranking request is sent, so the reply
                        // finds the menu state it expects.
                        GameState.sendCommand("rangelist", "0", null, null, null, true);
                        break;
                    case 9:
                        GameState.clearDialog();
                        // Local state is saved before the quit command is sent.
                        GameState.save();
                        GameState.sendCommand("quit", null, null, null, null, true);
                        break;
                    case 10:
                        GameMidlet.openDialog((byte)16, null);
                        break;
                    case 11:
                        // In a team only message 34 is shown, and while following nothing opens.
                        if (GameState.inTeam) {
                            GameState.showMessage(GameState.messages[34]);
                        } else if (!GameState.player.following) {
                            Vector<String> names = new Vector<>(7);
                            Vector<String> ids = new Vector<>(7);

                            // A bubble with a positive bubbleId and a label becomes an NPC row,
                            // and its bubble index is its id. A label starting with '@' loses its
                            // first two characters, so "@xabc" shows as NPC[abc]. npcsListed is
                            // raised for each such row.
                            for (int i = 0; i < GameState.bubbleCount; ++i) {
                                if (GameState.bubbles[i] != null && GameState.bubbles[i].bubbleId > 0 && GameState.bubbles[i].label != null) {
                                    if (GameState.bubbles[i].label.charAt(0) == '@') {
                                        names.addElement("NPC[" + GameState.bubbles[i].label.substring(2) + "]");
                                    } else {
                                        names.addElement("NPC[" + GameState.bubbles[i].label + "]");
                                    }

                                    GameState.npcsListed++;
                                    ids.addElement(String.valueOf(i));
                                }
                            }

                            // Place rows from listNames follow, with ids counted on from
                            // npcsListed, so case 80 can tell a place from an NPC by comparing the
                            // id with npcsListed.
                            for (int i = 0; i < GameState.listCount; ++i) {
                                names.addElement("去往[" + GameState.listNames[i] + "]");
                                ids.addElement(String.valueOf(GameState.npcsListed + i));
                            }

                            if (names.size() > 0) {
                                GameState.screenMode = 3;
                                GameState.subState = 3;
                                GameState.targetIndex = -1;
                                // The subState of 3 set just before is replaced by 80, the case
                                // that turns the picked row into a path.
                                GameState.subState = 80;
                                String[] nameArray = new String[names.size()];
                                String[] idArray = new String[ids.size()];
                                names.copyInto(nameArray);
                                ids.copyInto(idArray);
                                MenuRenderer.compact = false;
                                GameState.menu.initLayout(2, new String[]{"寻路菜单"}, null);
                                GameState.menu.setItems(nameArray, idArray);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                GameState.screenMode = 14;
                // The settings entry shifts to subState index + 61 in screen mode 14; index 0, for
                // example, gives 61 and the display-options list. Index 1 also moves to screen
                // mode 8 with nextPage 9.
                GameState.subState = (byte)(index + 61);
                if (index == 0) {
                    GameState.menu.initLayout(0, null, new String[] {"隐藏名字", "显示名字", "显示对白", "显示向导", "关闭向导", "屏幕设置"});
                } else if (index == 1) {
                    GameState.nextPage = 9;
                    GameState.screenMode = 8;
                } else if (index == 3) {
                    GameState.gridPage = GameState.gridPageSource;
                } else if (index == 6) {
                    // Index 6 flips the hint display on or off each time it is chosen.
                    GameState.showHints = !GameState.showHints;
                }
                break;
            case 19:
                GameState.clearDialog();
                GameState.sendCommand("guide", "0", String.valueOf(index), null, null, true);
                break;
            case 21:
                switch(index) {
                    case 0:
                        // Rows 0 and 1 open the yuanbao and gold shop lists, read as subState 121
                        // and 122.
                        GameState.subState = (byte)(index + 121);
                        GameState.menu.initLayout(0, null,
                                new String[]{"特价店", "买就送", "药品店", "道具店", "其他", "宠物店"});
                        break;
                    case 1:
                        GameState.subState = (byte)(index + 121);
                        GameState.menu.initLayout(0, null,
                                new String[]{"药品店", "道具店", "其他", "宠物店"});
                        break;
                    case 2:
                    case 3:
                    case 4:
                        GameState.clearDialog();
                        // Rows 2 to 4 are the three exchanges, sent as codes 0 to 2.
                        GameState.sendCommand("change", String.valueOf(index - 2), null, null, null, true);
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                GameState.clearDialog();
                GameState.sendCommand("agent", "0", String.valueOf(index), null, null, true);
                break;
            case 80: {
                // The answer is the id set when the path menu was built, either a bubble index or
                // npcsListed plus a place index.
                int target = Integer.parseInt(GameState.menu.getAnswer());
                if (target < GameState.npcsListed) {
                    // A bubble target walks to the bubble's left and top corner. A place target
                    // walks to its entry in listX and listY, found by taking npcsListed off the
                    // id.
                    GameState.path = PathFinder.findPath(GameState.player.x, GameState.player.y,
                            GameState.bubbles[target].left, GameState.bubbles[target].top);
                } else {
                    GameState.path = PathFinder.findPath(GameState.player.x, GameState.player.y,
                            GameState.listX[target - GameState.npcsListed], GameState.listY[target - GameState.npcsListed]);
                }

                // With a path found, the player follows it from its first point. Without one,
                // message 10 is shown and the screen is left as it was.
                if (GameState.path != null) {
                    GameState.screenMode = 1;
                    GameState.pathIndex = 0;
                    GameState.pathFollowing = true;
                    // The position is snapped down to its tile corner before moving; with
                    // tileWidth 16, x 37 becomes 32.
                    GameState.player.x = GameState.player.x / GameState.tileWidth * GameState.tileWidth;
                    GameState.player.y = GameState.player.y / GameState.tileHeight * GameState.tileHeight;
                    GameState.resetPath();
                    // 路径点低15位为x，其上15位为y
                    GameState.moveTo(GameState.path[GameState.pathIndex] & 0x7fff,
                            GameState.path[GameState.pathIndex] >> 15 & 0x7fff);
                    break;
                }
                GameState.showMessage(GameState.messages[10]);
                break;
            }
            case 101:
                switch(index) {
                    case 0:
                        GameState.clearDialog();
                        // The four achievement rows all send the same command, with the row index
                        // as the category.
                        GameState.sendCommand("achievements", "0", String.valueOf(index), null, null, true);
                        break;
                    case 1:
                        GameState.clearDialog();
                        GameState.sendCommand("achievements", "0", String.valueOf(index), null, null, true);
                        break;
                    case 2:
                        GameState.clearDialog();
                        GameState.sendCommand("achievements", "0", String.valueOf(index), null, null, true);
                        break;
                    case 3:
                        GameState.clearDialog();
                        GameState.sendCommand("achievements", "0", String.valueOf(index), null, null, true);
                        break;
                    default:
                        break;
                }
                break;
            case 121:
                GameState.clearDialog();
                // Yuanbao shop rows send category 0 with the row index as the shop.
                GameState.sendCommand("shop", "0", String.valueOf(index), null, null, true);
                break;
            case 122:
                GameState.clearDialog();
                // The gold list has only four rows, so index + 2 gives them codes 2 to 5, the
                // positions the same shop names hold in the yuanbao list.
                GameState.sendCommand("shop", "1", String.valueOf(index + 2), null, null, true);
                break;
            case 123:
                // In the two-entry list, row 0 sends code 3 and row 1 ("充值查询") sends code 2, the
                // same code the query row has in the three-entry list.
                if (GameMidlet.version.endsWith("the9")) {
                    GameState.clearDialog();
                    if (index == 0) {
                        index = 3;
                    } else if (index == 1) {
                        index = 2;
                    }
                    GameState.sendCommand("paymoney", String.valueOf(index), null, null, null, true);
                } else {
                    GameState.clearDialog();
                    GameState.sendCommand("paymoney", String.valueOf(index), null, null, null, true);
                }
                break;
            default:
                break;
        }
    }
    protected static void showPlayerInfo() {
        String career;
        // Class codes pair up as 0/3 warrior, 1/4 knight and 2/5 strategist, matching the male and
        // female codes in showItemMenu; any other code is shown as no class.
        if (GameState.roleClass != 0 && GameState.roleClass != 3) {
            if (GameState.roleClass != 1 && GameState.roleClass != 4) {
                if (GameState.roleClass != 2 && GameState.roleClass != 5) {
                    career = "无职业";
                } else {
                    career = "谋士";
                }
            } else {
                career = "侠客";
            }
        } else {
            career = "战士";
        }
        GameState.menu.initLayout(14, null, null);
        if (GameState.infoLines != null) {
            GameState.infoLines[0] = "我的名字：" +
                    GameState.player.text;
            GameState.infoLines[1] = "我的等级：" +
                    GameState.level;
            GameState.infoLines[2] = "我的职业：" + career;
            GameState.infoLines[3] = "当前经验:" + GameState.expValue;
            GameState.infoLines[4] = "升级还需:" +
                    GameState.expNeeded;
        }

        // Only the last info line is wrapped, when it is wider than screenWidth - 40. The result
        // is the first lines unchanged plus the wrapped pieces, so five lines whose last one
        // splits in two become six.
        if (GameLoop.paint.measureText(GameState.infoLines[GameState.infoLines.length - 1]) > GameLoop.screenWidth - 40) {
            String[] wrapped = GameDisplay.splitToWidth(GameState.infoLines[GameState.infoLines.length - 1], GameLoop.screenWidth - 40);
            String[] lines = new String[GameState.infoLines.length - 1 + wrapped.length];

            for (int i = 0; i < wrapped.length + GameState.infoLines.length - 1; i++) {
                if (i < GameState.infoLines.length - 1) {
                    lines[i] = GameState.infoLines[i];
                } else {
                    lines[i] = wrapped[i - GameState.infoLines.length + 1];
                }
            }

            GameState.menu.setOptions(lines);
        } else {
            GameState.menu.setOptions(GameState.infoLines);
        }

        // subState 0 has no case in handleMenuSelect, so confirming on this info page is ignored
        // there.
        GameState.subState = 0;
    }
    static void showRoleMenu(int roleIndex) {
        // An index outside roles is ignored and the current screen stays.
        if (roleIndex >= 0 && roleIndex < GameState.roles.length) {
            GameState.inDialog = true;
            GameState.targetRole = roleIndex;
            GameState.menuId = -1;
            GameState.screenMode = 5;
            GameState.subState = 2;
            // The role's name becomes the title, and currentTitle is kept for later screens.
            GameState.currentTitle = new String[]{GameState.roles[roleIndex].text};

            // A role with no HP left gets the corpse actions instead of the normal ones.
            if (GameState.roles[roleIndex].hp <= 0) {
                GameState.menu.initLayout(0, GameState.currentTitle,
                        new String[]{"援救", "掠夺", "鞭尸", "送监狱"});
            } else if (GameState.roles[roleIndex].teamSlot == 0) {
                // teamSlot 0 gets the nine actions without the team commands; any other value gets
                // the twelve that include 跟随, 禅让 and 踢出.
                GameState.menu.initLayout(4, GameState.currentTitle,
                        new String[]{"对话", "结交", "档案", "佩戴", "赠钱", "赠物", "组队", "买货", "招募"});
            } else {
                GameState.menu.initLayout(4, GameState.currentTitle,
                        new String[]{"对话", "结交", "跟随", "单飞", "禅让", "离队", "踢出", "赠钱", "赠物",
                                "佩戴", "档案", "买货"});
            }
        }
    }
    static void showDeath() {
        MenuRenderer.compact = false;
        GameState.menu.initLayout(2, new String[]{"死亡"}, null);
        MenuRenderer.inputEnabled = true;
        // The four revival choices are items with no values; MenuRenderer takes input for them
        // while mode 6 is shown.
        GameState.menu.setItems(new String[]{"正常死亡", "等待救援", "原地复活", "满血复活"}, null);
        GameState.screenMode = 6;
        // The death list has no case in handleMenuSelect: a confirm must not run the last menu's.
        GameState.subState = 0;
        // A held death revives at once and clears the hold, so it only happens once.
        if (GameState.deathHold) {
            GameState.deathHold = false;
            GameState.revive();
        }
    }
    static void showGift() {
        GameState.menu.initLayout(5, new String[]{"赠送物品"}, null);
        // Opens bag page 0 in the gift layout; nextPage 2 and screen mode 12 set the gift screen
        // apart from the plain bag.
        GameState.openPage(0, true);
        GameState.nextPage = 2;
        GameState.screenMode = 12;
    }
    static void showItemMenu() {
        // prepareMenu runs before any layout is built. inDialog is cleared for every menu except
        // the stall (5), which keeps the dialog state it was opened from.
        GameState.prepareMenu();
        if (GameState.menuId != 5) {
            GameState.inDialog = false;
        }

        switch(GameState.menuId) {
            case 1:
            case 2:
            case 3:
            case 81:
            case 85:
            case 88:
            case 89:
            case 90:
            case 91:
            case 93:
                // Trade and storage lists need the item names, so the list is requested when it
                // was never loaded or is short of maxItems.
                if (!GameState.itemsLoaded || GameState.itemNameMaps[0].size() < GameState.maxItems) {
                    GameState.menu.setSizes(null);
                    GameState.sendCommand("downitemlist", "0", "16", null, null, true);
                    GameState.itemsLoaded = true;
                }

                // These label sets must stay in step with the ones onSelectionChange rebuilds for the
                // same menu ids.
                if (GameState.menuId != 2 &&
                        GameState.menuId != 89 &&
                        GameState.menuId != 90 &&
                        GameState.menuId != 91) {
                    if (GameState.menuId == 3) {
                        GameState.menu.initLayout(7, GameState.listValues, new String[]{"说明"});
                    } else if (GameState.menuId == 88) {
                        GameState.menu.initLayout(7, GameState.listValues, new String[]{"回收", "说明"});
                    } else if (GameState.menuId == 93) {
                        GameState.menu.initLayout(7, GameState.listValues, new String[]{"回收"});
                    } else {
                        GameState.menu.initLayout(7, GameState.listValues, new String[]{"购买", "说明"});
                    }
                } else {
                    // Warehouse-type ids 2 and 89 to 91 get the take-out actions; 3 only a
                    // description, 88 and 93 recycling, and the others buying.
                    GameState.menu.initLayout(7, GameState.listValues, new String[]{"取出", "取一个", "说明"});
                }

                // The first value is selected at once so the details panel has an item; with no
                // values nothing is selected.
                if (GameState.listValues != null) {
                    GameState.selectItem(GameState.listValues[0]);
                }

                GameState.clearSelection();
                GameState.menu.setLayout(0, 0, 0);
                break;
            case 5:
                if (!GameState.itemsLoaded || GameState.itemNameMaps[0].size() < GameState.maxItems) {
                    GameState.menu.setSizes(null);
                    GameState.sendCommand("downitemlist", "0", "16", null, null, true);
                    GameState.itemsLoaded = true;
                }

                // The stall layout is titled with GameState.stallNumber and lists only values,
                // with no item labels.
                GameState.menu.initLayout(11, new String[]{GameState.stallNumber + "-摊位"},
                        new String[]{"购买", "说明"});
                GameState.menu.setItems(null, GameState.listValues);
                if (GameState.listValues != null) {
                    GameState.selectItem(GameState.listValues[0]);
                }
                break;
            case 6:
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                // Cases 6, 7, 10, 11, 13 and 14 share the same six social tabs; selection[0] picks
                // the tab for this list, here 4, friends.
                GameState.menu.selection[0] = 4;
                GameState.menu.setLines(new String[]{"对话", "组队", "删除", "档案", "赠钱", "赠物", "招募"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 7: {
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                GameState.menu.selection[0] = 1;
                GameState.menu.setLines(new String[]{"对话", "结交", "档案", "佩戴", "组队", "赠钱", "赠物", "买货", "招募"});
                String[] labels = new String[GameState.listItems.length];

                for (int i = 0; i < GameState.listItems.length; ++i) {
                    // Each entry is split at '/', and field 3 is a class code: 0 to 2 are male
                    // classes, 3 to 5 female, and 6 and 7 no class, while other codes stay as
                    // digits. The label keeps fields 0, 1 and 3, so "a/12/x/4" becomes "a/12/女侠客";
                    // an entry without a field 3 is shown unchanged.
                    String[] parts = GameDisplay.splitStrings(GameState.listItems[i], '/');
                    if (parts[3] != null) {
                        if (parts[3].equals("0")) {
                            parts[3] = "男战士";
                        } else if (parts[3].equals("1")) {
                            parts[3] = "男侠客";
                        } else if (parts[3].equals("2")) {
                            parts[3] = "男谋士";
                        } else if (parts[3].equals("3")) {
                            parts[3] = "女战士";
                        } else if (parts[3].equals("4")) {
                            parts[3] = "女侠客";
                        } else if (parts[3].equals("5")) {
                            parts[3] = "女谋士";
                        } else if (parts[3].equals("6")) {
                            parts[3] = "男无职业";
                        } else if (parts[3].equals("7")) {
                            parts[3] = "女无职业";
                        }

                        labels[i] = parts[0] + "/" + parts[1] + "/" + parts[3];
                    } else {
                        labels[i] = GameState.listItems[i];
                    }
                }

                GameState.menu.setItems(labels, GameState.listValues);
                break;
            }
            case 8: {
                GameState.subState = 14;
                GameState.menu.initLayout(13, new String[]{"主技能", "生活技能", "帮派技能"},
                        new String[]{"升级", "详情", "删除", "下级"});
                // The level labels are ordered by slotIndex, so a skill is shown at its slot
                // rather than its position in skills.
                int length = GameState.skills.length;
                String[] levels = new String[length];

                for (int i = 0; i < length; ++i) {
                    levels[GameState.slotIndex(i)] = String.valueOf(GameState.skillLevel(GameState.skills[i]));
                }

                GameState.menu.setItems(null, levels);
                GameState.menu.selection[2] = 0;
                GameState.refreshSkills();
                break;
            }
            case 10:
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                GameState.menu.selection[0] = 0;
                GameState.menu.setLines(new String[]{"对话", "结交", "跟随", "单飞", "离队", "禅让", "踢出", "赠钱", "赠物", "佩戴", "档案"});
                if (GameState.itemLabels != null) {
                    String[] labels = new String[GameState.itemLabels.length];

                    for (int i = 0; i < GameState.itemLabels.length; ++i) {
                        String[] parts = GameDisplay.splitStrings(GameState.itemLabels[i], '/');
                        if (parts[3] != null) {
                            if (parts[3].equals("0")) {
                                parts[3] = "男战士";
                            } else if (parts[3].equals("1")) {
                                parts[3] = "男侠客";
                            } else if (parts[3].equals("2")) {
                                parts[3] = "男谋士";
                            } else if (parts[3].equals("3")) {
                                parts[3] = "女战士";
                            } else if (parts[3].equals("4")) {
                                parts[3] = "女侠客";
                            } else if (parts[3].equals("5")) {
                                parts[3] = "女谋士";
                            } else if (parts[3].equals("6")) {
                                parts[3] = "男无职业";
                            } else if (parts[3].equals("7")) {
                                parts[3] = "女无职业";
                            }

                            // Field 2 equal to "1" marks the team leader and adds "/队长" to the
                            // label.
                            if (parts[2].equals("1")) {
                                labels[i] = parts[0] + "/" + parts[1] + "/" + parts[3] + "/队长";
                            } else {
                                labels[i] = parts[0] + "/" + parts[1] + "/" + parts[3];
                            }
                        } else {
                            labels[i] = GameState.itemLabels[i];
                        }
                    }

                    GameState.menu.setItems(labels, GameState.itemIds);
                } else {
                    // Without team labels only message 24 is shown, and no rows are set.
                    GameState.showMessage(GameState.messages[24]);
                }
                break;
            case 11:
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                GameState.menu.selection[0] = 5;
                GameState.menu.setLines(new String[]{"对话", "组队", "删除", "档案", "赠钱", "赠物", "招募"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 12:
                GameState.menu.initLayout(6, new String[]{"力量", "敏捷", "智慧", "潜能", "确定", "HP", "MP"}, new String[]{"更换", "卸载", "说明"});
                GameState.openPage(3, false);
                GameState.subState = 11;
                break;
            case 13:
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                GameState.menu.selection[0] = 3;
                GameState.menu.setLines(new String[]{"对话", "授职", "分钱", "分物", "恩典", "惩罚", "驱逐"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 14:
                GameState.menu.initLayout(18, new String[]{"队友", "本地", "仇家", "帮派", "好友", "徒弟"}, null);
                GameState.menu.selection[0] = 2;
                GameState.menu.setLines(new String[]{"探寻", "删除", "档案", "佩戴", "悬赏", "猎人"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                GameState.subState = 71;
                break;
            case 16:
            case 17:
            case 18:
            case 20: {
                GameState.subState = 12;
                GameState.screenMode = 11;
                // page is menuId - 16: 16 gives bag page 0, 17 page 1, 18 page 2 and 20 page 4.
                int page = GameState.menuId != 0 ? GameState.menuId - 16 : 0;

                GameState.menu.initLayout(5, new String[]{"背包", "任务", "行囊", "摊位"}, null);
                GameState.openPage(page, false);
                break;
            }
            case 29:
                MenuRenderer.compact = false;
                GameState.menu.initLayout(2, new String[]{"帮派职位"}, new String[]{"修改"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 30:
                showMailList(false);
                break;
            case 40:
            case 50:
                GameState.menu.initLayout(15, new String[]{"当前任务", "可接任务"}, null);
                GameState.refreshTasks();
                GameState.subState = 70;
                break;
            case 51:
            case 52:
            case 53:
            case 54:
                GameState.menu.initLayout(24, new String[]{"综合", "任务", "探索", "事迹"}, null);
                GameState.refreshTasks();
                GameState.subState = 71;
                break;
            case 60:
                MenuRenderer.compact = false;
                GameState.menu.initLayout(2, new String[]{GameState.currentTitle[0]},
                        new String[]{"发送消息", "交友信息", "删除好友", "删除全部", "黑名单管理"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 61:
                MenuRenderer.compact = false;
                GameState.menu.initLayout(2, new String[]{GameState.currentTitle[0]},
                        new String[]{"添加黑名单", "发送消息", "交友信息", "删除黑名单"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 62:
                MenuRenderer.compact = false;
                GameState.menu.initLayout(2, new String[]{GameState.currentTitle[0]},
                        new String[]{"交友信息", "加为好友", "发送消息"});
                GameState.menu.setItems(GameState.listItems, GameState.listValues);
                break;
            case 80:
            case 82:
            case 83:
            case 84: {
                if (!GameState.itemsLoaded || GameState.itemNameMaps[0].size() < GameState.maxItems) {
                    GameState.menu.setSizes(null);
                    GameState.sendCommand("downitemlist", "0", "16", null, null, true);
                    GameState.itemsLoaded = true;
                }

                if (GameState.menuId == 84) {
                    GameState.menu.initLayout(5, new String[]{"仓库"}, new String[]{"取出", "取一个", "说明", "上页", "下页"});
                } else if (GameState.menuId == 80) {
                    GameState.menu.initLayout(5, new String[]{"元宝商城"}, new String[]{"购买", "说明", "索要", "赠送", "上页", "下页"});
                } else if (GameState.menuId == 83) {
                    GameState.menu.initLayout(5, new String[]{"金币商城"}, new String[]{"购买", "说明", "上页", "下页"});
                } else {
                    GameState.menu.initLayout(5, new String[]{"寄卖店"}, new String[]{"购买", "说明", "上页", "下页"});
                }

                // The renderer's current icon ids are copied as shorts into the layout sizes, so
                // the shop grid keeps the icons it already had.
                int length = MenuRenderer.iconIds.length;
                short[] sizes = new short[length];

                for (int i = 0; i < length; i++) {
                    sizes[i] = (short)MenuRenderer.iconIds[i];
                }

                GameState.menu.setItems(null, GameState.listValues);
                GameState.menu.setSizes(sizes);
                // After the grid is set up, the highlighted answer is selected and the renderer is
                // made active, as onSelectionChange does for these ids.
                GameState.menu.setLayout(2, 0, 0);
                GameState.selectItem(GameState.menu.getAnswer());
                MenuRenderer.active = true;
                break;
            }
            case 92:
                if (!GameState.itemsLoaded || GameState.itemNameMaps[0].size() < GameState.maxItems) {
                    GameState.menu.setSizes(null);
                    // This list is requested with "92" instead of "16".
                    GameState.sendCommand("downitemlist", "0", "92", null, null, true);
                    GameState.itemsLoaded = true;
                }

                GameState.subState = 12;
                GameState.menu.initLayout(5, new String[]{"背包"}, null);
                GameState.openPage(0, false);
                break;
            case 97:
                GameState.menu.initLayout(25, new String[]{"快捷键设置菜单", "选中后按数字键", "按*键快捷换档"}, null);
                // Row labels and their values pair in order, so adding a row means adding a value
                // at the same place.
                GameState.menu.setItems(new String[]{"使用红药", "使用蓝药", "删除设置的快捷键", "万能任务键", "打开档案", "打开装备", "打开背包", "打开技能", "打开世界", "打开设定", "打开任务"},
                        new String[]{"36", "37", "0", "42", "48", "23", "52", "57", "35", "40", "43"});
                GameState.screenMode = 28;
                return;
            case 98:
                GameState.menu.initLayout(21, new String[]{"设置（左右键操作）"}, null);
                GameState.menu.setItems(new String[]{"地图雷达面板：", "消息滚动速度：", "音量设置：", "允许组队：", "队伍面板：", "允许接受物品：", "显示聊天泡泡：", "玩家名字：", "显NPC头顶字：", "显示系统时间：", "pk自动攻击：", "武器闪光：", "允许添加好友：", "网络速度：", "怪物名字："}, null);
                // Each row has one table of choices, in row order, so the fifteen labels and the
                // fifteen tables must stay the same length.
                GameState.menu.setTables(new String[][]{{"开", "关"}, {"低速", "中速", "高速"}, {"0", "1", "2", "3", "4", "5"}, {"开", "关"}, {"开", "关"}, {"全部接受", "仅好友", "全不接受"}, {"开", "关"}, {"全显示", "不显示称号", "只显示名字", "都不显示"}, {"关", "1", "2"}, {"关", "1", "2"}, {"开", "关"}, {"开", "关"}, {"开", "关"}, {"最快（交互及时流量大）", "较快s（推荐）", "一般（节省流量）", "慢速（电话完全能正常打入）"}, {"开", "关"}});
                GameState.screenMode = 27;
                return;
            case 99:
                GameState.menu.initLayout(20, new String[]{"世界地图-中原大陆"}, null);
                // Map names, map ids and the coordinate pairs line up index by index, so an entry
                // must be added or removed in all three arrays at once.
                GameState.menu.setItems(GameState.placeOnWorldMap(new String[]{"桃源径", "桃源村", "迷雾之林", "建康南郊", "建康城南", "建康东郊", "五斗山", "山寨", "山寨地牢", "地牢深处", "建康城", "宫殿", "宗庙", "帮派主寨", "北府军营", "军营前哨", "淝水之滨", "淝水对岸", "淝水河底", "洛阳郊外", "洛阳城", "渭水之滨", "西蜀竹林", "食人谷", "白骨洞", "白骨洞深处", "洛城废墟", "陷落关口", "太行山谷", "太行古径", "太行谷底", "参合坡", "中山城", "燕王陵", "地下陵墓", "地下陵穴", "关外", "云中城", "云中郊外", "古战场", "契丹部落", "漠北大荒", "沙漠迷宫", "柔然领地", "沙漠绿洲", "极西走廊", "匈奴王庭", "巫魂山", "魔王殿"}),
                        new String[]{"world_lu_tyj", "world_lu_tyc", "world_lu_mwzl", "world_lu_jknj",
                                "world_lu_jkcn", "world_lu_jkdj", "world_lu_wds", "world_lu_sz",
                                "world_lu_szdl", "world_lu_dlsc", "world_lu_jkc", "world_lu_gd",
                                "world_lu_zongmiao", "world_lu_partymap", "world_lu_bfjy",
                                "world_lu_jyqs", "world_lu_fszb", "world_lu_fsda", "world_lu_fshd",
                                "world_lu_lyjw", "world_lu_lyc", "world_lu_wszb", "world_lu_xszl",
                                "world_lu_srg", "world_lu_bgd", "world_lu_bgdsc", "world_lu_lcfx",
                                "world_lu_xlgk", "world_lu_thgj", "world_lu_thsg", "world_lu_thgd",
                                "world_lu_chp", "world_lu_zsc", "world_lu_ywl", "world_lu_dxlm",
                                "world_lu_dxlx", "world_lu_clc", "world_lu_yzc", "world_lu_yzjw",
                                "world_lu_gzc", "world_lu_qdbl", "world_lu_mbdh", "world_lu_smmg",
                                "world_lu_rrld", "world_lu_smlz", "world_lu_jxzl", "world_lu_xnwt",
                                "world_lu_whs", "world_lu_mwd"});
                GameState.menu.setPairs(new int[][]{{112, 228}, {132, 228}, {152, 228}, {152, 208},
                        {152, 188}, {172, 188}, {192, 188}, {192, 168}, {212, 168}, {212, 188}, {152, 168},
                        {152, 148}, {132, 148}, {172, 148}, {132, 168}, {112, 168}, {92, 168}, {72, 168},
                        {72, 188}, {72, 148}, {72, 128}, {52, 128}, {32, 128}, {12, 128}, {12, 108},
                        {12, 88}, {72, 108}, {72, 88}, {92, 88}, {92, 108}, {92, 128}, {112, 88},
                        {132, 88}, {132, 68}, {152, 68}, {152, 88}, {72, 68}, {72, 48}, {92, 48}, {112, 48},
                        {112, 28}, {72, 28}, {52, 28}, {52, 8}, {52, 48}, {32, 48}, {12, 48}, {12, 28}, {12, 8}});
                GameState.screenMode = 16;
                return;
            default:
                // An id with no case closes the menu and returns before screen mode 11 is set.
                GameState.closeMenu(true);
                return;
        }
        GameState.screenMode = 11;
        // No sub-mode apart from subState is set here: the subStates the cases set (12 bag, 70
        // tasks, 71 achievements...) stand, and a trade list's item updates take their own branch
        // in MessageHandler.applyItemUpdates.
    }
    /**
     * Shows the menu of GameState.menuId again, after the server changed its contents or picked
     * it (battle result "T"). It is built the same way as by showItemMenu; the same menu
     * rebuilt keeps its tab, area and cell, as the callers go on to read them (onSelectionChange).
     */
    static void refreshItemMenu() {
        // The tab, focus area and grid cell are read before showItemMenu resets them.
        int mode = MenuRenderer.mode, tab = GameState.menu.selection[0], area = GameState.menu.focusArea, cell = GameState.menu.selection[2];
        showItemMenu();
        // State comes back only when the same renderer mode was rebuilt and the old cell still
        // exists in area 2. A list that shrank from 6 to 4 items with cell 5 selected keeps
        // showItemMenu's defaults.
        if (MenuRenderer.mode == mode && cell < GameState.menu.getCount(2)) {
            GameState.menu.selection[0] = tab;
            // An open action list (area 1) belongs to the item just changed: back to its grid.
            GameState.menu.focusArea = area == 1 ? 2 : area;
            GameState.menu.selection[2] = cell;
        }
    }
    /**
     * Shows the option panel in the main menu's grid. optionLabels holds five fixed entries and
     * then the labels the server sent under "DA".
     */
    static void showOptionPanel() {
        GameState.inDialog = false;
        GameState.screenMode = 3;
        GameState.targetIndex = -1;
        // subState 0 has no case in handleMenuSelect, so a confirm on this panel is not handled
        // there.
        GameState.subState = 0;
        GameState.menu.initLayout(4, null, GameState.optionLabels);
    }
}
