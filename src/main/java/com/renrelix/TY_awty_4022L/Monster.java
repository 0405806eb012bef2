/*
 * Drives one monster sprite each frame, either as an enemy that wanders, flees, chases and attacks
 * the player, or as a unit that follows a target point and fights other entries of
 * GameState.monsters or a touch point. updateAi() and think() choose pendingDirection, moveCounter
 * and sprite sequences. tick() then moves the sprite and advances or resets its animations, and
 * render() and drawEffect() draw it relative to the camera. Timing rests on lastActionTime
 * compared with GameLoop.frameTime, and engagement is tracked through dirty, alerted and
 * targetIndex, which these paths set and clear.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

public final class Monster extends MovingSprite {

  // The player's partner's level and experience (now and for the next level), from its LV and EX
  protected static byte partnerLevel = 0;

  static int partnerExp;

  static int partnerNextExp;

  // Enables wandering around the target instead of closing in
  static boolean wanderEnabled = false;

  // Packed home position: y in high 16 bits, x in low 16 bits
  protected int packedTarget = 0;

  // Cooldown between actions
  protected short cooldown;

  // Attack range
  protected short attackReach;

  // AI behavior flags
  protected boolean freeRoaming = false;

  // Index into GameState.monsters of the current target, -1 for none
  byte targetIndex = -1;

  // Effect animation
  protected AnimatedSprite effect;
  /**
   * Selects the effect that tick() starts with sequence 1: 1 sends the effect from the monster
   * toward the player, 2 draws it on the player, and 0 plays none.
   */
  byte animState;

  // Animation set; its sequences start at sequencePair << 1
  byte sequencePair;

  // Value passed to GameState.attack
  protected short strength;

  // Vision and attack radius
  protected byte sightRadius;
  protected byte attackRadius;

  // Effect animation is playing
  private boolean animating = false;

  // Visible state; when false the sprite blinks
  protected boolean active3 = false;

  // Position is on current screen
  protected boolean onScreen;

  // Vertical offset of the overlays above the sprite
  protected byte barOffset;

  // Player awareness state
  protected boolean alerted = false;

  // Step counter for the chase cycle
  private byte stepCounter = 0;

  // Max hit points
  protected int maxHealth = 1;

  // Chase distance; its sign selects the axis order
  protected short chaseRange;

  // Last action timestamp
  protected int lastActionTime;

  // Countdown for the floating hit numbers in frames[]: start it at 20 (render stops at 1)
  int flashTimer;

  // Server id of the monster in this slot (0 = free slot)
  int monsterId;

  // Constructor
  protected Monster() {
    super();

    // Detection parameters
    strength = 1;
    sightRadius = 25;
    attackRadius = 10;
    // The byte cast wraps if lineHeight + 20 exceeds 127.
    barOffset = (byte)(GameDisplay.lineHeight + 20);
    targetIndex = -1;
  }

  // Reset state
  protected final void reset() {
    // Clearing active3 makes render() blink the sprite, stamping lastActionTime restarts every
    // cooldown measured from it, and clearing dirty drops any engagement.
    active3 = false;
    onScreen = true;
    lastActionTime = GameLoop.frameTime;
    dirty = false;
  }

  // Set target if unassigned
  final void setTarget(byte idx) {
    // An existing target is kept until cleared: with targetIndex 3, setTarget(5) changes nothing,
    // while setTarget(-1) frees it so the next call succeeds.
    if (targetIndex == -1 || idx == -1) {
      targetIndex = idx;
    }
  }

  // Select random direction and duration
  private void randomizeTurn() {
    // Only picks a new move once moveCounter has run out, which tick() counts down while the
    // monster stands.
    if (moveCounter <= 0) {
      if (active) {
        moveCounter = 30;
      }

      // Value 0 to 4. A 0 means stand still, so direction keeps the last facing and only
      // pendingDirection becomes 0.
      pendingDirection = (byte)GameDisplay.randomBelow(5);

      if (pendingDirection != 0x00) {
        direction = pendingDirection;
      }

      // The new move or pause lasts 10 to 19 ticks.
      moveCounter = GameDisplay.randomBelow(10) + 10;
    }
  }

  // Check whether the target lies within a square of the given size
  private boolean isNear(int size, int targetX, int targetY) {
    // size is passed as both extents of the box to GameState.rectsOverlap.
    return GameState.rectsOverlap(targetX, targetY, x, y, size, size);
  }

  // Steer toward target
  private void steerToward(int targetX, int targetY) {
    // The flag given to chooseDirection depends on whether the target is within 20 px
    // horizontally, e.g. 15 px away passes false and 30 px passes true.
    if (targetX <= x + 20 && targetX >= x - 20) {
      chooseDirection(false, targetX, targetY);
    } else {
      chooseDirection(true, targetX, targetY);
    }
  }

  // Pick the movement direction away from the player along one axis
  private void retreatFromPlayer(boolean alongX) {
    // Per randomWalk's stepping, 1 is -y, 2 is +x, 3 is +y and 4 is -x, so each choice heads away
    // from the player on that axis. A player exactly level counts as not greater and gives 2 or 3.
    if (alongX) {
      if (GameState.player.x - x > 0) {
        pendingDirection = 4;
      } else {
        pendingDirection = 2;
      }
    } else {
      if (GameState.player.y - y > 0) {
        pendingDirection = 1;
      } else {
        pendingDirection = 3;
      }
    }

    // Ticks needed to walk twice |chaseRange| at the current speed, plus one. Example: chaseRange -24 and
    // speed 4 give 48 / 4 + 1 = 13. speed must not be 0 here.
    moveCounter =
        (chaseRange > 0 ? (chaseRange << 1) : (-chaseRange << 1)) / speed + 1;
  }

  // Check if target is within detection range
  private boolean checkTargetInRange(boolean isAttacking) {
    boolean hit = false;

    // Absolute value of chaseRange; its sign only picks which half of the chase cycle retreats.
    int dist = (chaseRange > 0 ? chaseRange : -chaseRange);

    // The range box is sightRadius + |chaseRange| wide and |chaseRange| high, and alerted always mirrors
    // the result.
    if (GameState.rectsOverlap(x, y, GameState.player.x, GameState.player.y,
        sightRadius + dist, dist)) {
      hit = true;
      alerted = hit;
    } else {
      alerted = hit;
    }

    return hit;
  }

  // Steer toward a target
  private void chase(int targetX, int targetY) {
    // Refreshed on every chase call, so cooldowns measured from lastActionTime restart while
    // chasing.
    lastActionTime = GameLoop.frameTime;

    // stepCounter runs through a cycle: up to 10 is the first half, 11 to 16 the second. A
    // negative chaseRange takes the retreat branch in the first half, a positive one in the second.
    boolean secondHalf = stepCounter > 10;
    boolean retreating = (chaseRange < 0 && !secondHalf)
        || (chaseRange > 0 && secondHalf);

    if (retreating) {
      // A speed of zero or below skips the retreat steering, though stepCounter still advances.
      if (speed > 0) {
        int reach = (chaseRange > 0 ? chaseRange : -chaseRange);

        // When the horizontal gap exceeds |chaseRange|, a vertical retreat is chosen unless the
        // monster is already moving horizontally away. A moveCounter of -1 instead switches to the
        // axis other than the current one. The else branch does the same with the axes swapped.
        if (GameState.player.x - x > reach
            || x - GameState.player.x > reach) {
          if (moveCounter != -1) {
            if ((GameState.player.x - x <= 0 || pendingDirection != 4)
                && (GameState.player.x - x > 0 || pendingDirection != 2)) {
              retreatFromPlayer(false);
            }
          } else if (moveCounter == -1) {
            if (pendingDirection != 4 && pendingDirection != 2) {
              retreatFromPlayer(true);
            } else {
              retreatFromPlayer(false);
            }
          }
        } else {
          if (moveCounter != -1) {
            if ((GameState.player.y - y <= 0 || pendingDirection != 1)
                && (GameState.player.y - y > 0 || pendingDirection != 3)) {
              retreatFromPlayer(true);
            }
          } else if (moveCounter == -1) {
            if (pendingDirection != 1 && pendingDirection != 3) {
              retreatFromPlayer(false);
            } else {
              retreatFromPlayer(true);
            }
          }
        }
      }

      stepCounter++;
    } else {
      // Within attackReach horizontally, a moveCounter of -1 passes true and an exhausted counter
      // passes false; farther away the flags swap. stepCounter only advances when a new direction
      // is chosen.
      if (targetX - x < attackReach && x - targetX < attackReach) {
        if (moveCounter == -1) {
          stepCounter++;
          chooseDirection(true, targetX, targetY);
        } else if (moveCounter <= 0) {
          stepCounter++;
          chooseDirection(false, targetX, targetY);
        }
      } else {
        if (moveCounter == -1) {
          stepCounter++;
          chooseDirection(false, targetX, targetY);
        } else if (moveCounter <= 0) {
          stepCounter++;
          chooseDirection(true, targetX, targetY);
        }
      }
    }

    // secondHalf is read before the increments, so a cycle ends when stepCounter passes 16, e.g.
    // 17 resets to 0 and the next call starts in the first half.
    if (secondHalf && stepCounter > 10 + 6) {
      stepCounter = 0;
    }
  }

  // Check attack range
  private boolean tryReach(int targetX, int targetY) {
    // On a hit, pendingDirection 0 halts movement so the caller can attack instead.
    if (GameState.rectsOverlap(x, y, targetX, targetY, attackReach + sightRadius,
        attackReach)) {
      pendingDirection = 0;
      return true;
    }

    return false;
  }

  // Generate wander path
  protected final void randomWalk(int startX, int startY) {
    // The path is randomBelow(12) + 4 steps of 16 px. Random turns are allowed only once fewer
    // than a third of the steps remain. Example: 12 steps give turnThreshold 4.
    int pathLength = GameDisplay.randomBelow(12) + 4;
    int turnThreshold = pathLength / 3;
    // Cleared for good after the first blocked step, so a path that hit a wall never takes a
    // random turn.
    boolean turnsAllowed = true;
    // Blocked steps do not shorten pathLength, so this cap of 40 iterations ends the loop when the
    // walker is boxed in.
    int safetyCounter = 0;

    // Direction 1 steps -y, 3 +y, 4 -x and any other value +x, each by 16 px.
    direction = (byte)(GameDisplay.randomBelow(4) + 1);
    x = startX;
    y = startY;

    while (pathLength > 0) {
      safetyCounter++;

      if (safetyCounter > 40) {
        break;
      }

      if (direction != 1) {
        if (direction != 3) {
          if (direction != 4) {
            x += 16;

            // A blocked step is undone and the direction rotates: +x turns to 1, -x to 3, +y to 2
            // and -y to 4.
            if (!isWalkable(x, y)) {
              x -= 16;
              direction = 1;
              turnsAllowed = false;
            } else {
              pathLength--;
              if (turnsAllowed && pathLength < turnThreshold) {
                // A horizontal run may turn to 1 or 3 and a vertical run to 4 or 2, each with even
                // odds.
                direction = GameDisplay.randomBelow(2) == 0 ? (byte)1 : 3;
              }
            }
          } else {
            x -= 16;

            if (!isWalkable(x, y)) {
              x += 16;
              direction = 3;
              turnsAllowed = false;
            } else {
              pathLength--;

              if (turnsAllowed && pathLength < turnThreshold) {
                direction = GameDisplay.randomBelow(2) == 0 ? (byte)1 : 3;
              }
            }
          }
        } else {
          y += 16;

          if (!isWalkable(x, y)) {
            y -= 16;
            direction = 2;
            turnsAllowed = false;
          } else {
            pathLength--;

            if (turnsAllowed && pathLength < turnThreshold) {
              direction = GameDisplay.randomBelow(2) == 0 ? (byte)4 : 2;
            }
          }
        }
      } else {
        y -= 16;

        if (!isWalkable(x, y)) {
          y += 16;
          direction = 4;
          turnsAllowed = false;
        } else {
          pathLength--;

          if (turnsAllowed && pathLength < turnThreshold) {
            direction = GameDisplay.randomBelow(2) == 0 ? (byte)4 : 2;
          }
        }
      }
    }

    // row is y divided by mapHeight / tileSize, e.g. with a divisor of 30, y 300 gives row 10.
    row = (byte)(y /
        (GameState.mapHeight / GameState.tileSize));

    try {
      // Blocks the calling thread for 50 ms; an interruption is swallowed.
      Thread.sleep(50L);
    } catch (Exception ex) {
    }
  }

  // Move to the edge of the view when the player is away from the home position
  protected final void respawnIfOutside() {
    // Example: packedTarget 0x00C80064 unpacks to targetX 100 and targetY 200.
    int targetX = (packedTarget & 0xFFFF);
    int targetY = ((packedTarget >> 16) & 0xFFFF);

    // Nothing moves while the player is within a 40 px box of the home position.
    if (GameState.rectsOverlap(GameState.player.x, GameState.player.y, targetX,
        targetY, 40, 40)) {
      return;
    }

    // speed is forced negative, which updateAi reads as the return leg toward home.
    if (speed > 0) {
      speed = (byte)(-speed);
    }

    int distance;

    // updateAi parks a monster that fled toward -x at x -100, so it re-enters at the left view
    // edge; otherwise at the right. Dividing and multiplying by speed rounds the gap to whole
    // steps, and y is offset by the same gap, so the diagonal walk back lands on home. Example:
    // targetX 300, cameraX 100, speed -4 give distance 200, x 100 and y targetY - 200.
    if (x == -100) {
      pendingDirection = 4;
      distance = (targetX - GameState.cameraX) / speed;
      distance *= speed;
      x = targetX - distance;
    } else {
      pendingDirection = 2;
      distance = (GameState.viewRight - targetX) / speed;
      distance *= speed;
      x = targetX + distance;
    }

    y = targetY - distance;
    row = (byte)(y /
        (GameState.mapHeight / GameState.tileSize));
  }

  // Update AI
  protected final void updateAi(int unused) {
    // Inactive monsters either roam freely or wander at random. In free-roaming mode the sign of
    // speed separates fleeing (positive) from returning home (negative).
    if (!active) {
      if (freeRoaming) {
        boolean forward = speed > 0;

        if (pendingDirection == 0) {
          // At rest, the player coming in range makes the monster flee diagonally away from the
          // player, with speed turned positive.
          if (!checkTargetInRange(false)) {
            sprite.setSequence(0);
          } else {
            if (GameState.player.x < x) {
              pendingDirection = 2;
              sprite.facingLeft = false;
            } else {
              pendingDirection = 4;
              sprite.facingLeft = true;
            }

            if (!forward) {
              speed = (byte)(-speed);
            }

            sprite.setSequence(1);
          }
        } else {
          alerted = false;
          sprite.setSequence(1);

          // Direction 2 moves +x and -y, direction 4 moves -x and -y by speed. With negative speed
          // both signs flip, which is the return path set up by respawnIfOutside.
          if (pendingDirection == 2) {
            x += speed;
            y -= speed;

            if (!forward) {
              sprite.facingLeft = false;
            } else {
              sprite.facingLeft = true;
            }
          } else {
            if (pendingDirection == 4) {
              x -= speed;
              y -= speed;

              if (forward) {
                sprite.facingLeft = false;
              } else {
                sprite.facingLeft = true;
              }
            }
          }

          if (forward) {
            // Fleeing ends off the walkable area: the monster is parked at y -100 and at x 1000000
            // or -100 for respawnIfOutside to use.
            if (!GameState.isWalkable(x, y)) {
              y = -100;

              if (pendingDirection == 2) {
                x = 1000000;
              } else {
                x = -100;
              }

              pendingDirection = 0;
            }
          } else {
            int targetX = (packedTarget & 0xFFFF);
            int targetY = ((packedTarget >> 16) & 0xFFFF);

            // Returning snaps to home once within a 30 px box, ending the move.
            if (GameState.rectsOverlap(x, y, targetX, targetY, 30, 30)) {
              x = targetX;
              y = targetY;
              pendingDirection = 0;
            }
          }
        }

        row = (byte)(y /
            (GameState.mapHeight / GameState.tileSize));
      } else {
        randomizeTurn();

        // A pause picked with more than 12 ticks left plays sequence 1 and is cut to 10 ticks.
        if (pendingDirection == 0 && moveCounter > 12) {
          sprite.setSequence(1);
          moveCounter = 10;
        }
      }
    } else if (GameState.player.hp <= 0) {
      randomizeTurn();
      dirty = false;
    } else if (sprite.getSequence() != 0) {
      pendingDirection = 0;
    } else if (!dirty) {
      if (tryReach(GameState.player.x, GameState.player.y)) {
        dirty = true;
        alerted = true;
        stepCounter = 0;
        targetIndex = 0;
      } else if (checkTargetInRange(false)) {
        chase(GameState.player.x, GameState.player.y);
      } else {
        randomizeTurn();
        stepCounter = 0;
        alerted = false;
      }
    } else if (targetIndex == 0
        && !tryReach(GameState.player.x, GameState.player.y)) {
      if (GameLoop.frameTime - GameState.lastTime > 500
          && targetIndex == 0) {
        chase(GameState.player.x, GameState.player.y);

        if (!GameState.player.dirty && !checkTargetInRange(false)) {
          dirty = false;
        }
      }
    } else if (GameLoop.frameTime - lastActionTime > cooldown) {
      sprite.setSequence(1);

      if (GameState.player.x != x) {
        sprite.facingLeft =
            GameState.player.x < x;
      } else {
        sprite.facingLeft = !GameState.player.sprite.facingLeft;
      }

      lastActionTime = GameLoop.frameTime;
      dirty = false;
      boolean killed = GameState.attack(strength,
          targetIndex == 0);

      // A true result from GameState.attack clears the target.
      if (killed) {
        targetIndex = -1;
      }
    }
  }

  // Render overlay
  protected final void drawEffect(Canvas ctx) {
    int posX = x - GameState.cameraX;
    int posY = y - GameState.cameraY;

    if (active3 && animating) {
      // For animState 1 the effect sits progress/4 of the way from the monster to the player: with
      // posX 0 and the player at screen x 80, frames 0, 1 and 2 draw at 20, 40 and 60, and
      // animating stops once progress reaches 3.
      int progress = effect.getFrame() + 1;

      if (animState == 1) {
        effect.draw(ctx, posX + ((GameState.player.x
            - GameState.cameraX - posX) * progress) / 4, posY
            + ((GameState.player.y
                - GameState.cameraY - posY) * progress) / 4,
            sprite.facingLeft);
      } else {
        if (animState == 2) {
          effect.draw(ctx, GameState.player.x - GameState.cameraX,
              GameState.player.y - GameState.cameraY, sprite.facingLeft);
        }
      }

      // animState 2 stops at its last frame, animState 1 after the third step; nextFrame still
      // runs once after this check.
      if ((effect.isLastFrame() && animState == 2)
          || (progress >= 3 && animState == 1)) {
        animating = false;
      }

      effect.nextFrame();
    }
  }

  // Advance animation and movement
  protected final void tick() {
    int currentSequence;

    // Free-roaming inactive monsters only animate: at sequence 0 a frame advances at most once per
    // cooldown ms, and any other sequence advances every call.
    if (freeRoaming && !active) {
      currentSequence = sprite.getSequence();

      if (currentSequence == 0) {
        if (GameLoop.frameTime - cooldown <= lastActionTime) {
          return;
        }

        lastActionTime = GameLoop.frameTime;
      }

      sprite.nextFrame();
    } else {
      currentSequence = sprite.getSequence();

      // Standing still counts moveCounter down to 0, where randomizeTurn picks the next move.
      if (pendingDirection == 0) {
        if (moveCounter > 0) {
          moveCounter--;
        }
      } else {
        if (type <= 0) {
          // Sequences come in pairs starting at sequencePair * 2: the odd one plays while moving, and
          // the even one is set when idle or starting an attack. Example: sequencePair 2 uses 4 and 5.
          sprite.setSequence(sequencePair << 1 | 1);
        }

        // Direction 4 faces left and 2 right; 1 and 3 keep the current facing.
        if (direction == 4) {
          sprite.facingLeft = true;
        } else {
          if (direction == 2) {
            sprite.facingLeft = false;
          }
        }

        move(type != 0);
      }

      // For type 1 or below, sequences above 1 are attack animations; for type above 1, any
      // non-zero sequence is an action.
      boolean attacking = (type <= 1 && currentSequence > 1);

      if (attacking || (type > 1 && currentSequence > 0)) {

        if (attacking) {
          // Sequence 3 holds for 1500 ms from lastActionTime, advancing frames without the
          // end-of-animation reset below.
          if (currentSequence == 3
              && GameLoop.frameTime - lastActionTime < 1500) {
            sprite.nextFrame();
            return;
          }
        } else if (currentSequence == 2
            && GameLoop.frameTime - lastActionTime < 3000) {

          // Sequence 2 of a type above 1 runs for 3000 ms, stepping a frame only when elapsed ms
          // exceed frame << 8, e.g. frame 2 needs over 512 ms. It then rests on its last frame
          // until the time is up.
          if (!sprite.isLastFrame()
              && GameLoop.frameTime - lastActionTime > sprite
                  .getFrame() << 8) {
            sprite.nextFrame();
          }

          return;
        } else {
          // Sequence 1 starts the effect once per play when animState is set; drawEffect clears
          // animating when the effect ends.
          if (currentSequence == 1 && animState != 0 && !animating) {
            animating = true;
            effect.setSequence(0);
          }
        }

        // At the last frame the monster returns to its pair's idle sequence (or 0), turns to the
        // player and stops moving.
        if (sprite.isLastFrame()) {
          if (attacking) {
            sprite.setSequence(sequencePair << 1);
          } else {
            sprite.setSequence(0);
          }

          sprite.facingLeft = GameState.player.x < x;
          pendingDirection = 0;
        }

        sprite.nextFrame();
      } else {
        sprite.nextFrame();
      }
    }
  }

  // Render health bar and sprite
  protected final void render(Canvas ctx) {
    int screenX = x - GameState.cameraX;
    int top = y - GameState.cameraY;

    if (!active3) {
      // Without active3 the sprite is drawn on 4 of every 8 frame ticks, making it blink, and no
      // name is shown.
      if ((GameState.frameTick & 0x7) < 4) {
        sprite.draw(ctx, screenX, top, sprite.facingLeft);
      }
    } else {
      sprite.draw(ctx, screenX, top, sprite.facingLeft);

      if (alerted && GameState.showNames) {
        GameDisplay.drawText(ctx, color, 0, text, screenX - nameWidth,
            top - barOffset);
      }
    }

    int healthY = top - barOffset;

    // The health bar shows only while alerted or engaged.
    if (active) {
      if (alerted || dirty) {
        DrawUtil.setColor(16764057);
        DrawUtil.fillRect(screenX - 16, healthY - 3, 32, 3);
        DrawUtil.setColor(16711680);
        // Width is hp * 32 / maxHealth px. Example: 30 of 60 gives 16. maxHealth starts at 1,
        // so the default never divides by zero.
        DrawUtil.fillRect(screenX - 16, healthY - 3,
            (hp << 5) / maxHealth, 3);
      }

      // The timer counts down while the numbers float upward
      if (flashTimer > 1 && flashTimer-- < 20) {
        // The check post-decrements, so a timer of 20 drops to 19 without drawing and the numbers
        // show from the next frame. Entry 1 waits until the timer is 15 and entry 2 until 11, and
        // entries 0, 1 and 2 are set to -1 at 10, 6 and 2, after which nothing draws for them.
        for (int i = 0; i < frames.length; i++) {
          if (i == 1) {
            if (flashTimer == 10) {
              frames[0] = -1;
            } else {
              if (flashTimer > 15) {
                continue;
              }

              if (flashTimer == 6) {
                frames[1] = -1;
              }
            }
          } else if (i == 2) {
            if (flashTimer > 11) {
              continue;
            }

            if (flashTimer == 2) {
              frames[2] = -1;
            }
          }

          // A 0 entry draws the miss image, rising 3 px per frame as the timer drops and 9 px
          // lower per entry. A non-zero MessageBubble.bottomPad switches to the wider offsets and
          // the argument 4.
          if (frames[i] == 0) {
            if (MessageBubble.bottomPad == 0) {
              DrawUtil.drawBitmapAnchored(GameDisplay.missImage,
                  screenX - 12, healthY - barOffset
                      + flashTimer * 3 + i * 9, 0);
            } else {
              DrawUtil.drawBitmapAnchored(GameDisplay.missImage,
                  screenX - 24, healthY - barOffset
                      + flashTimer * 3 + i * 9, 0);
            }
          } else {
            int offsetX;

            // offsetX grows with the digit count; e.g. 250 draws 17 px left of screenX.
            if (frames[i] < 10) {
              offsetX = 7;
            } else if (frames[i] < 100) {
              offsetX = 12;
            } else if (frames[i] < 1000) {
              offsetX = 17;
            } else if (frames[i] < 10000) {
              offsetX = 21;
            } else {
              offsetX = 26;
            }

            if (i == 0 && frames[0] > 0) {
              if (MessageBubble.bottomPad == 0) {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX, healthY - barOffset, 3, flashTimer);
              } else {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX, healthY - barOffset, 4, flashTimer);
              }
            } else if (i == 1 && frames[1] > 0) {
              if (MessageBubble.bottomPad == 0) {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX, healthY - barOffset + 9,
                    3, flashTimer);
              } else {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX,
                    healthY - barOffset + 16,
                    4, flashTimer);
              }
            } else if (i == 2 && frames[2] > 0) {
              if (MessageBubble.bottomPad == 0) {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX,
                    healthY - barOffset + 18,
                    3, flashTimer);
              } else {
                GameDisplay.drawNumber(ctx, frames[i], screenX
                    - offsetX,
                    healthY - barOffset + 32,
                    4, flashTimer);
              }
            }
          }
        }
      }

    }
  }

  // Frame logic
  protected final void think(boolean autoFight, boolean ownerIdle,
      int targetX, int targetY) {
    // onScreen is true only within the camera's view bounds; think() reads it on the target
    // monster to decide whether to chase it.
    onScreen = (x <= GameState.viewRight && x >= GameState.cameraX);

    onScreen = (onScreen && y <= GameState.viewBottom
        && y >= GameState.cameraY);

    // Most decisions here use a 64 px box around the target point; 32 px is the stop distance.
    boolean nearTarget = isNear(64, targetX, targetY);

    // type is reset every frame and set to -1 only while wandering near an idle owner.
    type = 0;

    if (ownerIdle && wanderEnabled) {
      if (nearTarget) {
        type = -1;

        if (moveCounter <= 0) {
          pendingDirection = 0;

          // With no target and over 3000 ms since the last action, it drifts 32 to 55 px from the
          // target point: offsets above 40 go horizontal, the rest vertical, and odd values go to
          // the plus side. Example: 45 steers toward targetX + 45 at the current y.
          if (targetIndex == -1
              && GameLoop.frameTime - lastActionTime > 3000) {
            int offset = GameDisplay.randomBelow(24) + 32;

            int drift;

            if (offset > 40) {
              if ((offset & 0x1) == 1) {
                drift = offset + targetX;
                steerToward(drift, y);
              } else {
                drift = targetX - offset;
                steerToward(drift, y);
              }
            } else {
              if ((offset & 0x1) == 1) {
                drift = offset + targetY;
                steerToward(x, drift);
              } else {
                drift = targetY - offset;
                steerToward(x, drift);
              }
            }

            lastActionTime = GameLoop.frameTime;
          }
        }
      } else {
        steerToward(targetX, targetY);
      }
    } else if (isNear(32, targetX, targetY)) {
      alerted = true;
      pendingDirection = 0;
    } else if (nearTarget) {
      if (!alerted || targetIndex == -1) {
        steerToward(targetX, targetY);
      }
    } else {
      alerted = false;
      steerToward(targetX, targetY);
    }

    // Taken before the fight logic, so the idle sequence follows this frame's steering result even
    // if a chase below starts a move.
    boolean idle =
        pendingDirection == 0 && sprite.getSequence() != 3;

    // Auto-fight only acts near the target point, so the monster never fights far from it.
    if (autoFight && nearTarget) {
      if (targetIndex != -1) {
        int targetPosX = GameState.monsters[targetIndex].x;
        int targetPosY = GameState.monsters[targetIndex].y;

        // In reach of the target monster, both are marked dirty. After cooldown it plays its
        // attack sequence, turning toward the target or, at equal x, opposite the target's facing.
        if (active && tryReach(targetPosX, targetPosY)) {
          dirty = true;
          GameState.monsters[targetIndex].dirty = true;

          if (GameLoop.frameTime - lastActionTime > cooldown) {
            sprite.setSequence(sequencePair << 1);

            if (targetPosX == x) {
              sprite.facingLeft =
                  !GameState.monsters[targetIndex].sprite.facingLeft;
            } else {
              sprite.facingLeft = targetPosX < x;
            }

            // Once a further 600 ms have passed beyond cooldown, a target whose hp has dropped
            // to 0 or below is released.
            if (GameLoop.frameTime - lastActionTime >
                cooldown + 600) {
              lastActionTime = GameLoop.frameTime;

              if (GameState.monsters[targetIndex]
                  .hp <= 0) {
                dirty = false;
                setTarget((byte)-1);
                return;
              }
            }

            // Returning here skips the idle-sequence reset at the end.
            return;
          }
        } else if (GameState.monsters[targetIndex].onScreen) {
          chase(targetPosX, targetPosY);

          // The probe step uses speed on both axes, negated on y for direction 1 and on x for
          // direction 4.
          int stepY = speed;
          int stepX = speed;

          if (pendingDirection == 1) {
            stepY = -stepY;
          } else if (pendingDirection == 4) {
            stepX = -stepX;
          }

          // Probe one step ahead and stop if it leaves the target area
          x += stepX;
          y += stepY;

          if (!isNear(64, targetX, targetY)) {
            pendingDirection = 0;
          }

          x -= stepX;
          y -= stepY;
        } else {
          targetIndex = -1;
        }
      } else if (GameState.touchActive) {
        int touchX = GameState.getTouchX();
        int touchY = GameState.getTouchY();

        if (!tryReach(touchX, touchY)) {
          chase(touchX, touchY);
        } else if (GameLoop.frameTime - lastActionTime > cooldown) {
          sprite.setSequence(sequencePair << 1);
          sprite.facingLeft = touchX < x;
          lastActionTime = GameLoop.frameTime;
          return;
        }
      } else {
        // No target and no touch ends engagement.
        dirty = false;
      }

      if (idle) {
        sprite.setSequence(sequencePair << 1);
      }
    } else {
      if (idle) {
        sprite.setSequence(sequencePair << 1);
      }
    }
  }
}
