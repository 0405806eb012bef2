package com.renrelix.TY_awty_4022L;

/**
 * One entry of the map's cell table (GameState.cells). MovingSprite.isWalkable looks at the left
 * and upper neighbour entries of a cell: walkFlag 0 blocks the step, any other value lets it pass.
 */
final class MapCell {
    int walkFlag;

    MapCell(int walkFlag) {
        this.walkFlag = walkFlag;
    }
}
