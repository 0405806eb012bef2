package com.renrelix.TY_awty_4022L;

/**
 * A blocking rectangle of the map (GameState.blockRects). The box starts half its width left of posX
 * and reaches height pixels down from posY; MovingSprite.isWalkable keeps the player out of it.
 */
final class BlockRect {
    int posX;
    int posY;
    byte width;
    byte height;

    BlockRect(int posX, int posY, byte width, byte height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
    }
}
