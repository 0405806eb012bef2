package com.renrelix.TY_awty_4022L;

import android.graphics.Canvas;

/**
 * A non-player character of the map (GameState.npcs): its position, the tile it is walked to
 * (posX, posY), its dialogue (lines, with options; a single "" option means dialogue only), its
 * title in the route menu (status > 0 lists it) and an attached Monster.
 */
final class Npc extends MovingSprite {
    String title;
    String[] lines;
    String[] options;
    int status;
    int posX;
    int posY;
    Monster partner;

    /** Draws the name over the NPC's position, black shadow under yellow, like the map labels. */
    void render(Canvas canvas) {
        if (this.text != null) {
            int sx = this.x - GameState.cameraX;
            int sy = this.y - GameState.cameraY - 18;
            DrawUtil.setColor(0);
            DrawUtil.drawString(this.text, sx, sy, 17);
            DrawUtil.setColor(0xFFFF00);
            DrawUtil.drawString(this.text, sx - 1, sy - 1, 17);
        }
    }
}
