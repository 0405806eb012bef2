/*
 * Holds a sprite's position, facing and step state, and moves it in four directions by a fixed
 * speed per step. chooseDirection sets pendingDirection and a step count toward a target along one
 * axis. Each move call then either turns to that direction or advances one step, checking plain
 * map bounds or isWalkable. isWalkable reads shared GameState data: map size, cell walk flags,
 * monsters, block rectangles and the player's position and role. After a sprite of type -126
 * moves, GameState's view is rebuilt and flagged for redraw.
 */
package com.renrelix.TY_awty_4022L;

public class MovingSprite {
  protected int type;
  protected String text;
  protected boolean active;
  int x;
  int y;
  protected String levelText;
  protected short[] frames = new short[]{-1, -1, -1};
  protected int color = 16777215;
  /**
   * Current facing as used by move: 1 steps toward smaller y, 2 toward larger x, 3 toward larger
   * y, 4 toward smaller x.
   */
  protected byte direction;
  /**
   * Direction applied by the next move call; with 0 the position and facing stay as they are.
   */
  protected byte pendingDirection = 0;
  /**
   * Pixels per step; chooseDirection does nothing while it is zero or negative.
   */
  protected byte speed;
  /**
   * Steps left toward the target; move decrements it while positive and sets it to -1 when a step
   * is refused.
   */
  protected int moveCounter;
  protected byte nameWidth;
  protected byte state;
  protected byte row;
  protected int hp = 1;
  protected int mp = 1;
  boolean dirty;
  protected AnimatedSprite sprite;
  protected AnimatedSprite equipSprite;
  protected AnimatedSprite mountSprite;

  protected final void loadAnimation(String name, int mode) {
    this.sprite = new AnimatedSprite(name, 0);
  }

  /**
   * The first box is always treated as 20 wide and 16 high, and every caller passes those sizes;
   * touching edges do not count as overlap.
   */
  private static boolean overlaps(int ax, int ay, int aWidth, int aHeight, int bx, int by, int bWidth, int bHeight) {
    return ax + 20 > bx && ax < bx + bWidth && ay + 16 > by && ay < by + bHeight;
  }

  /**
   * Only one axis is handled per call; if the target equals the current coordinate on that axis,
   * nothing changes.
   */
  protected final void chooseDirection(boolean horizontal, int targetX, int targetY) {
    if (this.speed > 0) {
      if (horizontal) {
        if (targetX > this.x) {
          this.pendingDirection = 2;
          // Subtracting 8 stops short of the target: from x 10 toward 50 at speed 4 this gives (40
          // - 8) / 4 = 8 steps, with integer division rounding down.
          this.moveCounter = (targetX - this.x - 8) / this.speed;
        } else if (targetX < this.x) {
          this.pendingDirection = 4;
          this.moveCounter = (this.x - targetX - 8) / this.speed;
        }
      } else if (targetY > this.y) {
        this.pendingDirection = 3;
        this.moveCounter = (targetY - this.y - 8) / this.speed;
      } else if (targetY < this.y) {
        this.pendingDirection = 1;
        this.moveCounter = (this.y - targetY - 8) / this.speed;
      }
    }

  }

  /**
   * Returns true only when the position is inside the map and, unless checks are skipped, the cell
   * allows walking and no relevant box overlaps.
   */
  protected final boolean isWalkable(int posX, int posY) {
      boolean result = false;
      boolean isPlayerType = this.type == -126;
      int minY;
      int extraHeight;
      // When GameMidlet.version contains "22L.", the vertical range becomes 50 up to mapHeight +
      // 20 instead of 15 up to mapHeight.
      if (GameMidlet.version.indexOf("22L.") != -1) {
          minY = 50;
          extraHeight = 20;
      } else {
          minY = 15;
          extraHeight = 0;
      }

      // The left limit of 8 applies only while the sprite faces direction 4.
      if ((posX >= 8 || this.direction != 4) && posX < GameState.mapWidth && posY >= minY && posY < extraHeight + GameState.mapHeight) {
          // For player role types 3 and 4, or while input is locked, cell and collision checks are
          // skipped and any in-bounds position counts as walkable.
          if (GameState.player.roleType != 3 && GameState.player.roleType != 4 && !GameState.inputLocked) {
              int cell = GameState.cellIndex[GameState.cellAt(posX, posY)];
              int leftIndex = GameState.leftWalkType(cell) - 1;
              int upIndex = GameState.upWalkType(cell) - 1;
              // A walk type of 0 becomes index -1, meaning no restriction; otherwise the
              // referenced cell needs a nonzero walkFlag.
              if ((leftIndex == -1 || GameState.cells[leftIndex].walkFlag != 0) && (upIndex == -1 || GameState.cells[upIndex].walkFlag != 0)) {
                  if (isPlayerType) {
                      // Shifting by 10 makes the 20-wide test box centred on posX.
                      int testX = posX - 10;
                      for (int i = 0; i < GameState.monsterCount; ++i) {
                          byte width = GameState.monsters[i].attackRadius;
                          byte height = GameState.monsters[i].sightRadius;
                          // Each monster's box is centred on its x, is its attackRadius minus 4
                          // wide and is its sightRadius high; off-screen or free-roaming monsters,
                          // and those with a non-positive radius, are ignored.
                          if (GameState.monsters[i].onScreen && !GameState.monsters[i].freeRoaming && width > 0 && height > 0 && overlaps(testX, posY, 20, 16, GameState.monsters[i].x - (width >> 1), GameState.monsters[i].y, width - 4, height))
                              return result;
                      }

                      for (int i = 0; i < GameState.blockRectCount; ++i) {
                          byte width = GameState.blockRects[i].width;
                          byte height = GameState.blockRects[i].height;
                          if (width > 0 && height > 0 && overlaps(testX, posY, 20, 16, GameState.blockRects[i].posX - (width >> 1), GameState.blockRects[i].posY, width, height))
                              return result;
                      }
                  } else if (this.type > 0 && overlaps(posX, posY, 20, 16, GameState.player.x, GameState.player.y, 20, 16)) {
                      return result;
                  }

                  result = true;
              }
          }
          else {
              result = true;
          }
      }

      return result;
  }

  /**
   * Returns true only when the sprite actually moved one step; a turn, a refused step or an
   * out-of-bounds target returns false.
   */
  protected final boolean move(boolean checkTerrain) {
    boolean moved = false;
    boolean turned = false;
    int dx = 0;
    int dy = 0;
    switch(this.pendingDirection) {
    case 1:
      moved = false;
      if (this.direction != 1) {
        turned = true;
      }

      this.direction = 1;
      dy = -this.speed;
      dx = 0;
      break;
    case 2:
      moved = false;
      if (this.direction != 2) {
        turned = true;
      }

      this.direction = 2;
      dx = this.speed;
      dy = 0;
      break;
    case 3:
      moved = false;
      if (this.direction != 3) {
        turned = true;
      }

      this.direction = 3;
      dy = this.speed;
      dx = 0;
      break;
    case 4:
      moved = false;
      if (this.direction != 4) {
        turned = true;
      }

      this.direction = 4;
      dx = -this.speed;
      dy = 0;
    }

    // The counter drops on every call, including turns and refused steps.
    if (this.moveCounter > 0) {
      --this.moveCounter;
    }

    // Changing direction uses up this step without moving.
    if (!turned) {
      if (!checkTerrain) {
        // Without terrain checks, the target must stay within x below mapWidth and y from 8 up to
        // below mapHeight; x may drop below 8 only when not facing 4.
        if (this.x + dx >= 8 || this.direction != 4) {
          if (this.x + dx >= GameState.mapWidth) {
            moved = false;
            this.moveCounter = -1;
            return moved;
          }

          if (this.y + dy >= 8) {
            if (this.y + dy >= GameState.mapHeight) {
              moved = false;
              this.moveCounter = -1;
              return moved;
            }
          } else {
            moved = false;
            this.moveCounter = -1;
            return moved;
          }
        } else {
          moved = false;
          this.moveCounter = -1;
          return moved;
        }
      } else if (!this.isWalkable(this.x + dx, this.y + dy)) {
        moved = false;
        this.moveCounter = -1;
        return moved;
      }

      this.x += dx;
      this.y += dy;
      // For example, tileHeight 16 with rowHeight 2 gives row = y / 8.
      this.row = (byte)(this.y / (GameState.tileHeight / GameState.rowHeight));
      if (this.type == -126) {
        GameState.rebuildView();
        GameState.redraw = true;
      }

      moved = true;
    }

    return moved;
  }

  /**
   * Tests one speed-step in each of the four directions from the current position, using the
   * current facing for the left-edge rule.
   */
  protected final boolean hasWalkableNeighbor() {
    return this.isWalkable(this.x + this.speed, this.y) || this.isWalkable(this.x - this.speed, this.y) || this.isWalkable(this.x, this.y + this.speed) || this.isWalkable(this.x, this.y - this.speed);
  }
}
