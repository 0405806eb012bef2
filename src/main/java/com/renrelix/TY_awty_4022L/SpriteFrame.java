package com.renrelix.TY_awty_4022L;

import android.graphics.Bitmap;

/**
 * count defaults to 1, so an entry with no count still has one image. Byte fields are limited
 * to -128..127.
 */
final class SpriteFrame {
	byte kind;
	short length;
	byte count = 1;
	byte startFrame;
	byte speed;
	byte offsetX;
	byte offsetY;
	Bitmap[] frames;
}
