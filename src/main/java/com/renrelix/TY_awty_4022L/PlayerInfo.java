package com.renrelix.TY_awty_4022L;

/**
 * What the game keeps of the logged-in player beside the role sprite (GameState.playerInfo): the
 * name shown and saved at logout and the title.
 */
final class PlayerInfo {
    String displayName;
    String titleName;
}
