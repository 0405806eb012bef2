/*
 * Holds one on-map bubble positioned by left and top in world coordinates, which paint turns into
 * screen coordinates by subtracting the shared GameState camera offset. paint draws the animated
 * sprite, the label, the timed text box and an optional icon, then checks the shared GameLoop
 * touch state to open the bubble menu. stepToward moves the bubble 6 px per call toward a target,
 * first horizontally and then vertically. In story mode it drags the player by the same amount,
 * and it returns true once the bubble has snapped into place. The fields are filled in by outside
 * code, and almost everything reads static game state.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

public final class MessageBubble {

	protected static boolean			initialized;
    protected              String[]		lines;
    protected AnimatedSprite			sprite;
    protected              String	    label;
	protected              short        left;
	protected              short		top;
    protected              byte         halfWidth;
    protected              byte		heightOffset;
    protected              byte		boxWidth;	// server key CW: box width and height in px
    protected              byte		boxHeight;
    protected              byte		labelOffset;
    /**
     * Static, so one value shifts the label, icon and text box of every bubble upward alike.
     */
    static                 byte		bottomPad = 0;
  	protected              byte		row;
    protected              byte		icon;
    protected              boolean		focused;
    protected              byte		spacing;
    protected              String[]     tips;
    protected              String[]     hints;
    public                 int          bubbleId;
    /**
     * The text box is drawn only while this is above zero; the label also shows then.
     */
    protected              int			timer;
  protected final void paint(Canvas g) {
      if (sprite != null) {
          sprite.draw(g, left-GameState.cameraX, top-GameState.cameraY, true);
          if ((GameState.frameTick & 1) == 0) { // Advance the animation every other frame
              sprite.nextFrame();
          }
      }
      // Display the message bubble label
      if (GameState.language != 3 && label != null && (timer > 0 || focused)) {
          DrawUtil.setColor(0xFFFFFF);
          GameDisplay.drawColoredText(g, 0xFFFFFF, label, left - GameState.cameraX -labelOffset, top - heightOffset -GameState.cameraY - bottomPad);
      }
      // What the NPC says (C=41 M, or a MOVE step's text) shows over it while its timer runs.
      if (timer > 0) {
          drawTextBox(g);
      }
      // Icon values 1 to 3 pick a bitmap 20 px above the label line; icon 1 sits 3 px left of
      // left, the others 5 px. Any other value draws no icon.
      if (icon == 1) {
          DrawUtil.drawBitmapAnchored(Icons.bubbleIconOne, left-GameState.cameraX-3,top-heightOffset-bottomPad- GameState.cameraY-20,0);
      } else if (icon == 2) {
          DrawUtil.drawBitmapAnchored(Icons.bubbleIconTwo, left-GameState.cameraX-5,top-heightOffset-bottomPad- GameState.cameraY-20,0);
      } else if (icon == 3) {
          DrawUtil.drawBitmapAnchored(Icons.bubbleIconThree, left-GameState.cameraX-5,top-heightOffset-bottomPad- GameState.cameraY-20,0);
      }

      // Detect click
      if (GameLoop.touchX > 0 && GameLoop.pendingAction == -1 && GameState.screenMode == 1 && !GameLoop.touchDown) {
          // The hit box is 28 by 65 px, centred on left and reaching 65 px up from top; for
          // example, with left 300 and cameraX 100 it spans screen x 186 to 214.
          if (GameDisplay.hitTestPanel(GameLoop.touchX, GameLoop.touchY,left - GameState.cameraX -14, top - GameState.cameraY -65, 28, 65)){
              // Consuming the tap here keeps the same touch from being handled again on the next
              // frame.
              GameLoop.touchX = -1;
              focused = true;
              GameState.openBubbleMenu(); // Open the message bubble
              // focused is set only for the duration of openBubbleMenu, so afterwards the label
              // depends on the timer alone.
              focused = false;
          }
      }
  }
  /**
   * Returns false after each 6 px step, so it must be called again until it returns true on
   * arrival.
   */
  protected final boolean stepToward(short x, short y, boolean isStory) {
      // A (0,0) target places the bubble beside the player at once. With roleX 200 and halfWidth
      // 10, left becomes 234 on the right or 166 on the left, depending on screen edges and
      // facing.
      if (x == 0 && y == 0) {
          int roleX = GameState.player.x;
          if ((roleX - GameState.cameraX) >= 40) { // Far enough from the left edge
              if (GameState.viewRight - roleX < 40) { // Close to the right edge
                  left = (short) (roleX -halfWidth -4 -20);
              } else {
                  if (GameState.player.sprite.facingLeft) { // Protagonist is flipped
                      left = (short) (roleX -halfWidth -4 -20);
                  } else {
                      left = (short) (roleX +halfWidth +4 +20);
                  }
              }
          } else {
              left = (short) (roleX +halfWidth +4 +20);
          }
          top = (short) GameState.player.y;
          row = GameState.player.row;
          return true;
      }
      // Snaps to the target once rectsOverlap reports the 6 px areas meet, which avoids
      // overshooting by a 6 px step.
      if (GameState.rectsOverlap(x,y,left,top,6,6)) { // Close enough to the target
          top = y;
          // Row is top divided by the row height, e.g. map height 480 over 10 rows (tileSize)
          // gives 48 px rows, so top 100 is row 2.
          row = (byte) (top / (GameState.mapHeight/GameState.tileSize));
          if (isStory) {
              int roleX = GameState.player.x + (x-left); // X-axis position
              GameState.player.y = top;
              // If that spot is not walkable or roleType is 3 or 4, it tries halfWidth+24 px on
              // the same side of x, then on the opposite side; the second fallback is used without
              // another check.
              if (!GameState.player.isWalkable(roleX,top) || GameState.player.roleType == 3 || GameState.player.roleType == 4) {
                  if (roleX > x) {
                      roleX = x +halfWidth +24;
                  } else {
                      roleX = x -halfWidth -24;
                  }
                  if (!GameState.player.isWalkable(roleX,top) || GameState.player.roleType == 3 || GameState.player.roleType == 4) {
                      if (roleX > x) {
                          roleX = x -halfWidth -24;
                      } else {
                          roleX = x +halfWidth +24;
                      }
                  }
              }
              GameState.player.x = roleX;
              GameState.player.row = (byte)(GameState.player.y / (GameState.mapHeight/GameState.tileSize));
          }
          left = x;
          return true;
      } else if (x-left <= 4 && left-x <= 4) {
          // Move vertically toward the target
          if (y > top) {
              top+=6;
              // The facing sequence is chosen only from sequence 0, so one already set by a
              // horizontal move is kept.
              if (sprite.getSequence() == 0) {
                  if (GameState.player.x > left) { // On the left side
                      sprite.setSequence(2);
                  } else { // On the right side
                      sprite.setSequence(1);
                  }
              }
              if (isStory) {
                  GameState.player.direction = 0x03;
                  GameState.player.setAction(1);
                  GameState.player.y+=6;
                  GameState.player.row = (byte) (GameState.player.y / (GameState.mapHeight/GameState.tileSize));
              }
          } else {
              top-=6;
              if (sprite.getSequence() == 0) {
                  if (GameState.player.x > left) { // On the left side
                      sprite.setSequence(2);
                  } else { // On the right side
                      sprite.setSequence(1);
                  }
              }
              if (isStory) {
                  GameState.player.direction = 0x01;
                  GameState.player.setAction(1);
                  GameState.player.y-=6;
                  GameState.player.row = (byte) (GameState.player.y / (GameState.mapHeight/GameState.tileSize));
              }
          }
          // Row follows top only on vertical steps; horizontal steps leave it unchanged.
          row = (byte) (top / (GameState.mapHeight/GameState.tileSize));
          return false;
      } else {
          // Move horizontally toward the target
          if (x > left) {
              left += 6;
              sprite.setSequence(2);
              if (isStory) {
                  GameState.player.direction = 2;
                  GameState.player.setAction(1);
                  GameState.player.x+=6;
              }
          } else {
              left -= 6;
              sprite.setSequence(1);
              if (isStory) {
                  GameState.player.direction = 4;
                  GameState.player.setAction(1);
                  GameState.player.x-=6;
              }
          }
          return false;
      }
  }
  /**
   * The box is centred on left and sits above the bubble. The frame starts 2 px in and is 6 px
   * larger than w by h. Text starts 7 px right and 6 px down from the box corner and drops one
   * lineHeight per line; null lines draw nothing.
   */
  protected final void drawTextBox(Canvas g) {
	  if (lines != null) {
          int lineCount = lines.length;
          int   h =  GameDisplay.lineHeight * lineCount;
          // Width is glyphWidth * 6 + 3 whatever the text length, e.g. glyphWidth 8 gives 51; the box is
          // centred on left.
          int   w =  (GameDisplay.glyphWidth<<1) + (GameDisplay.glyphWidth<<2) + 3;
          int x = left - GameState.cameraX -(w>>1);
          int y = top - GameState.cameraY -h -4 -heightOffset -bottomPad;
          GameDisplay.drawFrame(x+2,y+2,w+6,h+6);
          x +=2;
          DrawUtil.setColor(0xFFFFFF);
          y +=1;
          x +=5;
          y +=5;
          for (int i=0; i < lineCount; i++) {
              DrawUtil.drawString(lines[i], x, y, 0);
              y += GameDisplay.lineHeight;
          }
      }
  }
  /**
   * Uses the same geometry as drawTextBox but draws with drawBubble and black text.
   */
  protected final void drawTextBoxShadow(Canvas g) {
	  if (lines != null) {
          int lineCount = lines.length;
          int   h =  GameDisplay.lineHeight * lineCount;
          int   w =  (GameDisplay.glyphWidth<<1) + (GameDisplay.glyphWidth<<2) + 3;
          int x = left - GameState.cameraX -(w>>1);
          int y = top - GameState.cameraY -h -4 -heightOffset -bottomPad;
          
          GameDisplay.drawBubble(x+2,y+2,w+6,h+6);
          x +=2;
          DrawUtil.setColor(0x000000);
          y +=1;
          x +=5;
          y +=5;
          for (int i=0; i< lineCount; i++) {
              DrawUtil.drawString(lines[i], x, y, 0);
              y += GameDisplay.lineHeight;
          }
      }
  }
}
