package com.renrelix.TY_awty_4022L;

/**
 * Singly linked through next; each node carries a position, a depth and two scores.
 */
final class QueueNode {
    
    int x, y, depth;
    int estimate, cost;
    int total; // f-score: steps so far (y) plus the heuristic (cost)
    QueueNode next;
    
}
