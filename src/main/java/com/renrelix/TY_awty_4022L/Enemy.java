package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

/**
 * Moving game entity.
 *
 * <p>Walks toward a packed target position, detects the nearby player and
 * draws its sprite together with:
 * <ul>
 *   <li>Text shown while the player is near</li>
 *   <li>Number sprites and a status icon with its animation</li>
 *   <li>A hit effect animation</li>
 *   <li>An HP bar</li>
 *   <li>Floating damage numbers</li>
 * </ul></p>
 */
public final class Enemy extends MovingSprite {

    /** Number sprite shown above the entity (0 = none) */
    protected byte level;

    /** Height offset for rendering */
    protected byte heightOffset;

    /** Packed target coordinate (x | y<<15) for AI pursuit */
    protected int targetPos;

    /** Status icon (0 = none) */
    protected byte statusId;

    /** Whether player is within detection range */
    protected boolean inRange;

    /** Number sprite shown high above the entity while damage numbers show (0 = none) */
    protected short rewardId;

    /** Animated hit effect sprite */
    AnimatedSprite hitEffect;

    /** Animation drawn with the status icon */
    AnimatedSprite statusSprite;

    /** Hit effect X positions */
    short[] offsetX = new short[5];

    /** Hit effect Y positions */
    short[] offsetY = new short[5];

    /** Countdown for the floating damage numbers: start it at 20 with dirty set (render stops at 1) */
    int damageTimer;

    /** Server reference of the entity in this slot (0 = free slot) */
    int kind;

    public Enemy() {
        this.speed = 12;
    }

    /**
     * Updates enemy position and AI behavior.
     *
     * <p>Performs:
     * <ol>
     *   <li>Player proximity detection</li>
     *   <li>Steering toward the target position</li>
     *   <li>Animation sequence and facing update</li>
     *   <li>Movement</li>
     * </ol></p>
     */
    protected final void update() {
        // Check if player is in range
        if (GameState.rectsOverlap(GameState.player.x, GameState.player.y, this.x, this.y, 48, 48)) {
            // The player counts as near when the positions overlap within a 48x48 box; this gates
            // the text and HP bar in render.
            this.inRange = true;
        } else {
            this.inRange = false;
        }

        // Steer toward the target position
        if (this.targetPos != 0 && this.moveCounter <= 0) {
            // targetPos packs x in bits 0-14 and y in bits 15-29: x 100, y 200 pack to 100 | 200
            // << 15 = 6553700. Zero means no target, so (0, 0) cannot be targeted, and steering
            // only happens while no step is pending.
            int targetX = this.targetPos & 0x7FFF;
            int targetY = this.targetPos >> 15 & 0x7FFF;

            // Within a 10x10 overlap the target counts as reached and movement stops.
            if (!GameState.rectsOverlap(targetX, targetY, this.x, this.y, 10, 10)) {
                // The columns match when either x lies in the 8 px starting at the other.
                if ((targetX < this.x || targetX >= this.x + 8)
                        && (this.x < targetX || this.x >= targetX + 8)) {
                    // Target lies in another column
                    chooseDirection(true, targetX, targetY);
                } else {
                    // Target lies in the same column
                    chooseDirection(false, targetX, targetY);
                }
            } else {
                // Reached target
                this.moveCounter = 0;
                this.pendingDirection = 0;
            }
        }

        // Restart the animation and set facing once the sequence ends
        if (this.sprite.getSequence() > 0) {
            // A non-zero sequence plays to its last frame before dropping to 0; sequence 0 is
            // reset and the facing updated every tick.
            if (this.sprite.isLastFrame()) {
                this.sprite.setSequence(0);
                if (this.pendingDirection == 4) {
                    this.sprite.facingLeft = true;
                } else if (this.direction == 2) {
                    this.sprite.facingLeft = false;
                }
            }
        } else {
            this.sprite.setSequence(0);
            if (this.pendingDirection == 4) {
                this.sprite.facingLeft = true;
            } else if (this.direction == 2) {
                this.sprite.facingLeft = false;
            }
        }

        // Process movement
        if (this.moveCounter <= 0) {
            this.pendingDirection = 0;
        } else {
            // Movement only advances while moveCounter is positive.
            this.move(false);
        }

        this.sprite.nextFrame();
    }

    /**
     * Renders the enemy on screen.
     *
     * <p>Draws in this order:
     * <ol>
     *   <li>Text (if player in range)</li>
     *   <li>Sprite, blinking while the HP bar width is not positive</li>
     *   <li>Number sprite above the entity</li>
     *   <li>Status icon and effect animation</li>
     *   <li>Hit effect animation</li>
     *   <li>HP bar</li>
     *   <li>Damage numbers</li>
     * </ol></p>
     */
    protected final void render(Canvas g) {
        // World to screen coordinates by subtracting the camera position.
        int drawX = this.x - GameState.cameraX;
        int drawY = this.y - GameState.cameraY;

        // Draw text while the player is near
        if (this.inRange && this.text != null) {
            // The text is shifted left by nameWidth and up by heightOffset.
            GameDisplay.drawText(g, this.color, 0, this.text,
                    drawX - this.nameWidth, drawY - this.heightOffset);
        }

        // Draw sprite
        if (this.hp > 0) {
            // Normal display
            this.sprite.draw(g, drawX, drawY, this.sprite.facingLeft);
        } else if ((GameState.frameTick & 7) < 4) {
            // Blinking display
            this.sprite.draw(g, drawX, drawY, this.sprite.facingLeft);
        }

        // Draw number sprite above the entity
        if (this.level > 0) {
            if (MessageBubble.bottomPad == 0) {
                // The style argument switches with MessageBubble.bottomPad; the damage numbers
                // below use the same switch.
                GameDisplay.drawNumberSprite(this.level, drawX, drawY - 20, 2);
            } else {
                GameDisplay.drawNumberSprite(this.level, drawX, drawY - 20, 4);
            }
        }

        // Draw status icon and effect
        if (this.statusId != 0) {
            // The icon sits 9 px left of and 64 px above the entity.
            GameDisplay.drawIcon(drawX - 9, drawY - 64, this.statusId);
            if (this.statusSprite != null) {
                this.statusSprite.draw(g, drawX, drawY, true);
                this.statusSprite.nextFrame();
            }
        }

        // Draw hit effect
        if (this.hitEffect != null && GameLoop.frameTime - 500 > GameState.lastEffectTime) {
            // Drawn only when more than 500 ms have passed since GameState.lastEffectTime; the
            // effect is dropped once it reaches its last frame.
            this.hitEffect.draw(g, this.offsetX[0], this.offsetY[0], true);
            this.hitEffect.nextFrame();
            if (this.hitEffect.isLastFrame()) {
                this.hitEffect = null;
            }
        }

        // Draw HP bar
        if (this.active && this.inRange) {
            DrawUtil.setColor(16764057);
            // The background is a fixed 32 px and the red fill is hp px wide, so hp 16
            // shows the bar half full.
            DrawUtil.fillRect(drawX - 16, drawY - this.heightOffset - 3, 32, 3);
            DrawUtil.setColor(16711680);
            DrawUtil.fillRect(drawX - 16, drawY - this.heightOffset - 3, this.hp, 3);
        }

        // Draw damage numbers with fade animation
        if (this.dirty) {
            // The post-decrement runs only while the timer is above 1 and the test uses the old
            // value: 20 drops to 19 without drawing, then 19 draws as 18. The timer never goes
            // below 1 here.
            if (this.damageTimer > 1 && this.damageTimer-- < 20) {
                // Clear damage frames at threshold (10, 6, 2)
                for (int slot = 0; slot < this.frames.length; slot++) {
                    // -1 marks an empty slot; 0 shows the miss image and a positive value a
                    // number.
                    if (this.frames[slot] >= 0) {
                        // Slots clear as the timer falls: slot 0 at 10, slot 1 at 6, slot 2 at 2,
                        // and a cleared slot is not drawn.
                        if (slot == 0) {
                            if (this.damageTimer == 10) {
                                this.frames[0] = -1;
                            }
                        } else if (slot == 1) {
                            if (this.damageTimer > 15) {
                                // Slot 1 stays hidden while the timer is above 15 and slot 2 while
                                // above 11, so the lines appear one after another.
                                continue;
                            } else if (this.damageTimer == 6) {
                                this.frames[1] = -1;
                            }
                        } else if (slot == 2) {
                            if (this.damageTimer > 11) {
                                continue;
                            }
                            if (this.damageTimer == 2) {
                                this.frames[2] = -1;
                            }
                        }

                        if (this.frames[slot] == 0) {
                            // Miss animation
                            if (MessageBubble.bottomPad == 0) {
                                // The miss image rises 3 px per tick as the timer falls and stacks
                                // 9 px lower per slot.
                                DrawUtil.drawBitmapAnchored(GameDisplay.missImage,
                                        drawX - 12,
                                        drawY - this.heightOffset + this.damageTimer * 3 + slot * 9,
                                        0);
                            } else {
                                DrawUtil.drawBitmapAnchored(GameDisplay.missImage,
                                        drawX - 24,
                                        drawY - this.heightOffset + this.damageTimer * 3 + slot * 9,
                                        0);
                            }
                        } else if (this.frames[slot] > 0) {
                            // Draw damage numbers with proper spacing
                            int digitWidth;
                            // Wider numbers shift further left to stay about centred: 7 px for one
                            // digit up to 26 px for five or more.
                            if (this.frames[slot] < 10) {
                                digitWidth = 7;
                            } else if (this.frames[slot] < 100) {
                                digitWidth = 12;
                            } else if (this.frames[slot] < 1000) {
                                digitWidth = 17;
                            } else if (this.frames[slot] < 10000) {
                                digitWidth = 21;
                            } else {
                                digitWidth = 26;
                            }

                            if (slot == 0) {
                                if (MessageBubble.bottomPad == 0) {
                                    // Lines are 9 px apart in style 3 and 16 px apart in style 4.
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset, 3, this.damageTimer);
                                } else {
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset, 4, this.damageTimer);
                                }
                            } else if (slot == 1) {
                                if (MessageBubble.bottomPad == 0) {
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset + 9, 3, this.damageTimer);
                                } else {
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset + 16, 4, this.damageTimer);
                                }
                            } else if (slot == 2) {
                                if (MessageBubble.bottomPad == 0) {
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset + 18, 3, this.damageTimer);
                                } else {
                                    GameDisplay.drawNumber(g, this.frames[slot], drawX - digitWidth,
                                            drawY - this.heightOffset + 32, 4, this.damageTimer);
                                }
                            }
                        }
                    }

                    // Draw number sprite high above the entity
                    if (this.rewardId > 0) {
                        GameDisplay.drawNumberSprite(this.rewardId, drawX - 12, drawY - 72, 1);
                    }

                    // Stop showing damage numbers when the timer runs out
                    if (this.damageTimer == 1) {
                        // At 1 the countdown is over; clearing dirty stops all damage drawing
                        // until it is set again.
                        this.dirty = false;
                    }
                }
            }
        }
    }

    /** HP bar over the enemy, drawn above the whole scene (GameState.speedLevel 1). */
    final void drawHpBar(Canvas g) {
        int drawX = this.x - GameState.cameraX;
        int drawY = this.y - GameState.cameraY - this.heightOffset;
        DrawUtil.setColor(16764057);
        DrawUtil.fillRect(drawX - 16, drawY - 3, 32, 3);
        DrawUtil.setColor(16711680);
        DrawUtil.fillRect(drawX - 16, drawY - 3, this.hp, 3);
    }

    /** HP as a number over the enemy, drawn above the whole scene (GameState.speedLevel 2). */
    final void drawHpNumber(Canvas g) {
        int drawX = this.x - GameState.cameraX;
        int drawY = this.y - GameState.cameraY - this.heightOffset;
        GameDisplay.drawNumberSprite(this.hp, drawX, drawY - 12, MessageBubble.bottomPad == 0 ? 1 : 3);
    }
}
