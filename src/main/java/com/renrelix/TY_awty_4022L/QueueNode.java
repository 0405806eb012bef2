package com.renrelix.TY_awty_4022L;

/**
 * Singly linked through next; each node carries a tile position, its step count and two scores.
 */
final class QueueNode {
    
    int x, steps, tileY;
    int tileX, heuristic;
    int total; // f-score: steps so far plus the heuristic
    QueueNode next;
    
}
