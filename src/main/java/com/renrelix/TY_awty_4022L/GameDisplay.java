package com.renrelix.TY_awty_4022L;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.telephony.SmsManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Shared helpers: text splitting and wrapping with GameLoop.paint, drawing on DrawUtil, touch hit
 * tests, bitmaps and raw data by name, and stored records (kept through SaveStore). Drawing and
 * text measuring run on the loop thread; the stored-record helpers may also run on the session
 * thread, so they take the SaveStore lock around its shared prefix.
 */
public final class GameDisplay {
	/**
	 * Server data by name: resources the session downloaded (byte[], decoded or read by name
	 * before the app's own resources) and cached server-list replies (String).
	 */
	static Hashtable serverCache = new Hashtable();
	/**
	 * Text settings chosen by GameLoop: the typeface, the text size (12, 16 or 20), the line
	 * height and the width of one full-width glyph.
	 */
	static Typeface typeface;
	static float textSize;
	static byte lineHeight;
	static byte glyphWidth;
	/**
	 * The symbol grid sheet (9 columns of square cells) and the "miss" text drawn over sprites.
	 */
	static Bitmap menu32Image = loadDrawable("menu32");
	static Bitmap missImage = loadDrawable("miss");

	private static Random random = new Random();
	private static Bitmap iconSheet;
	/**
	 * Colours of the "@n" codes in text: @0 goes back to the colour the text started with.
	 */
	private static final int[] codeColors = {0, 0xFF3C3C, 0x33FF33, 0x3CB4FF, 0xFF9C00, 0xFFFF00,
			0xFF66FF, 0x00FFFF, 0xB0B0B0, 0xFFFFFF};

	private GameDisplay() {
	}

	// ---- splitting and wrapping ----

	/**
	 * Splits on sep and keeps every piece, empty ones included: "a||b|" gives "a", "", "b", "".
	 * null gives null.
	 */
	static String[] splitStrings(String s, char sep) {
		if (s == null) {
			return null;
		}
		int count = 1;
		for (int i = s.indexOf(sep); i != -1; i = s.indexOf(sep, i + 1)) {
			count++;
		}
		String[] parts = new String[count];
		int start = 0;
		for (int i = 0; i < count - 1; i++) {
			int end = s.indexOf(sep, start);
			parts[i] = s.substring(start, end);
			start = end + 1;
		}
		parts[count - 1] = s.substring(start);
		return parts;
	}

	/**
	 * As splitStrings, each piece read as a decimal int; an empty piece gives 0.
	 */
	static int[] splitInts(String s, char sep) {
		String[] parts = splitStrings(s, sep);
		if (parts == null) {
			return null;
		}
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			values[i] = part.length() == 0 ? 0 : Integer.parseInt(part);
		}
		return values;
	}

	/**
	 * As splitStrings, each piece read as a decimal short; an empty piece gives 0.
	 */
	static short[] splitShorts(String s, char sep) {
		String[] parts = splitStrings(s, sep);
		if (parts == null) {
			return null;
		}
		short[] values = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			values[i] = part.length() == 0 ? 0 : Short.parseShort(part);
		}
		return values;
	}

	private static boolean isCode(String s, int i) {
		return s.charAt(i) == '@' && i + 1 < s.length() && s.charAt(i + 1) >= '0'
				&& s.charAt(i + 1) <= '9';
	}

	/**
	 * Width in pixels of the text as drawn, "@n" codes left out.
	 */
	private static float textWidth(String s) {
		float width = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (isCode(s, i)) {
				width += GameLoop.paint.measureText(s, start, i);
				start = i + 2;
				i++;
			}
		}
		return width + GameLoop.paint.measureText(s, start, s.length());
	}

	/**
	 * Wraps text into lines no wider than width pixels (at least one character a line), breaking
	 * also at '\n'. "@n" codes stay in the text and take no room; a line that starts inside a
	 * colour code begins with that code again. null gives null.
	 */
	static String[] splitToWidth(String text, int width) {
		if (text == null) {
			return null;
		}
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		float lineWidth = 0;
		char code = '0';
		for (int i = 0, n = text.length(); i < n; i++) {
			char c = text.charAt(i);
			if (isCode(text, i)) {
				code = text.charAt(++i);
				line.append(c).append(code);
				continue;
			}
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				if (code != '0') {
					line.append('@').append(code);
				}
				continue;
			}
			float w = GameLoop.paint.measureText(text, i, i + 1);
			if (lineWidth > 0 && lineWidth + w > width) {
				lines.addElement(line.toString());
				line.setLength(0);
				lineWidth = 0;
				if (code != '0') {
					line.append('@').append(code);
				}
			}
			line.append(c);
			lineWidth += w;
		}
		if (lineWidth > 0 || lines.isEmpty()) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * splitToWidth over each line, the results one after the other. A null line counts as empty.
	 */
	static String[] wrapLines(String[] lines, int width) {
		if (lines == null) {
			return null;
		}
		Vector all = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String[] wrapped = splitToWidth(lines[i] == null ? "" : lines[i], width);
			for (int j = 0; j < wrapped.length; j++) {
				all.addElement(wrapped[j]);
			}
		}
		String[] result = new String[all.size()];
		all.copyInto(result);
		return result;
	}

	/**
	 * Length of the longest line in glyph widths (rounded up), at most width pixels'
	 * worth.
	 */
	static int maxLineLength(String[] lines, int width) {
		int unit = glyphWidth > 0 ? glyphWidth : 1;
		int longest = 0;
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null) {
					int length = (int) Math.ceil(textWidth(lines[i]) / unit);
					if (length > longest) {
						longest = length;
					}
				}
			}
		}
		return longest < width / unit ? longest : width / unit;
	}

	// ---- text ----

	/**
	 * Draws text whose "@n" codes change the colour (@0 back to color), with DrawUtil's anchor
	 * bits: 1 centres and 8 right-aligns on x; 0 puts the top at y.
	 */
	private static void drawCoded(String text, int color, int x, int y, int anchor) {
		if ((anchor & 1) == 1) {
			x -= (int) textWidth(text) / 2;
		} else if ((anchor & 8) == 8) {
			x -= (int) textWidth(text);
		}
		// The horizontal bits are spent; keep the vertical ones (plain 0 is top, like drawString).
		int vertical = anchor & ~9;
		if (vertical == 0 && anchor != 0) {
			vertical = 4;
		}
		DrawUtil.setColor(color);
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (isCode(text, i)) {
				if (i > start) {
					String part = text.substring(start, i);
					DrawUtil.drawString(part, x, y, vertical);
					x += (int) GameLoop.paint.measureText(part);
				}
				int code = text.charAt(i + 1) - '0';
				DrawUtil.setColor(code == 0 ? color : codeColors[code]);
				start = i + 2;
				i++;
			}
		}
		if (start < text.length()) {
			DrawUtil.drawString(text.substring(start), x, y, vertical);
		}
		DrawUtil.setColor(color);
	}

	private static String plainText(String text) {
		if (text.indexOf('@') == -1) {
			return text;
		}
		StringBuffer plain = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (isCode(text, i)) {
				i++;
			} else {
				plain.append(text.charAt(i));
			}
		}
		return plain.toString();
	}

	/**
	 * Text with "@n" colour codes at (x, y), top left.
	 */
	static void drawColoredText(Canvas canvas, int color, String text, int x, int y) {
		if (text != null) {
			drawCoded(text, color, x, y, 0);
		}
	}

	/**
	 * Text with a one-pixel black outline, such as names over sprites; style is the anchor.
	 */
	static void drawText(Canvas canvas, int color, int style, String text, int x, int y) {
		if (text != null) {
			String plain = plainText(text);
			DrawUtil.setColor(0);
			drawCoded(plain, 0, x - 1, y, style);
			drawCoded(plain, 0, x + 1, y, style);
			drawCoded(plain, 0, x, y - 1, style);
			drawCoded(plain, 0, x, y + 1, style);
			drawCoded(text, color, x, y, style);
		}
	}

	// ---- numbers ----

	/**
	 * Digits in a small fixed size with a black outline. anchor: 1 centres and 8 right-aligns on
	 * x, 2 centres and 32 bottom-aligns on y; otherwise (x, y) is the top left. The paint's size
	 * and colour are restored afterwards.
	 */
	private static void drawDigits(String digits, int x, int y, int anchor, float size,
			int color) {
		Paint paint = GameLoop.paint;
		float oldSize = paint.getTextSize();
		int oldColor = paint.getColor();
		paint.setTextSize(size);
		int width = (int) paint.measureText(digits);
		int height = (int) (paint.descent() - paint.ascent());
		if ((anchor & 1) == 1) {
			x -= width / 2;
		} else if ((anchor & 8) == 8) {
			x -= width;
		}
		if ((anchor & 2) == 2) {
			y -= height / 2;
		} else if ((anchor & 32) == 32) {
			y -= height;
		}
		DrawUtil.setColor(0);
		DrawUtil.drawString(digits, x - 1, y, 0);
		DrawUtil.drawString(digits, x + 1, y, 0);
		DrawUtil.drawString(digits, x, y - 1, 0);
		DrawUtil.drawString(digits, x, y + 1, 0);
		DrawUtil.setColor(color);
		DrawUtil.drawString(digits, x, y, 0);
		paint.setTextSize(oldSize);
		paint.setColor(oldColor);
	}

	/**
	 * A number in the small white number sprites; style is the anchor (see drawDigits).
	 */
	static void drawNumberSprite(int value, int x, int y, int style) {
		drawDigits(String.valueOf(value), x, y, style, 10f, 0xFFFFFF);
	}

	/**
	 * Same as drawNumberSprite.
	 */
	static void drawNumber(int value, int x, int y, int style) {
		drawNumberSprite(value, x, y, style);
	}

	/**
	 * A damage number in red over a sprite: style 4 is the large set (16 px rows), any other the
	 * small one (9 px rows). Like the "miss" image it rises 3 px for each tick the timer counts
	 * down. A negative value is not drawn.
	 */
	static void drawNumber(Canvas canvas, short value, int x, int y, int style, int timer) {
		if (value >= 0) {
			drawDigits(String.valueOf(value), x, y + timer * 3, 0, style == 4 ? 16f : 10f,
					0xFF3C3C);
		}
	}

	// ---- shapes and frames ----

	/**
	 * A window: black inside, a gold line round it with a dark one inside that.
	 */
	static void drawFrame(int x, int y, int width, int height) {
		DrawUtil.setColor(0);
		DrawUtil.fillRect(x + 1, y + 1, width - 2, height - 2);
		DrawUtil.setColor(0xC99864);
		DrawUtil.strokeRect(x, y, width - 1, height - 1);
		DrawUtil.setColor(0x5A4A32);
		DrawUtil.strokeRect(x + 1, y + 1, width - 3, height - 3);
	}

	/**
	 * A dark grey panel with a grey edge, for lists of light text.
	 */
	static void drawPanel(int x, int y, int width, int height) {
		DrawUtil.setColor(0x1B1B1B);
		DrawUtil.fillRect(x, y, width, height);
		DrawUtil.setColor(0x706969);
		DrawUtil.strokeRect(x, y, width - 1, height - 1);
	}

	/**
	 * A near-black box with a grey edge (the minimap background).
	 */
	static void fillPanel(int x, int y, int width, int height) {
		DrawUtil.setColor(0x101010);
		DrawUtil.fillRect(x, y, width, height);
		DrawUtil.setColor(0x706969);
		DrawUtil.strokeRect(x, y, width - 1, height - 1);
	}

	/**
	 * A white speech bubble with a black rounded edge, for dark text.
	 */
	static void drawBubble(int x, int y, int width, int height) {
		DrawUtil.setColor(0);
		DrawUtil.fillRoundRect(x, y, width, height, 10, 10);
		DrawUtil.setColor(0xFFFFFF);
		DrawUtil.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
	}

	/**
	 * A white box with a dark edge, for dark text.
	 */
	static void drawButtonFrame(int x, int y, int width, int height) {
		DrawUtil.setColor(0xFFFFFF);
		DrawUtil.fillRect(x, y, width, height);
		DrawUtil.setColor(0x444340);
		DrawUtil.strokeRect(x, y, width - 1, height - 1);
	}

	/**
	 * Paints the whole area black.
	 */
	static void clearRect(int x, int y, int width, int height) {
		DrawUtil.setColor(0);
		DrawUtil.fillRect(x, y, width, height);
	}

	/**
	 * A 91x40 box, as the option box beside it, holding steps segments of which the first step
	 * are lit.
	 */
	static void drawProgressBar(int x, int y, int step, int steps) {
		DrawUtil.setColor(0x6F6F6F);
		DrawUtil.fillRect(x + 1, y + 1, 90, 38);
		DrawUtil.setColor(0x444340);
		DrawUtil.strokeRect(x, y, 91, 39);
		if (steps > 0) {
			int segment = 80 / steps;
			for (int i = 0; i < steps; i++) {
				DrawUtil.setColor(i < step ? 0x42E942 : 0x30302E);
				DrawUtil.fillRect(x + 6 + i * segment, y + 15, segment - 2, 10);
			}
		}
	}

	/**
	 * Arrow kind in a 12x12 box at (x, y), in the current colour: 0 left, 1 right, 2 down, 3 up.
	 * Kind 4 is a small square socket (a 6x6 marker fits at +4,+4); any other kind a flat base
	 * 46 px wide under a standing figure.
	 */
	static void drawArrow(int kind, int x, int y) {
		switch (kind) {
		case 0:
			DrawUtil.fillTriangle(x, y + 6, x + 10, y + 1, x + 10, y + 11);
			break;
		case 1:
			DrawUtil.fillTriangle(x + 12, y + 6, x + 2, y + 1, x + 2, y + 11);
			break;
		case 2:
			DrawUtil.fillTriangle(x + 1, y + 2, x + 11, y + 2, x + 6, y + 12);
			break;
		case 3:
			DrawUtil.fillTriangle(x + 6, y, x + 1, y + 10, x + 11, y + 10);
			break;
		case 4:
			DrawUtil.setColor(0x444340);
			DrawUtil.strokeRect(x + 2, y + 2, 9, 9);
			DrawUtil.setColor(0);
			DrawUtil.fillRect(x + 3, y + 3, 8, 8);
			break;
		default:
			DrawUtil.fillArc(x, y + 8, 46, 10, 0, 360);
			break;
		}
	}

	/**
	 * Draws (srcX, srcY, width, height) of sheet at (x, y), clipped to that cell within the
	 * current clip, which is kept.
	 */
	private static void drawCell(Bitmap sheet, int srcX, int srcY, int width, int height,
			int x, int y) {
		Canvas canvas = DrawUtil.canvas;
		if (canvas != null && sheet != null) {
			canvas.save();
			canvas.clipRect(x, y, x + width, y + height);
			canvas.drawBitmap(sheet, x - srcX, y - srcY, GameLoop.paint);
			canvas.restore();
		}
	}

	/**
	 * Icon n (status, skill or item icon) at (x, y): cell n of the "icon" sheet, 16x16 cells
	 * numbered left to right, row by row. 0 means no icon.
	 */
	static void drawIcon(int x, int y, int n) {
		if (iconSheet == null) {
			iconSheet = loadDrawable("icon");
		}
		if (iconSheet != null && n > 0) {
			int columns = iconSheet.getWidth() >> 4;
			if (columns > 0) {
				drawCell(iconSheet, (n % columns) << 4, (n / columns) << 4, 16, 16, x, y);
			}
		}
	}

	/**
	 * bitmap at (x, y) turned by DrawUtil.drawTransformedBitmap's type: 1-3 rotate by 90, 180 or
	 * 270, 4 mirrors, 5-7 mirror and rotate.
	 */
	static void drawBitmapRotated(Bitmap bitmap, int x, int y, int type) {
		if (bitmap != null) {
			DrawUtil.drawTransformedBitmap(bitmap, x, y, type, x, y);
		}
	}

	// ---- touch ----

	private static boolean inside(int px, int py, int x, int y, int width, int height) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	/**
	 * Whether the touch (GameLoop.touchX/touchY, screen pixels; negative means none) falls in
	 * the box, given in the coordinates of fullScaleMatrix, or of squareMatrix when square.
	 */
	static boolean hitTestScaled(int touchX, int touchY, int x, int y, int width, int height,
			boolean square) {
		if (touchX < 0 || touchY < 0) {
			return false;
		}
		int px = DisplayUtil.scaleWidth(touchX);
		int py = square ? DisplayUtil.scaleWidth(touchY) : DisplayUtil.scaleHeight(touchY);
		return inside(px, py, x, y, width, height);
	}

	static boolean hitTest(int touchX, int touchY, int x, int y, int width, int height,
			boolean square) {
		return hitTestScaled(touchX, touchY, x, y, width, height, square);
	}

	/**
	 * For boxes drawn with fullScaleMatrix, which is most of the screen.
	 */
	static boolean hitTest(int touchX, int touchY, int x, int y, int width, int height) {
		return hitTestScaled(touchX, touchY, x, y, width, height, false);
	}

	/**
	 * For boxes in the map layer, drawn with smallScreenMatrix (the panel size), such as a
	 * sprite's tap area.
	 */
	static boolean hitTestPanel(int touchX, int touchY, int x, int y, int width,
			int height) {
		if (touchX < 0 || touchY < 0) {
			return false;
		}
		return inside(DisplayUtil.scaleWidth(touchX, ScreenSize.panelWidth),
				DisplayUtil.scaleHeight(touchY, ScreenSize.panelHeight), x, y, width, height);
	}

	// ---- bitmaps and raw data by name ----

	/**
	 * Downloaded data for name: from serverCache, else from stored data; null if neither has it.
	 */
	private static byte[] serverData(String name) {
		Object cached = serverCache.get(name);
		if (cached instanceof byte[]) {
			return (byte[]) cached;
		}
		synchronized (SaveStore.class) {
			SaveStore.withPrefix(name);
			if (SaveStore.hasSlotOne()) {
				return SaveStore.loadSlotOne(0);
			}
		}
		return null;
	}

	/**
	 * A bitmap by name: downloaded data first, then res/drawable-nodpi/<name>.png (a numeric name
	 * gets the prefix "pic": "499" is pic499). colorMode picks the colour depth: 0 full
	 * (ARGB_8888), 1 RGB_565, 2 ARGB_4444; an image with transparency keeps full depth where the
	 * platform decodes it so. null if not found or not decodable.
	 */
	static Bitmap loadBitmap(String name, int colorMode) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = colorMode == 1 ? Bitmap.Config.RGB_565
					: colorMode == 2 ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888;
			byte[] data = serverData(name);
			if (data != null) {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
			Resources res = GameMidlet.activity.getResources();
			char first = name.charAt(0);
			int id = res.getIdentifier(first >= '0' && first <= '9' ? "pic" + name : name,
					"drawable", GameMidlet.activity.getPackageName());
			if (id == 0) {
				DialogController.logError("no image: " + name, null);
				return null;
			}
			return BitmapFactory.decodeResource(res, id, options);
		} catch (Throwable e) {
			DialogController.logError("image err: " + name, null);
			return null;
		}
	}

	static Bitmap loadBitmap(String name) {
		return loadBitmap(name, 0);
	}

	static Bitmap loadDrawable(String name) {
		return loadBitmap(name, 0);
	}

	/**
	 * Drops the downloaded copies of the listed bitmap ids from serverCache, to free memory;
	 * stored copies stay.
	 */
	static void evictCacheKeys(short[] ids) {
		if (ids != null) {
			for (int i = ids.length - 1; i >= 0; i--) {
				serverCache.remove(String.valueOf(ids[i] < 0 ? -ids[i] : ids[i]));
			}
		}
	}

	/**
	 * The data called name + suffix: downloaded data first, then the app resource of that name
	 * and type ("raw": res/raw/<name>.<ext>). The colour mode is the sprite's, for the bitmaps it
	 * lists; the data itself is found the same way for every mode. null if not found.
	 */
	static DataInputStream openRawStream(String name, String type, String suffix,
			int colorMode) {
		String key = name + suffix;
		try {
			byte[] data = serverData(key);
			if (data != null) {
				return new DataInputStream(new ByteArrayInputStream(data));
			}
			Resources res = GameMidlet.activity.getResources();
			int id = res.getIdentifier(key, type, GameMidlet.activity.getPackageName());
			if (id != 0) {
				return new DataInputStream(res.openRawResource(id));
			}
			DialogController.logError("no data: " + key, null);
		} catch (Exception e) {
			DialogController.logError("data err: " + key, e);
		}
		return null;
	}

	/**
	 * A raw text resource by name (found as openRawStream does). modifiedUtf: the data is one
	 * DataOutputStream.writeUTF string; otherwise the whole data is UTF-8 text. null if not
	 * found.
	 */
	static String readResourceText(String name, boolean modifiedUtf) {
		DataInputStream dis = openRawStream(name, "raw", "", 0);
		if (dis == null) {
			return null;
		}
		try {
			if (modifiedUtf) {
				return dis.readUTF();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = dis.read(buffer); n != -1; n = dis.read(buffer)) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			DialogController.logError("text err: " + name, e);
			return null;
		} finally {
			try {
				dis.close();
			} catch (Exception ignored) {
			}
		}
	}

	// ---- stored records (SaveStore: one file "<name>_1" each) ----

	static void saveBytes(String name, byte[] data) {
		synchronized (SaveStore.class) {
			SaveStore.withPrefix(name);
			SaveStore.saveToSlotOne(0, data, 0, data.length);
		}
	}

	static boolean hasStoredData(String name) {
		try {
			synchronized (SaveStore.class) {
				SaveStore.withPrefix(name);
				return SaveStore.hasSlotOne();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The record as a stream, or null when there is none; a missing record that is required is
	 * also logged.
	 */
	static DataInputStream openStoredStream(String name, boolean required) {
		byte[] data = null;
		synchronized (SaveStore.class) {
			SaveStore.withPrefix(name);
			if (SaveStore.hasSlotOne()) {
				data = SaveStore.loadSlotOne(0);
			}
		}
		if (data == null) {
			if (required) {
				DialogController.logError("no record: " + name, null);
			}
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	static void removeStoredData(String name) {
		synchronized (SaveStore.class) {
			SaveStore.withPrefix(name);
			SaveStore.deleteSlotOne();
		}
	}

	/**
	 * Names of all stored records, each file "<name>_1" giving name.
	 */
	private static Vector storedKeys() {
		Vector keys = new Vector();
		String[] files = SaveStore.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith("_1")) {
				keys.addElement(files[i].substring(0, files[i].length() - 2));
			}
		}
		return keys;
	}

	/**
	 * Deletes the stored records; keepLogin keeps the client's own "L_" records (account,
	 * settings, profiles), so that only server data goes.
	 */
	static void clearStoredData(boolean keepLogin) {
		synchronized (SaveStore.class) {
			Vector keys = storedKeys();
			for (int i = keys.size() - 1; i >= 0; i--) {
				String key = (String) keys.elementAt(i);
				if (!keepLogin || !key.startsWith("L_")) {
					SaveStore.withPrefix(key);
					SaveStore.deleteSlotOne();
				}
			}
		}
	}

	/**
	 * Names of the stored server data (every record but the client's own "L_" ones) joined by
	 * '|', sent with the login so the server knows what the client already holds.
	 */
	static String listStoredKeys() {
		StringBuffer list = new StringBuffer();
		try {
			Vector keys = storedKeys();
			for (int i = 0; i < keys.size(); i++) {
				String key = (String) keys.elementAt(i);
				if (!key.startsWith("L_")) {
					if (list.length() > 0) {
						list.append('|');
					}
					list.append(key);
				}
			}
		} catch (Exception e) {
			DialogController.logError("list err", e);
		}
		return list.toString();
	}

	// ---- other ----

	/**
	 * A random number in [0, n); 0 when n is not positive.
	 */
	static byte randomBelow(int n) {
		return (byte) (n > 0 ? random.nextInt(n) : 0);
	}

	/**
	 * Sends content to number as a text message, count times (at least once); long text goes in
	 * parts. Needs the SEND_SMS permission. true when every send was handed to the system.
	 */
	static boolean sendSms(String content, String number, int count) {
		try {
			SmsManager sms = SmsManager.getDefault();
			ArrayList parts = sms.divideMessage(content);
			for (int i = count < 1 ? 1 : count; i > 0; i--) {
				sms.sendMultipartTextMessage(number, null, parts, null, null);
			}
			return true;
		} catch (Exception e) {
			DialogController.logError("sms err", e);
			return false;
		}
	}
}
