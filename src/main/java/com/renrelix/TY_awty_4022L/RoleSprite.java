/*
 * Draws and drives one role on the map: the player when type is -126, otherwise another role. Each
 * frame update() runs the partner monster, then the dead, follow or auto-walk logic, then movement
 * with retries when blocked, and ends in refreshAnimation(). render() draws the overhead text,
 * chat bubble, body or mount, weapons, effect animation and floating numbers, and checks for a
 * tap. It also advances several animations (weapons, effect, overlay), so it must run once per
 * frame. Many choices read shared state in GameState, GameLoop.frameTime and
 * MessageBubble.bottomPad, which picks the second set of offsets and number styles throughout.
 */
package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

// Role on the map: the player (type -126) or another role
public final class RoleSprite extends MovingSprite {

    /**
     * Static, so every role shares these three sprites. Each value 1, 2 or 3 in weaponTypes picks
     * A, B or C. Only the player's render() advances their frames.
     */
    static AnimatedSprite weaponSpriteA;
    static AnimatedSprite weaponSpriteB;
    static AnimatedSprite weaponSpriteC;
    /**
     * Static and shared by all roles. Each following update adds 16 to it before use as the gap
     * behind the leader.
     */
    static int followDistance;
    /**
     * Player speed. update() resets speed to it every frame while the player is not following.
     */
    static byte walkSpeed = 8;
    static int maxHp = 1;
    static int maxMp = 10;
    static short baseRange = 40;
    /**
     * Fixed once per run and packed into bits 24 and up of both slice ids.
     */
    private static int idPrefix = GameDisplay.randomBelow(3) + 1;
    private static int sliceIdA;
    private static int sliceIdB;
    /**
     * More than three lines are cut to three in render(), and the third line is overwritten with
     * "......" inside this same array.
     */
    protected String[] chatLines;
    /**
     * Drawn at each used point in effectX/effectY, then cleared after its last frame.
     */
    AnimatedSprite effectAnim;
    boolean following;
    /**
     * Only positioned by syncPartner while active3 is set. updatePartner() sets it to null once it
     * has been idle too long.
     */
    Monster partner;
    String nameTag;
    String titleTag;
    AnimatedSprite overlaySprite;
    /**
     * render() uses only the low 7 bits as the icon index. Zero hides both the icon and
     * overlaySprite.
     */
    int statusIcon;
    protected short damageValue;
    String label;
    /**
     * In render and refreshAnimation, types 0, 1 and 5+ draw sprite, and 2 to 4 draw only
     * mountSprite. Type 1 adds a cycling icon, 5+ adds equipSprite, and 3 and 4 lift the overhead
     * text by 14 px.
     */
    byte roleType;

    /**
     * Three weapon slots drawn at different offsets. Values 1 to 3 pick weaponSpriteA/B/C, and any
     * other value draws nothing in that slot.
     */
    byte[] weaponTypes = new byte[3];

    /**
     * Drawn 20 px above a non-player role while positive. render() never resets it.
     */
    byte healValue;
    public boolean enabled;
    public int netIndex;

    /**
     * Four effect points, with -100 in either coordinate marking an unused slot. render() passes
     * them to draw without subtracting the camera.
     */
    short[] effectX = { -100, -100, -100, -100 };
    short[] effectY = { -100, -100, -100, -100 };
    /**
     * 1 means standing and 2 means walking. refreshAnimation() picks walk or idle sequences from
     * it.
     */
    byte animState;
    /**
     * Packed target, with x in bits 0-14 and y in bits 15-29. Example: (200 << 15) | 100 targets x
     * 100, y 200. Zero means no target, and the role then stands.
     */
    int targetPos;
    boolean showNameFlag = false;
    boolean showTitleFlag = false;
    /**
     * Compared with GameLoop.frameTime: the chat bubble is dropped 30000 ms after this time.
     */
    int lastTalkTime = 0;
    // Countdown for the floating damage/heal numbers in frames[]: start it at 20 (render stops at 1)
    int effectTimer;
    // Red screen-border blink: HudRenderer counts it down in menu mode 8, odd values above 1 draw
    int borderBlink;
    // Slot in the player's team, from 1; 0 = not in the team
    int teamSlot;
    // Stat page values, shown one-based
    int primaryValue;
    int secondaryValue;
    // Skill animation shown on the look/skill preview pages
    AnimatedSprite skillEffect;

    /**
     * type -126 builds the player with the "roleani" animation and a horse mount. Other roles
     * start with empty body and mount sprites and speed 12. Both get the "equip" sprite.
     */
    public RoleSprite(int roleType) {
	type = roleType;
	if (roleType == -126) {
	    animState = 1;
	    speed = walkSpeed;
	    loadAnimation("roleani", 0);
	    mountSprite = new AnimatedSprite("horse", 0);
	    equipSprite = new AnimatedSprite("equip", 0);
	} else {
	    speed = 12;
	    targetPos = 0;
	    sprite = new AnimatedSprite();
	    mountSprite = new AnimatedSprite();
	    equipSprite = new AnimatedSprite("equip", 0);
	}
    }

    /**
     * Packs the id into bits 0-23 under idPrefix and shifts the whole value left one bit. Example:
     * prefix 2, id 5 gives 0x0400000A.
     */
    public static void setSliceIdA(int sliceId) {
	sliceIdA = (idPrefix << 24 | sliceId) << 1;
    }

    /**
     * Undoes the shift and keeps the low 24 bits. Example: 0x0400000A gives 0x02000005, masked to
     * 5. Ids of 2^24 or more do not come back unchanged.
     */
    public static int getSliceIdA() {
	return (sliceIdA >> 1) & 0x00FFFFFF;
    }

    public static void setSliceIdB(int sliceId) {
	sliceIdB = (idPrefix << 24 | sliceId) << 1;
    }

    public static int getSliceIdB() {
	return (sliceIdB >> 1) & 0x00FFFFFF;
    }

    /**
     * Keeps an active partner beside the role: 30 px to the right when direction is 1, otherwise
     * 20 px below. It mirrors sprite.facingLeft so both sprites face the same way.
     */
    private void syncPartner() {
	if (partner != null && partner.active3) {
	    partner.direction = direction;
	    partner.sprite.facingLeft = sprite.facingLeft;
	    if (direction == 1) {
		partner.x = x + 30;
		partner.y = y;
	    } else {
		partner.x = x;
		partner.y = y + 20;
	    }
	    // Same row formula as setPosition. Example: mapHeight 480 and tileSize 16 give a divisor
	    // of 30, so y 95 gives row 3. The byte cast wraps rows above 127.
	    partner.row = (byte) (partner.y / (GameState.mapHeight / GameState.tileSize));
	}
    }

    /**
     * lastActionTime lies 2000 ms ahead. updatePartner frees a partner that is never activated
     * once 1500 ms more have passed, about 3500 ms after creation.
     */
    final void createPartner() {
	partner = new Monster();
	partner.active = false;
	partner.lastActionTime = GameLoop.frameTime + 2000;
    }

    /**
     * Facing right (sprite.facingLeft false), the mirrored sequence is used. Actions below 10 move
     * up by 9 (0 to 9, 1 to 10), and 21/23/25/27 move to the next even number. All other actions
     * pass through unchanged.
     */
    final void setAction(int action) {
	if (!sprite.facingLeft) {
	    if (action < 10)
		action += 9;
	    else if (action == 21)
		action = 22;
	    else if (action == 23)
		action = 24;
	    else if (action == 25)
		action = 26;
	    else if (action == 27)
		action = 28;
	}
	sprite.setSequence(action);
    }

    // Set the initial position of the role
    public final void setPosition(int roleX, int roleY) {
	x = roleX;
	y = roleY;
	// Clearing pendingDirection and dirty stops any walk or one-shot action left over from the old
	// spot.
	pendingDirection = 0;
	dirty = false;
	// Record the current line
	row = (byte) (y / (GameState.mapHeight / GameState.tileSize));
	syncPartner();
    }

    final void render(Canvas g) {
	// Role drawing position
	int screenX = x - GameState.cameraX;
	int screenY = y - GameState.cameraY;
	// Screens narrower than 176 px draw all overhead text 10 px lower.
	int overheadY = GameLoop.scaledWidth < 176 ? 10 : 0;
	// chatLevel hides overhead text in steps: 0 shows everything, 1 hides the title, 2 also hides
	// the name tag, and 3 hides names and the chat bubble as well.
	if (GameState.chatLevel != 3) {
	    if (this.roleType == 3 || this.roleType == 4) {
		overheadY += screenY - 14;
	    } else {
		overheadY += screenY;
	    }

	    GameDisplay.drawText(g, color, 0, text,
		    screenX - nameWidth, overheadY - 65);
	    // Only non-player roles get "/levelText" after the name, placed at the measured width of
	    // text.
	    if (type != -126) {
		GameDisplay.drawText(g, color, 0, "/"
			+ levelText, screenX
			- nameWidth
			+ (int) (GameLoop.paint
				.measureText(text)),
			overheadY - 65);
	    }
	    // Name tag label
	    if (showNameFlag
		    && GameState.chatLevel < 2) {
		// Centres the tag on screenX: half the tag width, less the width of "@3" as measured by
		// the same paint.
		int px = (int) ((((int) GameLoop.paint
			.measureText(nameTag)) >> 1)
			- GameLoop.paint.measureText("@3"));
		// Name label's Y slightly above text
		// Draw name tag
		GameDisplay.drawColoredText(
			g, 0xffffff, nameTag, screenX
				- px, overheadY
				- 62
				- GameDisplay.lineHeight);
	    }
	    // Title label
	    if (showTitleFlag
		    && GameState.chatLevel <= 0) {
		int px = (int) ((((int) GameLoop.paint
			.measureText(titleTag)) >> 1)
			- GameLoop.paint.measureText("@3"));
		// Title label's Y above the name tag
		// Draw title tag
		GameDisplay.drawColoredText(
			g, 0xffffff, titleTag, screenX
				- px, overheadY
				- 62
				- (GameDisplay.lineHeight << 1));
	    }
	    // Chat pop-up
	    if (GameState.chatEnabled != 0
		    && chatLines != null) {
		// Example: five lines draw as three, with the third replaced, inside a bubble 3 *
		// lineHeight tall.
		int lineCount = chatLines.length;
		if (lineCount > 3) {
		    lineCount = 3;
		    chatLines[2] = "......";
		}

		// Calculate bubble text background position
		int bubbleHeight = lineCount
			* GameDisplay.lineHeight;
		// glyphWidth * 6 + 3. Example: glyphWidth 10 gives 63 px.
		int maxWidth = (GameDisplay.glyphWidth << 2)
			+ (GameDisplay.glyphWidth << 1) + 3;
		int bubbleX = screenX
			- (maxWidth >> 1);
		int bubbleY = overheadY
			- 53 - bubbleHeight;
		GameDisplay.drawBubble(
			bubbleX - 5, bubbleY - 5,
			maxWidth + 10,
			bubbleHeight + 10);
		DrawUtil.setColor(0x000000);
		// After the decrement the loop bound is inclusive, so exactly lineCount lines are drawn.
		lineCount--;
		bubbleX += 2;
		int textX = bubbleX;
		int textY = bubbleY + 1;
		for (int i = 0; i <= lineCount; i++) {
		    GameDisplay.drawColoredText(g, 0x000000, chatLines[i],
			    textX, textY);
		    textY += GameDisplay.lineHeight;
		}
		// The bubble is dropped only while it is being drawn, so it stays set while chat is off or
		// chatLevel is 3.
		if (GameLoop.frameTime
			- lastTalkTime >= 30000) {
		    chatLines = null;
		}
	    }
	}
	// Both branches draw the body or mount the same way. Only this branch adds the three weapon
	// slots.
	if (GameState.showSprites) {
	    if (this.roleType == 0
		    || this.roleType == 1
		    || this.roleType >= 5) {
		// Role types 5+ put equipSprite under the body, but only on the idle and walk sequences 0,
		// 1, 9 and 10.
		if (this.roleType >= 5
			&& (sprite.getSequence() == 1
				|| sprite.getSequence() == 0
				|| sprite.getSequence() == 9 || sprite
				.getSequence() == 10)) {
		    equipSprite.draw(g, screenX, screenY, true);
		}
		sprite.draw(g, screenX, screenY, true);
		// Hero weapons
		if (sprite.getSequence() == 1
			|| sprite.getSequence() == 0) {
		    // Slot 0 for sequences 0/1. Its offsets differ from the 9/10 block below, while slots
		    // 1 and 2 use the same offsets in both blocks.
		    if (weaponTypes[0] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA.draw(
				g, screenX - 12,
				screenY - 12, true);
			else weaponSpriteA.draw(g, screenX + 1,
				screenY + 3, true);
		    } else if (weaponTypes[0] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB.draw(
				g, screenX - 12,
				screenY - 12, true);
			else weaponSpriteB.draw(g, screenX + 1,
				screenY + 3, true);
		    } else if (weaponTypes[0] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC.draw(
				g, screenX - 12,
				screenY - 12, true);
			else weaponSpriteC.draw(g, screenX + 1,
				screenY + 3, true);
		    }
		    // Slot 1: (-2, +3) with bottomPad, otherwise (-2, -9).
		    if (weaponTypes[1] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteA.draw(g, screenX - 2, screenY - 9,
				true);
		    } else if (weaponTypes[1] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteB.draw(g, screenX - 2, screenY - 9,
				true);
		    } else if (weaponTypes[1] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteC.draw(g, screenX - 2, screenY - 9,
				true);
		    }
		    // Slot 2 sits highest: (-2, -34) with bottomPad, otherwise (0, -29).
		    if (weaponTypes[2] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteA.draw(g, screenX, screenY - 29,
				true);
		    } else if (weaponTypes[2] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteB.draw(g, screenX, screenY - 29,
				true);
		    } else if (weaponTypes[2] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteC.draw(g, screenX, screenY - 29,
				true);
		    }
		} else if (sprite.getSequence() == 9
			|| sprite.getSequence() == 10) {
		    // Sequences 9/10 are the mirrored variants from setAction, so slot 0 is offset to the
		    // other side.
		    if (weaponTypes[0] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA.draw(
				g, screenX + 8,
				screenY - 12, true);
			else weaponSpriteA.draw(g, screenX - 5,
				screenY + 3, true);
		    } else if (weaponTypes[0] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB.draw(
				g, screenX + 8,
				screenY - 12, true);
			else weaponSpriteB.draw(g, screenX - 5,
				screenY + 3, true);
		    } else if (weaponTypes[0] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC.draw(
				g, screenX + 8,
				screenY - 12, true);
			else weaponSpriteC.draw(g, screenX - 5,
				screenY + 3, true);
		    }
		    if (weaponTypes[1] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteA.draw(g, screenX - 2, screenY - 9,
				true);
		    } else if (weaponTypes[1] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteB.draw(g, screenX - 2, screenY - 9,
				true);
		    } else if (weaponTypes[1] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC
				.draw(g, screenX - 2,
					screenY + 3, true);
			else weaponSpriteC.draw(g, screenX - 2, screenY - 9,
				true);
		    }
		    if (weaponTypes[2] == 1) {
			if (MessageBubble.bottomPad != 0) weaponSpriteA.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteA.draw(g, screenX, screenY - 29,
				true);
		    } else if (weaponTypes[2] == 2) {
			if (MessageBubble.bottomPad != 0) weaponSpriteB.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteB.draw(g, screenX, screenY - 29,
				true);
		    } else if (weaponTypes[2] == 3) {
			if (MessageBubble.bottomPad != 0) weaponSpriteC.draw(
				g, screenX - 2,
				screenY - 34, true);
			else weaponSpriteC.draw(g, screenX, screenY - 29,
				true);
		    }
		}
		// frameTick % 3 cycles the icon through frames A, B and C, one step per tick.
		if (roleType == 1) {
		    if (GameState.frameTick % 3 == 0) DrawUtil
			    .drawBitmapAnchored(Icons.iconFrameA,
				    screenX - 14,
				    screenY - 84, 0);
		    else if (GameState.frameTick % 3 == 1) DrawUtil
			    .drawBitmapAnchored(Icons.iconFrameB,
				    screenX - 14,
				    screenY - 84, 0);
		    else DrawUtil.drawBitmapAnchored(Icons.iconFrameC,
			    screenX - 14, screenY - 84, 0);
		}
	    } else {
		// Role types 2 to 4 show only the mount sprite.
		mountSprite.draw(g, screenX, screenY, true);
	    }
	} else {
	    if (this.roleType == 0
		    || this.roleType == 1
		    || this.roleType >= 5) {
		if (this.roleType >= 5
			&& (sprite.getSequence() == 1
				|| sprite.getSequence() == 0
				|| sprite.getSequence() == 9 || sprite
				.getSequence() == 10)) {
		    equipSprite.draw(g, screenX, screenY, true);
		}
		sprite.draw(g, screenX, screenY, true);
		if (roleType == 1) {
		    if (GameState.frameTick % 3 == 0) DrawUtil
			    .drawBitmapAnchored(Icons.iconFrameA,
				    screenX - 14,
				    screenY - 84, 0);
		    else if (GameState.frameTick % 3 == 1) DrawUtil
			    .drawBitmapAnchored(Icons.iconFrameB,
				    screenX - 14,
				    screenY - 84, 0);
		    else DrawUtil.drawBitmapAnchored(Icons.iconFrameC,
			    screenX - 14, screenY - 84, 0);
		}
	    } else {
		mountSprite.draw(g, screenX, screenY, true);
	    }
	}

	// Effect animation at up to four points
	if (effectAnim != null) {
	    // The effect stays hidden for the first 300 ms after lastBattleTime. Its frames also do
	    // not advance during that time.
	    if (GameLoop.frameTime - 300 > GameState.lastBattleTime) {
		for (int i = 0; i < 4; i++) {
		    // A point is drawn only if both of its coordinates differ from the -100 marker.
		    if (effectX[i] != -100
			    && effectY[i] != -100) effectAnim
			    .draw(g, effectX[i], effectY[i],
				    true);
		}
		// The frame advances after drawing, so the last frame is never drawn: isLastFrame clears
		// the effect first.
		effectAnim.nextFrame();
		if (effectAnim.isLastFrame()) {
		    effectAnim = null;
		}
	    }
	}
	// Post-decrement: starting at 20, the first frame only lowers the timer to 19. Drawing then
	// runs with timer values 18 down to 1, which is 18 frames.
	if (effectTimer > 1
		&& effectTimer-- < 20) {
	    if (damageValue > 0) {
		if (MessageBubble.bottomPad == 0) {
		    GameDisplay.drawNumberSprite(
			    damageValue, screenX,
			    screenY - 60
				    + (effectTimer << 1),
			    1);
		} else {
		    GameDisplay.drawNumberSprite(
			    damageValue, screenX,
			    screenY - 60
				    + (effectTimer << 1),
			    3);
		}
		// The number rises 2 px per frame, from screenY - 24 at timer 18 to screenY - 58 at timer
		// 1. It is cleared once the timer reaches 2 or less.
		damageValue = (effectTimer <= 2) ? 0
			: damageValue;
	    }
	    // Entries of frames[] below 0 are finished. Entry 0 shows at once, entry 1 from timer 15,
	    // and entry 2 from timer 11.
	    for (int i = 0; i < frames.length; i++) {
		if (frames[i] < 0) continue;
		// When entry 1 is still live at timer 10, it clears entry 0, which was already drawn this
		// frame. At timer 6 it clears itself but is still drawn that frame.
		if (i == 1) {
		    if (effectTimer == 10) {
			frames[0] = -1;
		    } else if (effectTimer > 15) continue;
		    else if (effectTimer == 6) frames[1] = -1;
		} else if (i == 2) {
		    // Entry 2 clears itself at timer 2 and is still drawn that frame.
		    if (effectTimer > 11) continue;
		    else if (effectTimer == 2) frames[2] = -1;
		}
		// A value of 0 shows missImage instead of a number. It sinks 3 px per frame and each entry
		// sits 9 px lower.
		if (frames[i] == 0) {
		    if (MessageBubble.bottomPad == 0) {
			DrawUtil.drawBitmapAnchored(
				GameDisplay.missImage,
				screenX - 12,
				screenY - 70
					+ effectTimer * 3
					+ i * 9, 0);
		    } else {
			DrawUtil.drawBitmapAnchored(
				GameDisplay.missImage,
				screenX - 24,
				screenY - 70
					+ effectTimer * 3
					+ i * 9, 0);
		    }
		    continue;
		}
		// Left shift by digit count to centre the number: 1 digit is 7 px, 2 digits 12, 3 digits
		// 17, 4 digits 21, more 26. Example: 250 gives px 17.
		int px = 7;
		if (frames[i] < 10) px = 7;
		else if (frames[i] < 100) px = 12;
		else if (frames[i] < 1000) px = 17;
		else if (frames[i] < 10000) px = 21;
		else px = 26;

		// Rows: entry 0 at screenY - 70, entry 1 at 9 px lower (16 with bottomPad), entry 2 at 18
		// px lower (32 with bottomPad).
		if (i == 0) {
		    if (MessageBubble.bottomPad == 0) {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px,
				screenY - 70, 3,
				effectTimer);
		    } else {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px,
				screenY - 70, 4,
				effectTimer);
		    }
		} else if (i == 1) {
		    if (MessageBubble.bottomPad == 0) {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px, screenY
					- 70 + 9, 3,
				effectTimer);
		    } else {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px, screenY
					- 70 + 16, 4,
				effectTimer);
		    }
		} else if (i == 2) {
		    if (MessageBubble.bottomPad == 0) {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px, screenY
					- 70 + 18, 3,
				effectTimer);
		    } else {
			GameDisplay.drawNumber(g, frames[i],
				screenX - px, screenY
					- 70 + 32, 4,
				effectTimer);
		    }
		}
	    }
	}
	if (type == -126) {
	    // The shared weapon sprites advance only here, once per player render, whichever roles
	    // drew them.
	    weaponSpriteA.nextFrame();
	    weaponSpriteB.nextFrame();
	    weaponSpriteC.nextFrame();
	    // Floating popup number
	    if (GameState.popupValue > 0) {
		// popupFrame grows by one each frame, so the popup climbs 2 px per frame. Example:
		// popupFrame 1 gives offsetY 28, and popupFrame 13 gives 4, after which the popup is
		// cleared.
		MenuRenderer.popupFrame++;
		int offsetY = (15 - MenuRenderer.popupFrame) << 1;
		DrawUtil
			.drawBitmapAnchored(GameState.popupIcon,
				screenX - 12,
				screenY - 60 + offsetY, 0);
		if (MessageBubble.bottomPad == 0) {
		    GameDisplay.drawNumberSprite(
			    GameState.popupValue,
			    screenX, screenY - 60
				    + offsetY + 1, 1);
		} else {
		    GameDisplay.drawNumberSprite(
			    GameState.popupValue,
			    screenX, screenY - 60
				    + offsetY + 1, 3);
		}
		if (MenuRenderer.popupFrame > 12)
		    GameState.popupValue = 0;
	    }
	} else {
	    // Non-player extras: heal number, status icon with overlay, and tap-to-menu.
	    if (healValue > 0) {
		if (MessageBubble.bottomPad == 0) {
		    GameDisplay.drawNumberSprite(
			    healValue, screenX,
			    screenY - 20, 1);
		} else {
		    GameDisplay.drawNumberSprite(
			    healValue, screenX,
			    screenY - 20, 3);
		}
	    }
	    if (statusIcon != 0) {
		GameDisplay.drawIcon(
			screenX - 9, screenY - 84,
			statusIcon & 0x7f);
		// The overlay is drawn and advanced only while statusIcon is non-zero.
		if (overlaySprite != null) {
		    overlaySprite.draw(g, screenX, screenY,
			    true);
		    overlaySprite.nextFrame();
		}
	    }

	    // Tapping the role opens its menu
	    if (GameLoop.touchX > 0
		    && GameDisplay.hitTestPanel(
			    GameLoop.touchX,
			    GameLoop.touchY, screenX - 14,
			    screenY - 65, 28, 65)) {
		// The tap box is 28 x 65 px, centred on screenX and ending at the role's y.
		DisplayUtil.showRoleMenu(netIndex);
		// Consumes the tap, so roles drawn later in this frame cannot also open a menu from it.
		GameLoop.touchX = -1;
	    }
	}
    }

    /**
     * partner must already exist, for example from createPartner. The partner reuses its sprite if
     * it has one, copies the skill animation with bitmapId, takes the role's speed, and is
     * activated and placed beside the role.
     */
    final void startSkill(AnimatedSprite skill, short bitmapId) {
	if (partner.sprite == null) {
	    partner.sprite = new AnimatedSprite();
	} else {
	    partner.sprite.release();
	}
	partner.speed = speed;
	partner.sprite.copyFrom(skill,
		new short[] { bitmapId, 0 }, 0);
	partner.active3 = true;
	syncPartner();
    }

    final void updatePartner(boolean isPlayer) {
	if (partner != null) {
	    // An active partner thinks with the role's position. pendingDirection == 0 tells it
	    // whether the role is standing still.
	    if (partner.active3) {
		partner.think(isPlayer,
			this.pendingDirection == 0, x, y);
		partner.tick();
	    } else {
		// Inactive partners are dropped 1500 ms after lastActionTime, with their sprite released
		// first.
		if (GameLoop.frameTime - partner.lastActionTime > 1500) {
		    partner.onScreen = false;
		    partner.alerted = false;
		    if (partner.sprite != null)
			partner.sprite
				.release();
		    partner.sprite = null;
		    partner = null;
		}
	    }
	}
    }

    /**
     * Order matters: the partner updates even when the role is dead. Following returns before
     * movement, and a role with no target only animates.
     */
    final void update() {
	boolean isPlayer = (type == -126);
	updatePartner(isPlayer);
	// A role with non-positive hp only plays sequence 18 and skips movement.
	if (hp <= 0) {
	    // A role with hp at or below 0 keeps playing sequence 18 and never moves.
	    sprite.setSequence(18);
	    sprite.nextFrame();
	    return;
	}
	// Only types 1 to 9 with following set jump after GameState.leader. The player and other
	// followers fall into the auto-walk branch.
	if (following
		&& type > 0 && type < 10) {
	    // leader
	    int px = GameState.leader.x;
	    int py = GameState.leader.y;
	    // dist grows by 16 on every call, because the static total is increased before use.
	    int dist = (followDistance += 16);
	    // Too far away, auto chase
	    if (!GameState.rectsOverlap(x, y, px, py, dist + 4, dist + 4)
		    && GameState.leader.animState != 1) {
		// Snaps to dist away from the leader: direction 1 places it at py + dist, 2 at px - dist,
		// 3 at py - dist, and 4 at px + dist. This happens only while the leader's animState is
		// not 1.
		switch (GameState.leader.direction) {
		case 1:
		    x = px;
		    y = py + dist;
		    break;
		case 2:
		    x = px - dist;
		    y = py;
		    break;
		case 3:
		    x = px;
		    y = py - dist;
		    break;
		case 4:
		    x = px + dist;
		    y = py;
		    break;
		}
		sprite.facingLeft = GameState.leader.sprite.facingLeft;
		animState = 2;
	    } else {
		// Closer than 16 px on both axes, or a leader with animState 1, sets this role to stand.
		// Otherwise it only copies the leader's facing.
		if (!((py - y < 16 && py - y > -16)
			&& (px - x < 16 && px - x > -16))
			&& GameState.leader.animState != 1) {
		    sprite.facingLeft = GameState.leader.sprite.facingLeft;
		} else {
		    animState = 1;
		}
	    }
	    // Record the current line
	    row = (byte) (y / (GameState.mapHeight / GameState.tileSize));
	    refreshAnimation();
	    return;
	} else if (!isPlayer || following) {
	    // Auto-walk
	    // Determine whether it is horizontal or vertical
	    // and walk
	    if (targetPos > 0) {
		// Decode the target position
		int targetX = targetPos & 0x7fff;
		// Unpacks the two 15-bit fields of targetPos described on the field.
		int targetY = (targetPos >> 15) & 0x7fff;
		// Determine that we have arrived
		int distance = isPlayer ? 32 : 8;
		// Arrival test: rectsOverlap with a 32 px box for the player and 8 px for others.
		if (!GameState.rectsOverlap(targetX, targetY,
			x, y, distance, distance)) {
		    boolean horizontal;
		    // horizontal is false when x and targetX are within 8 px of each other in either order.
		    if (targetX >= x && targetX < (x + 8)
			    || (x >= targetX && x < (targetX + 8))) {
			horizontal = false;
		    } else {
			horizontal = true;
		    }
		    // When x and targetX are less than 8 px apart, horizontal is false and chooseDirection
		    // gets a vertical move.
		    this.chooseDirection(horizontal, targetX,
			    targetY);
		} else {
		    // moveCounter 0 makes the check below clear pendingDirection, so the role stops on
		    // arrival.
		    moveCounter = 0;
		}
	    } else {
		refreshAnimation();
		return;
	    }
	}
	// Only types 0, 1 and 5 to 7 read the sprite sequence. Other types keep 0, which counts as
	// idle in the checks below.
	int srcAction = 0;
	if (roleType == 0
		|| roleType == 1 || roleType == 5
		|| roleType == 6 || roleType == 7)
	    srcAction = sprite.getSequence();
	if (isPlayer) {
	    if (!following) speed = walkSpeed;
	    // Player action 20 plays frames without moving until 2500 ms after lastSkillTime. Action
	    // 19 waits for battleDelay after lastBattleTime.
	    if (srcAction == 20
		    && GameLoop.frameTime - GameState.lastSkillTime < 2500) {
		sprite.nextFrame();
		return;
	    }
	    if (srcAction == 19
		    && GameLoop.frameTime - GameState.lastBattleTime < GameState.battleDelay) {
		sprite.nextFrame();
		return;
	    }
	}
	// A step continues only while moveCounter is positive and the sequence is idle or walk (0, 1,
	// 9 or 10). Otherwise pendingDirection is reset to idle.
	if (!(moveCounter > 0 && (srcAction == 1 || srcAction == 0
		|| srcAction == 9 || srcAction == 10)))
	    pendingDirection = 0;

	// Run animation
	switch (pendingDirection) {
	case 1:
	case 2:
	case 3:
	case 4:
	    // Directions 4 and 2 set facing left and right. Directions 1 and 3 keep the current
	    // facing.
	    animState = 2;
	    if (direction == 4) {
		sprite.facingLeft = true;
	    } else if (direction == 2) {
		sprite.facingLeft = false;
	    }

	    // Non-player roles try a single move, with no retry when blocked.
	    if (!isPlayer) {
		move(false);
		break;
	    }

	    // Try moving first
	    boolean executeMove = move(!following);
	    // execute failed?
	    if (!executeMove && moveCounter == -1) {
		// Blocked, so try another direction: from 1 try 4, from 3 try 2, from 4 try 1, from 2 try
		// 3. After 1 or 3, the old direction is restored only for types 0, 1 and 5+. After 4 and
		// 2, it is always restored.
		if (this.direction == 1) {
		    this.pendingDirection = 4;
		    this.direction = 4;
		    sprite.facingLeft = true;
		    executeMove = move(!following);
		    if (roleType < 2 || roleType >= 5) {
			this.pendingDirection = 1;
			this.direction = 1;
		    }
		} else if (this.direction == 3) {
		    // From 3 the same direction is moved once more before trying 2.
		    executeMove = move(!following);
		    this.pendingDirection = 2;
		    this.direction = 2;
		    sprite.facingLeft = false;
		    executeMove = move(!following);
		    if (roleType < 2 || roleType >= 5) {
			this.pendingDirection = 3;
			this.direction = 3;
		    }
		} else if (this.direction == 4) {
		    this.pendingDirection = 1;
		    this.direction = 1;
		    executeMove = move(!following);
		    this.pendingDirection = 4;
		    this.direction = 4;
		} else if (this.direction == 2) {
		    this.pendingDirection = 3;
		    this.direction = 3;
		    executeMove = move(!following);
		    this.pendingDirection = 2;
		    this.direction = 2;
		}
	    }

	    // Facing is set again from the final direction, because a retry may have changed it.
	    if (direction == 4) {
		sprite.facingLeft = true;
	    } else if (direction == 2) {
		sprite.facingLeft = false;
	    }
	    break;
	case 0: // Idle
	    animState = 1;
	    break;
	}
	// Runs after every path that falls through, so walk or idle sequences follow animState.
	refreshAnimation();
    }

    /**
     * Facing right (sprite.facingLeft false) uses the next sequence number.
     */
    final void setMountAction(int action) {
	// Example: action 2 facing right sets mount sequence 3.
	if (!sprite.facingLeft) {
	    mountSprite.setSequence(action + 1);
	} else {
	    mountSprite.setSequence(action);
	}
    }

    /**
     * Sequences 0, 1, 9 and 10 are idle or walk. Any other sequence plays to its last frame, then
     * returns to 0 and clears dirty. Role types 2-4 drive mountSprite with fixed sequences instead of
     * sprite.
     */
    final void refreshAnimation() {
	// Sequences 0, 1, 9 and 10 are idle or walk, the two facings that setAction produces.
	int seq = sprite.getSequence();
	boolean isIdle = (seq == 1 || seq == 10 || seq == 0 || seq == 9);
	// Walking, or inside a one-shot action: the body sprite advances a frame in both cases.
	if (animState == 2 || !isIdle) {
	    if (isIdle) {
		// Walking mounts use mount sequences 2, 4 and 8 for types 2, 3 and 4.
		if (roleType >= 2 && roleType < 5) {
		    if (roleType == 2) {
			setMountAction(2);
			mountSprite.nextFrame();
		    } else if (roleType == 3) {
			setMountAction(4);
			mountSprite.nextFrame();
		    } else if (roleType == 4) {
			setMountAction(8);
			mountSprite.nextFrame();
		    }
		} else {
		    setAction(1);
		    if (roleType >= 5)
			equipSprite.nextFrame();
		}
	    } else if (sprite.isLastFrame()) {
		// The one-shot action ended: clear dirty and drop back to idle 0 (9 when facing right).
		if (dirty) dirty = false;
		setAction(0);
	    }
	    // Advances even for role types 2 to 4, whose body sprite render() never draws.
	    sprite.nextFrame();
	} else {
	    // Standing mounts use sequences 0, 4 and 6 for types 2, 3 and 4, so type 3 plays 4 both
	    // standing and walking.
	    if (roleType >= 2 && roleType < 5) {
		if (roleType == 2) {
		    setMountAction(0);
		    mountSprite.nextFrame();
		} else if (roleType == 3) {
		    setMountAction(4);
		    mountSprite.nextFrame();
		} else if (roleType == 4) {
		    setMountAction(6);
		    mountSprite.nextFrame();
		}
	    } else {
		setAction(0);
		sprite.nextFrame();
		if (roleType >= 5)
		    equipSprite.nextFrame();
	    }
	}
    }
}
