/*
 * Draws a sprite made of many pieces, reading its layout from a binary raw resource. Bitmaps are
 * shared between instances through a static cache that counts references. load reads the bitmap
 * ids and resolves them through loadBitmaps, then unpacks part rectangles, the piece placements of
 * each frame, and the frame lists of each sequence. draw renders the current frame of the current
 * sequence piece by piece, clipping each piece and optionally mirroring it. setSequence, nextFrame
 * and isLastFrame step through frames; copyFrom reuses another sprite's layout; release drops this
 * sprite's counts, while clearCache empties the cache except for kept ids.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class AnimatedSprite {

	public boolean			facingLeft	=	true;
	/**
	 * Filled by load: frameParts rows are source rectangles plus a bitmap slot, partOffsets rows
	 * list one frame's pieces, and sequences rows list the partOffsets rows of each frame.
	 */
	private short[][]		sequences, partOffsets, frameParts;
	/**
	 * Parallel to bitmaps: slot i holds the id of bitmaps[i]; a negative id shares the cache key
	 * of its absolute value.
	 */
	private short[]			bitmapIds;
	private Bitmap[]		bitmaps;
	/**
	 * frame indexes the current sequence's frame list; lastFrame is its highest valid value, set
	 * by setSequence.
	 */
	private int				frame,
							lastFrame, 						
							sequence = 0;
	/**
	 * Shared by every instance: bitmaps keyed by id string, and their counts stored as decimal
	 * strings.
	 */
	private static Hashtable bitmapCache = new Hashtable(16), refCounts = new Hashtable(16);
	
	public AnimatedSprite() {
		frame					= 0;
	}
	
	public AnimatedSprite(String resourceName, int colorMode) {
		frame					= 0;
		load(resourceName, colorMode);
	}
	
	private void load(String resourceName, int colorMode) {
	
		try {
			DataInputStream dis = GameDisplay.openRawStream(resourceName, "raw", "", colorMode);
			// Stream layout: an unsigned byte count of ids, the ids as shorts, a byte length for
			// the table, then the table as big-endian shorts.
			int length = dis.readUnsignedByte();
			bitmapIds = new short[length];
			for (int j = 0; j < length; j++) {
				bitmapIds[j] = dis.readShort();
			}
			loadBitmaps(colorMode);
			// The stored length is in bytes, so halving it gives the number of shorts, e.g. 120
			// gives 60.
			short[] shorts = new short[dis.readShort() >> 1];
			for (int j = 0; j < shorts.length; j++) {
				shorts[j] = (short)((dis.read() << 8) + dis.read());
			}
			dis.close(); dis						=	null;
			// shorts[0] is the part count; each part takes six shorts with the fifth skipped, so
			// part j starts at 1 + 6j and keeps srcX, srcY, width, height and bitmap slot.
			frameParts								=	new short[shorts[0]][5];
			int index								=	1;
			for (int j = 0, k; j < frameParts.length; j++) {
				for (k = 0; k < 5; k++){ 
					if (k == 4) index += 1;
					frameParts[j][k] = shorts[index];
					index++;
				}
			}
			// Each row copies a header short, a piece count n and n groups of part index, x
			// offset, y offset and transform, so its length is 4n + 2; e.g. n = 3 gives 14.
			partOffsets								=	new short[shorts[index]][];
			++index;
			int count;
			for (int j = 0, k; j < partOffsets.length; j++) {
				count = shorts[index + 1];
				partOffsets[j] = new short[(count << 2) + 2];
				for (k = 0; k < partOffsets[j].length; k++) {
					partOffsets[j][k] = shorts[index];
					// count now holds the position within a group; the row length was already
					// fixed, so the loop bound is unaffected. k > 2 stops the header at k = 0 from
					// being shifted as a y offset.
					count = k & 3;
					if (k > 2) {
						if (count == 3){// shift the x offset
							partOffsets[j][k] -= 300;
						}
						else if (count == 0) {// shift the y offset
							partOffsets[j][k] -= 320;
						}
					}
					index++;
				}
			}
			// Each row copies a header short, a frame count n and n partOffsets row indexes,
			// giving length n + 2.
			sequences								=	new short[shorts[index]][];
			++index;
			for (int j = 0, k; j < sequences.length; j++) {
				count							=	shorts[index + 1];
				sequences[j]						=	new short[count + 2];
				for (k = 0; k < sequences[j].length; k++) {
					sequences[j][k]                 =	shorts[index];
					index++;
				}
			}

			shorts									=	null;
			setSequence(0);
			
		}
		catch (Exception readErr) {
			// A failed read leaves any tables built so far; draw returns early only while
			// sequences is null.
			DialogController.logError("readErr:" + resourceName + ".bin", readErr);
		}
	}
	
	/**
	 * The first increase for an id sets it to 1; a decrease for an id with no count does nothing.
	 * When a count would reach 0, the entries are removed.
	 * Ids 0 and 201-225 are the exception: they keep their last stored count and stay cached.
	 */
	private synchronized static void changeRefCount(String bitmapId, boolean increase) {
		String count = (String)refCounts.get(bitmapId);
		if (count != null) {
			int num = Integer.parseInt(count);
			if (increase) num += 1; else num -= 1;
			short bmpId = Short.parseShort(bitmapId);
			if (num == 0) {
				if (bmpId != 0 && (bmpId < 201 || bmpId > 225)){
					refCounts.remove(bitmapId);
					bitmapCache.remove(bitmapId);
				}
			}
			else {
				refCounts.put(bitmapId, String.valueOf(num));
			}
		}
		else if (increase) {
			refCounts.put(bitmapId, "1");	
		}
	}
	
	private void loadBitmaps(int colorMode) {
		int index;
		boolean nonNegative;
		String key;
		// Slots are filled from last to first, and each bitmap found or newly loaded adds one
		// count for its id.
		index = bitmapIds.length;
		bitmaps = new Bitmap[index];
		for (index--; index >= 0; index--) {
			if (bitmapIds[index] == 32767){
				continue;    // placeholder entry, no bitmap
			}
			nonNegative = bitmapIds[index] >= 0;
			// -7 and 7 share the cached bitmap for key "7"; the sign only affects the load mode
			// below.
			key = nonNegative ? 
					String.valueOf(bitmapIds[index]) :
					String.valueOf(-bitmapIds[index]);
			// A cached bitmap is reused whatever colorMode is asked for.
			if (bitmapCache.containsKey(key)) {
				bitmaps[index] = (Bitmap)bitmapCache.get(key);
				changeRefCount(key, true);
			}
			else {
				// colorMode 1 loads in mode 1 and 0 in mode 0; 3 uses mode 0 for non-negative ids
				// and 2 for negative ones; any other value uses 2. E.g. colorMode 3 with id -5
				// loads key "5" in mode 2.
				if (colorMode == 1) {
					bitmaps[index] = GameDisplay.loadBitmap(key, 1);
				}
				else if (colorMode == 0 || (colorMode == 3 && nonNegative)) {
					bitmaps[index] = GameDisplay.loadBitmap(key, 0);
				}
				else {
					bitmaps[index] = GameDisplay.loadBitmap(key, 2);
				}
				// A failed load leaves the slot null, which draw skips and isSlotEmpty reports.
				if (bitmaps[index] != null) {
					bitmapCache.put(key, bitmaps[index]);
					changeRefCount(key, true);
				}
			}
		}
	}
	
	public static void clearCache() {
		// The bitmap for id 0 and, for the listed version suffixes, those for ids 201 to 225 are
		// saved, both tables are cleared, and the saved bitmaps are put back with a fresh count of
		// 1 whatever count they had.
		Bitmap[] ctyBmps = new Bitmap[25];
		Bitmap bkgBmp;
		if (bitmapCache.containsKey("0")) {
			bkgBmp = (Bitmap)bitmapCache.get("0");
		}
		else {
			bkgBmp = null;
		}
		if (GameMidlet.version.endsWith("AD480320L")||GameMidlet.version.endsWith("22L")
				||GameMidlet.version.endsWith("DAutomaticL")
				||GameMidlet.version.endsWith("DGELTD")
				||GameMidlet.version.endsWith("DE61D")
			) {
			for (int j = 0; j < 25; j++) {
				if (bitmapCache.containsKey("" + (j + 201))) {
					ctyBmps[j] = (Bitmap) bitmapCache.get("" + (j + 201));
				}
			}
		}
		bitmapCache.clear(); refCounts.clear();
		if (bkgBmp != null) {
			bitmapCache.put("0", bkgBmp);
			changeRefCount("0", true);
		}
		if (GameMidlet.version.endsWith("AD480320L")||GameMidlet.version.endsWith("22L")
				||GameMidlet.version.endsWith("DAutomaticL")
				||GameMidlet.version.endsWith("DGELTD")
				||GameMidlet.version.endsWith("DE61D")
			) {
			for (int j = 0; j < 25; j++) {
				if (ctyBmps[j] != null) {
					bitmapCache.put("" + (j + 201), ctyBmps[j]);
					changeRefCount("" + (j + 201), true);
				}
			}
		}
	}
	
	public final int getSequence() {
		return sequence;
	}
	
    public final void setSequence(int index) {
    	// Without data, or for an index out of range, the sprite falls back to sequence 0 with
    	// lastFrame 0.
    	if (sequences == null || index < 0 || index >= sequences.length) {
			sequence = 0;
			lastFrame = 0;
    	}
    	else {
			// Only an actual change of sequence restarts the frame, so reselecting the playing
			// sequence keeps its position.
			if (sequence != index) resetFrame(0);
			sequence = index;
			// A row of length n + 2 gives lastFrame n - 1, e.g. 4 frames give 3.
			lastFrame = sequences[sequence].length - 3;
    	}
    }
    
    public final void draw(Canvas canvas, int x, int y, boolean unmirrored) {
		if (sequences == null) return;
		// The frame's entry, past the two header shorts, picks the partOffsets row, whose second
		// short is the piece count.
		short index = sequences[sequence][frame + 2];
		short total = partOffsets[index][1];
		for (int j = 0, k; j < total; j++) { // for each piece of the sprite...
			k = (j<<2) + 2;  // k is always (4*j) + 2
			short part = partOffsets[index][k];	// index into frameParts
			// parts sized 8x59 are not drawn
			if (frameParts[part][2] == 8 && frameParts[part][3] == 59) continue;
			// frameParts[part][4] is a slot in bitmaps, not a bitmap id.
			Bitmap bmp		=	bitmaps[frameParts[part][4]];
			int drawX		=	x + partOffsets[index][k + 1];
			int drawY		=	y + partOffsets[index][k + 2];
			short srcX		=	frameParts[part][0];
			short srcY		=	frameParts[part][1];
			short partW		=	frameParts[part][2];
			short partH		=	frameParts[part][3];
			short transform	=	partOffsets[index][k + 3];
			if (bmp != null) {
				int bw = bmp.getWidth(), bh = bmp.getHeight();
				// When unmirrored is true, pieces are drawn at their stored offsets. When it is false,
				// each piece is reflected about x: one at drawX with width w starts at 2x - drawX
				// - w, e.g. x=100, drawX=110, w=20 gives 70.
				if (unmirrored) {
					if (transform == 0) {
						DrawUtil.clipRect(drawX, drawY, partW, partH);
						DrawUtil.drawBitmapAnchored(bmp, drawX - srcX, drawY - srcY, 0);
					}
					else if (transform == 1) {
						// Transforms 1 to 3 move the anchor back by the part's width and/or height
						// and measure the source from the bitmap's far edge: bw - srcX - partW,
						// e.g. bw = 64, srcX = 10, partW = 20 gives 34.
						drawX -= partW;
						DrawUtil.clipRect(drawX, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, drawX - (bw - srcX - partW), drawY - srcY, 4);
					}
					else if (transform == 2) {
						drawY -= partH;
						DrawUtil.clipRect(drawX, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, drawX - srcX, drawY - (bh - srcY - partH), 6);					
					}
					else if (transform == 3) {
						drawX -= partW;
						drawY -= partH;
						DrawUtil.clipRect(drawX, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, drawX - (bw - srcX - partW), drawY - (bh - srcY - partH), 2);					
					}
					else if (transform == 4) {
						// Transforms 4 to 7 clip a partH by partW rectangle, with the piece's
						// sides swapped.
						DrawUtil.clipRect(drawX, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, drawX - (bh - partH - srcY), drawY - (bw - partW - srcX), 5);
					}
					else if (transform == 5) {
						DrawUtil.clipRect(drawX, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, drawX - (bh - partH - srcY), drawY - srcX, 1);
					}
					else if (transform == 6) {
						DrawUtil.clipRect(drawX, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, drawX - srcY, drawY - (bw - srcX - partW), 3);
					}
					else if (transform == 7) {
						DrawUtil.clipRect(drawX, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, drawX - srcY, drawY - srcX, 7);
					}
				}
				else {
					if (transform == 0) {
						// Mirrored transform 0 uses the draw call of unmirrored 1 and vice versa;
						// likewise 2 and 3, 4 and 6, and 5 and 7 trade draw modes.
						DrawUtil.clipRect(x + x - drawX - partW, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX + srcX - bw, drawY - srcY, 4);
					}
					else if (transform == 1) {
						DrawUtil.clipRect(x + x - drawX, drawY, partW, partH);
						DrawUtil.drawBitmapAnchored(bmp, x + x - drawX - srcX, drawY - srcY, 0);
					}
					else if (transform == 2) {
						drawY -= partH;
						DrawUtil.clipRect(x + x - drawX - partW, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX + srcX - bw, drawY - (bh - srcY - partH), 2);					
					}
					else if (transform == 3) {
						drawY -= partH;
						DrawUtil.clipRect(x + x - drawX, drawY, partW, partH);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX - srcX, drawY - bh + srcY + partH, 6);					
					}
					else if (transform == 4) {
						DrawUtil.clipRect(x + x - drawX - partH, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX - partH - srcY, drawY - bw + partW + srcX, 3);
					}
					else if (transform == 5) {
						DrawUtil.clipRect(x + x - drawX - partH, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX - partH - srcY, drawY - srcX, 7);
					}
					else if (transform == 6) {
						DrawUtil.clipRect(x + x - drawX - partH, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX + srcY - bh, drawY - bw + srcX + partW, 5);
					}
					else if (transform == 7) {
						DrawUtil.clipRect(x + x - drawX - partH, drawY, partH, partW);
						GameDisplay.drawBitmapRotated(bmp, x + x - drawX + srcY - bh, drawY - srcX, 1);
					}
				}
				// The clip is restored after each piece so it does not carry over to later
				// drawing.
				DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.scaledHeight);
			}
		} 
		// This also restores the clip when the frame has no pieces, or none with a bitmap.
		DrawUtil.clipRect(0, 0, GameLoop.scaledWidth, GameLoop.scaledHeight);
    }
    
	/**
	 * Layout arrays are shared with source, not duplicated. Without new ids, the bitmaps array is
	 * shared as well and each of its loaded bitmaps is counted once more, as release() drops it.
	 */
	protected final void copyFrom(AnimatedSprite source, short[] newBitmapIds, int colorMode) {
		if (source != null) {
			sequences		=	source.sequences;
			frameParts		=	source.frameParts;
			partOffsets		=	source.partOffsets;
			if (newBitmapIds != null) {
				bitmapIds	=	newBitmapIds;
				// Fresh bitmaps are counted per id exactly as in load.
				loadBitmaps(colorMode);
			}
			else {
				bitmapIds	=	source.bitmapIds;
				bitmaps		=	source.bitmaps;
				for (int j = 0; bitmaps != null && j < bitmaps.length; j++) {
					if (bitmaps[j] != null) changeRefCount(String.valueOf(Math.abs(bitmapIds[j])), true);
				}
			}
			// sequence and lastFrame keep their previous values.
			frame			=	0;
		}
	}
    
	public final boolean replaceBitmap(int slot, int replaceWithId, int colorMode) {
		// Ids of 0 or less are negated, so the slot stores the absolute value.
		boolean negative = replaceWithId <= 0;
		if (negative) replaceWithId = -replaceWithId;
		String key = String.valueOf(replaceWithId);
		Bitmap newBmp;
		if (bitmapCache.containsKey(key)) {
			newBmp = (Bitmap)bitmapCache.get(key);
		}
		else {
			// Unlike loadBitmaps, colorMode goes to loadBitmap unchanged.
			newBmp = GameDisplay.loadBitmap(key, colorMode);
			if (newBmp != null) bitmapCache.put(key, newBmp);
		}
		if (newBmp != null) {
			// The new id is counted before the old one is released, so replacing a slot with its
			// own id leaves its count unchanged instead of first dropping it to 0 and evicting the
			// bitmap.
			changeRefCount(key, true);
			// slot must lie within bitmapIds; an old id with no count is left alone.
			changeRefCount(String.valueOf(Math.abs(bitmapIds[slot])), false);
			bitmapIds[slot] = (short)replaceWithId;
			bitmaps[slot] = newBmp;
			return true;
		}
		else return false;
	}
	
	public final int getFrame() {
		return frame;
	}
	
    public final void resetFrame(int set) {
    	// frame always returns to 0 whatever set is; setSequence calls this only once sequences is
    	// loaded.
    	int count = sequences[sequence].length - 3;
    	frame = 0;
    }
    
    public final int getBitmapId(int slot) {
    	// -1 means no ids are loaded or slot is out of range.
    	if (bitmapIds != null && slot >= 0 && slot < bitmapIds.length) {
    		return bitmapIds[slot];
    	}
    	return -1;
    }
    
    public final boolean isLastFrame() {
    	return frame >= lastFrame;
    }
    
    public final void nextFrame() {
    	// Frames run 0 to lastFrame and then wrap, e.g. lastFrame 3 gives 0, 1, 2, 3, 0, and
    	// isLastFrame is true at 3.
    	if (frame < lastFrame) frame++; else frame = 0;
    }
    
    public final boolean isSlotEmpty(int slot) {
    	// Placeholder slots and failed loads also count as empty.
    	if (bitmaps == null || slot < 0 || slot >= bitmaps.length || bitmaps[slot] == null) return true;
    	else return false;
    }
    
    public final void release() {
    	if (bitmapIds != null) {
        	for (int j = bitmapIds.length - 1; j >= 0; j--) {
          			// Each id, placeholders included, is decreased once; an id reaching 0 leaves
          			// the cache unless it is 0 or 201 to 225.
          			changeRefCount(String.valueOf(Math.abs(bitmapIds[j])), false);
        	}
    	}
    	bitmapIds	= null; sequences	= null;
       	partOffsets	= null; frameParts	= null;
       	// With the arrays gone, draw returns early; a bitmaps array shared through copyFrom stays
       	// with the other sprite.
       	bitmaps		= null;
    	frame		= 0;
    }
   
}
