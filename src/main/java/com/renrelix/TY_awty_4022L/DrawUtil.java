/*
 * Static drawing helpers that all draw onto one shared Canvas (canvas) with the shared
 * GameLoop.paint. Each call sets the paint style it needs, and the text and bitmap calls turn
 * anchor bit flags into pixel offsets before drawing. When canvas is null, the draw calls do
 * nothing and the clip getters return 0. The matrix setters are the exception: they use canvas
 * directly, so it must be set before they are called. drawTransformedBitmap builds one rotation or
 * mirror matrix per bitmap and transform code, keeps it in one of seven tables, and shifts it to
 * the draw position only for the length of the draw. Color, style, stroke width and text size stay
 * on the paint between calls.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.Hashtable;

public final class DrawUtil {
	/**
	 * Reused by fillArc and fillRoundRect so they do not allocate a RectF on each call.
	 */
	private static RectF rect = new RectF();
	/**
	 * The identity matrix used for transform code 0 and for unknown codes. drawTransformedBitmap
	 * shifts it and then shifts it back, so it stays at the origin between calls.
	 */
	private static Matrix defaultMatrix = new Matrix();
	/**
	 * Works as a matrix builder: rotate() accumulates onto its matrix, and drawTransformedBitmap
	 * resets that matrix to identity after building each transform.
	 */
	private static Canvas rotateCanvas = new Canvas();
	/**
	 * Each table maps "bitmapHash-transformCode" to a finished matrix, so each transform is built
	 * once per bitmap hash.
	 */
	private static Hashtable flipYCache = new Hashtable();
	private static Hashtable rot180Cache = new Hashtable();
	private static Hashtable rot90Cache = new Hashtable();
	private static Hashtable rot270Cache = new Hashtable();
	private static Hashtable flipRot90Cache = new Hashtable();
	private static Hashtable flipRot180Cache = new Hashtable();
	private static Hashtable flipRot270Cache = new Hashtable();

	public static Canvas canvas;

	private static Rect bounds = new Rect();

	private static Bitmap scratchBitmap;

	/**
	 * Returns 0 when there is no canvas, and likewise for the other clip getters.
	 */
	public static int getClipLeft() {
		return canvas != null && canvas.getClipBounds() != null ? canvas
				.getClipBounds().left : 0;
	}

	/**
	 * Bit 1 shifts the text left by half its measured width, and bit 8 shifts it by the full
	 * width. Bit 1 is tested first, so anchor 9 acts like 1. Example: for text 40 px wide, anchor
	 * 1 gives -20, anchor 8 gives -40, and any other value gives 0.
	 */
	private static int measureOffsetX(String s, int anchor) {
		int n = 0;

		if ((anchor & 1) == 1) {
			n = -(int) (GameLoop.paint.measureText(s) / 2);
		} else if ((anchor & 8) == 8) {
			n = -(int) GameLoop.paint.measureText(s);
		}
		return n;
	}

	public static void drawChar(char chr, int x, int y, int anchor) {
		if (canvas != null) {
			String text = String.valueOf(chr);
			GameLoop.paint.setStyle(Paint.Style.FILL);
			GameLoop.paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(text, 0, 1,
					measureOffsetX(text, anchor) + x,
					textBaselineOffset(anchor) + y, GameLoop.paint);

		}
	}

	/**
	 * Forces full alpha, so 0x123456 becomes 0xff123456 and callers cannot draw translucent colors
	 * through this method.
	 */
	public static void setColor(int rgb) {
		GameLoop.paint.setColor(0xff000000 | rgb);
	}

	public static void setColorWhite(int red, int green, int blue) {
		GameLoop.paint.setColor(0xffffffff);
	}

	/**
	 * Region.Op.REPLACE replaces the current clip instead of intersecting with it, so this call
	 * can widen the clip again.
	 */
	public static void clipRect(int x, int y, int width, int height) {
		if (canvas != null) {
			canvas.clipRect(x, y, x + width, y + height, Region.Op.REPLACE);
		}
	}

	public static void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.FILL);
			rect.set(x, y, x + width, y + height);
			// The angles run counter-clockwise from 3 o'clock (0, 360 is the whole ellipse) and
			// the arc is filled as a pie; Android's run clockwise, hence the signs.
			canvas.drawArc(rect, -startAngle, -arcAngle, true, GameLoop.paint);
		}
	}

	public static void applySquareMatrix() {
		canvas.setMatrix(GameLoop.squareMatrix);
	}

	public static void applyFullScaleMatrix() {
		canvas.setMatrix(GameLoop.fullScaleMatrix);
	}

	public static void applySmallScreenMatrix() {
		canvas.setMatrix(GameLoop.smallScreenMatrix);
	}

	/**
	 * Shifts the top-left corner by the anchor. Example: a 30x20 bitmap with anchor 1|32 at
	 * (100,100) is drawn at (85,80). Bits 1 and 2 win over 8 and 32.
	 */
	public static void drawBitmapAnchored(Bitmap b, int x, int y, int anchor) {
		if (canvas != null) {
			x += ((anchor & 1) == 1 ? -(b.getWidth() / 2)
					: (anchor & 8) == 8 ? -b.getWidth() : 0);
			y += ((anchor & 2) == 2 ? -(b.getHeight() / 2)
					: (anchor & 32) == 32 ? -b.getHeight() : 0);
			canvas.drawBitmap(b, x, y, GameLoop.paint);
		}
	}

	/**
	 * A null source rectangle makes the whole bitmap scale to fit x..x+width by y..y+height. The
	 * static Rect is reused for this.
	 */
	public static void drawBitmapInRect(Bitmap b, int x, int y, int width,
			int height) {
		if (canvas != null) {
			bounds.left = x;
			bounds.top = y;
			bounds.right = x + width;
			bounds.bottom = y + height;

			canvas.drawBitmap(b, null, bounds, GameLoop.paint);
		}
	}

	/**
	 * transformType 0 uses the identity matrix. Codes 1 to 7 select a rotation or a mirrored
	 * rotation. Any other code leaves activeMatrix null, which falls back to the identity.
	 */
	public static void drawTransformedBitmap(Bitmap bitmap, int x, int y,
			int transformType, int originX, int originY) {
		if (canvas != null) {
			Matrix activeMatrix = defaultMatrix;

			if (transformType != 0) {

				// The key depends on hashCode, not on the bitmap's contents. Two bitmaps with
				// equal hashes share a cached matrix.
				String key = bitmap.hashCode() + "-" + transformType;

				activeMatrix = null;
				switch (transformType) {
				case 1:
					if (rot90Cache.containsKey(key)) {
						activeMatrix = (Matrix) rot90Cache.get(key);
					} else {
						// rotate(90) maps (x,y) to (-y,x), so a bitmap of height h spans x -h..0.
						// The translate by h moves it back to 0..h.
						rotateCanvas.rotate(90);
						activeMatrix = rotateCanvas.getMatrix();
						activeMatrix.postTranslate(bitmap.getHeight(), 0.0f);
						rot90Cache.put(key, activeMatrix);
					}
					break;
				case 2:
					if (rot180Cache.containsKey(key)) {
						activeMatrix = (Matrix) rot180Cache.get(key);
					} else {
						// rotate(180) maps (x,y) to (-x,-y), so the translate by (width, height)
						// puts the image back in the positive quadrant.
						rotateCanvas.rotate(180);
						activeMatrix = rotateCanvas.getMatrix();
						activeMatrix.postTranslate(bitmap.getWidth(),
								bitmap.getHeight());
						rot180Cache.put(key, activeMatrix);
					}
					break;
				case 3:
					if (rot270Cache.containsKey(key)) {
						activeMatrix = (Matrix) rot270Cache.get(key);
					} else {
						// rotate(270) maps (x,y) to (y,-x), which puts the image at y -width..0.
						// The translate by width brings it back to 0..width.
						rotateCanvas.rotate(270);
						activeMatrix = rotateCanvas.getMatrix();
						activeMatrix.postTranslate(0.0f, bitmap.getWidth());
						rot270Cache.put(key, activeMatrix);
					}
					break;
				case 4:
					if (flipYCache.containsKey(key)) {
						activeMatrix = (Matrix) flipYCache.get(key);
					} else {
						final Camera camera = new Camera();
						scratchBitmap = Bitmap.createBitmap(
								bitmap.getWidth(), bitmap.getWidth(),
								Bitmap.Config.ARGB_8888);

						rotateCanvas.setBitmap(scratchBitmap);
						// A 180° Camera turn about the Y axis mirrors the image horizontally. The
						// translate by width moves the mirrored image back over 0..width.
						camera.rotateY(180);
						activeMatrix = new Matrix();
						camera.getMatrix(activeMatrix);
						activeMatrix.postTranslate(bitmap.getWidth(), 0.0f);
						flipYCache.put(key, activeMatrix);
					}
					break;
				case 5:
					if (flipRot90Cache.containsKey(key)) {
						activeMatrix = (Matrix) flipRot90Cache.get(key);
					} else {
						final Camera camera = new Camera();
						scratchBitmap = Bitmap.createBitmap(
								bitmap.getWidth(), bitmap.getWidth(),
								Bitmap.Config.ARGB_8888);
						rotateCanvas.setBitmap(scratchBitmap);
						camera.rotateY(180);
						final Matrix m = new Matrix();
						camera.getMatrix(m);
						rotateCanvas.setMatrix(m);
						rotateCanvas.rotate(90);
						activeMatrix = rotateCanvas.getMatrix();
						flipRot90Cache.put(key, activeMatrix);
					}
					break;
				case 6:
					if (flipRot180Cache.containsKey(key)) {
						activeMatrix = (Matrix) flipRot180Cache.get(key);
					} else {
						final Camera camera = new Camera();
						scratchBitmap = Bitmap.createBitmap(
								bitmap.getWidth(), bitmap.getWidth(),
								Bitmap.Config.ARGB_8888);
						rotateCanvas.setBitmap(scratchBitmap);
						camera.rotateY(180);
						Matrix m = new Matrix();
						camera.getMatrix(m);
						m.postTranslate(bitmap.getWidth(), 0.0f);
						rotateCanvas.setMatrix(m);
						rotateCanvas.rotate(180);
						activeMatrix = rotateCanvas.getMatrix();
						activeMatrix.postTranslate(bitmap.getHeight(),
								bitmap.getWidth());
						flipRot180Cache.put(key, activeMatrix);
					}
					break;
				case 7:
					if (flipRot270Cache.containsKey(key)) {
						activeMatrix = (Matrix) flipRot270Cache.get(key);
					} else {
						final Camera camera = new Camera();
						scratchBitmap = Bitmap.createBitmap(
								bitmap.getWidth(), bitmap.getWidth(),
								Bitmap.Config.ARGB_8888);
						rotateCanvas.setBitmap(scratchBitmap);
						camera.rotateY(180);
						final Matrix m = new Matrix();
						camera.getMatrix(m);
						m.postTranslate(bitmap.getWidth(), 0.0f);
						rotateCanvas.setMatrix(m);
						rotateCanvas.rotate(270);
						activeMatrix = rotateCanvas.getMatrix();
						activeMatrix.postTranslate(0.0f, bitmap.getWidth());
						flipRot270Cache.put(key, activeMatrix);
					}
					break;
				}

				if (activeMatrix != null) {
					// Resets the builder canvas to identity. Without this, the next uncached
					// rotation would stack on top of the previous one.
					rotateCanvas.setMatrix(null);
				} else {
					activeMatrix = defaultMatrix;
				}
			}
			// The cached matrix is shifted to the origin only for this draw and then shifted back,
			// so the copy kept in the table stays positioned at 0,0.
			activeMatrix.postTranslate(originX, originY);
			canvas.drawBitmap(bitmap, activeMatrix, GameLoop.paint);
			activeMatrix.postTranslate(-originX, -originY);
		}
	}

	public static void drawString(String msg, int posX, int posY,
			int anchorPoint) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.FILL);
			GameLoop.paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(msg, measureOffsetX(msg, anchorPoint) + posX,
					textBaselineOffset(anchorPoint) + posY, GameLoop.paint);
		}
	}

	/**
	 * substring throws if offset or offset+len falls outside the string.
	 */
	public static void drawSubString(String str, int offset, int len, int x,
			int y, int anchor) {
		if (canvas != null) {

			GameLoop.paint.setStyle(Paint.Style.FILL);
			GameLoop.paint.setTextAlign(Paint.Align.LEFT);
			String text = str.substring(offset, offset + len);
			canvas.drawText(text, measureOffsetX(text, anchor) + x,
					textBaselineOffset(anchor) + y, GameLoop.paint);
			GameLoop.paint.setStyle(Paint.Style.FILL);
		}
	}

	public static int getClipTop() {
		return canvas != null && canvas.getClipBounds() != null ? canvas
				.getClipBounds().top : 0;
	}

	public static void fillRect(int x, int y, int width, int height) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(x, y, x + width, y + height, GameLoop.paint);
		}
	}

	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3,
			int y3) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.FILL);
			final Path path = new Path();
			path.moveTo(x1, y1);
			path.lineTo(x2, y2);
			path.lineTo(x3, y3);
			path.close();
			canvas.drawPath(path, GameLoop.paint);
		}
	}

	/**
	 * Sets its own color (0xfff3fc01) and text size 11, and both stay on the paint afterwards. The
	 * anchor argument is ignored: 17 is always used, which combines horizontal centering (bit 1)
	 * with the bit-16 baseline shift.
	 */
	public static void drawHint(String str, int x, int y, int anchor) {
		if (canvas != null) {
			GameLoop.paint.setColor(0xfff3fc01);
			GameLoop.paint.setTextSize(11f);
			GameLoop.paint.setStyle(Paint.Style.FILL);
			GameLoop.paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(str, measureOffsetX(str, 17) + x,
					textBaselineOffset(17) + y, GameLoop.paint);
		}
	}

	public static int getClipWidth() {
		return canvas != null && canvas.getClipBounds() != null ? Math
				.abs(canvas.getClipBounds().right
						- canvas.getClipBounds().left) : 0;
	}

	public static void setStrokeWidth(int lineWidth) {
		GameLoop.paint.setStrokeWidth(lineWidth);
	}

	/**
	 * Draws an outline only, then restores FILL, which the fill methods and text calls expect to
	 * find.
	 */
	public static void strokeRect(int x, int y, int width, int height) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, y, x + width, y + height, GameLoop.paint);
			GameLoop.paint.setStyle(Paint.Style.FILL);
		}
	}

	public static void fillRoundRect(int x, int y, int width, int height, int arcWidth,
			int arcHeight) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.FILL);
			rect.set(x, y, x + width, y + height);
			canvas.drawRoundRect(rect, arcWidth, arcHeight, GameLoop.paint);

		}
	}

	public static int getClipHeight() {
		return canvas != null && canvas.getClipBounds() != null ? Math
				.abs(canvas.getClipBounds().bottom
						- canvas.getClipBounds().top) : 0;
	}

	/**
	 * drawText takes y as the baseline, so this value moves the text relative to it. Example with
	 * ascent -12 and descent 3 (15 px): anchor 2 gives -7 (the int cast of -7.5), 32 gives -15, 64
	 * gives -12, and 0 or 16 gives +15. Anchors with none of these bits, such as 1 or 8, give 0.
	 */
	private static int textBaselineOffset(int anchor) {
		int offset = 0;

		if ((anchor & 2) == 2)
			offset = (-(int) ((GameLoop.paint.descent() - GameLoop.paint
					.ascent()) / 2));
		else if ((anchor & 32) == 32)
			offset = (-(int) (GameLoop.paint.descent() - GameLoop.paint
					.ascent()));
		else if ((anchor & 64) == 64)
			offset = (-(int) Math.abs(GameLoop.paint.ascent()));
		else if (anchor == 0 || (anchor & 16) == 16) {
			offset = (int) (GameLoop.paint.descent() - GameLoop.paint
					.ascent());
		}
		return offset;
	}

	public static void strokeLine(int x1, int y1, int x2, int y2) {
		if (canvas != null) {
			GameLoop.paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(x1, y1, x2, y2, GameLoop.paint);
			GameLoop.paint.setStyle(Paint.Style.FILL);
		}
	}
}
