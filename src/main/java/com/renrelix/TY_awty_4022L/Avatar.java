package com.renrelix.TY_awty_4022L;

/**
 * The avatar of the look-selection screen (GameState.avatar): the body animation and the effect
 * drawn over it.
 */
final class Avatar {
    AnimatedSprite body;
    AnimatedSprite effect;
}
