/*
 * Finds a tile route between two pixel positions with an A* search that uses Manhattan distance.
 * findPath snaps start and target to tile corners, repeatedly expands the open node with the
 * lowest total, and visit adds or improves the four neighbours. goalX, goalY and both node lists
 * are static and shared, so calls must not overlap. On success the parent chain is walked back
 * into waypoints returned as packed ints; null means no route was found within 400 expansions.
 */
package com.renrelix.TY_awty_4022L;

import java.util.Vector;

public final class PathFinder {
    private static int goalX;
    private static int goalY;
    private static Vector closedNodes = new Vector();
    private static Vector openNodes = new Vector();

    /**
     * Manhattan distance in pixels to the snapped goal, which never exceeds the real step distance
     * in pixels.
     */
    private static int heuristic(int nodeX, int nodeY) {
        return Math.abs(goalX - nodeX) + Math.abs(goalY - nodeY);
    }

    /**
     * Adds a neighbour as a new open node, or lowers the cost of an open node already at that
     * tile; closed tiles are left alone.
     */
    private static void visit(QueueNode parent, int nodeX, int nodeY) {
      int stepCost = parent.steps + 1;

      // Blocked cells and the outside of the map are never entered.
      if (GameState.isBlocked(nodeX, nodeY)) {
          return;
      }

      // Both lists are scanned linearly, so each visit costs time proportional to the number of
      // nodes seen so far.
      for (int i = 0; i < closedNodes.size(); ++i) {
          QueueNode closed = (QueueNode)closedNodes.elementAt(i);
          if (closed.tileX == nodeX && closed.tileY == nodeY) {
              return;
          }
      }

      QueueNode existing = null;

      for (int i = 0; i < openNodes.size(); ++i) {
        QueueNode open = (QueueNode) openNodes.elementAt(i);
        if (open.tileX == nodeX && open.tileY == nodeY) {
          existing = open;
          break;
        }
      }

      if (existing != null) {
        // Only a strictly shorter route replaces the parent, and total is rebuilt from the stored
        // heuristic.
        if (existing.steps > stepCost) {
          existing.next = parent;
          existing.steps = stepCost;
          existing.total = existing.heuristic + stepCost;
        }
      } else {
        QueueNode node = new QueueNode();
        node.next = parent;
        node.steps = stepCost;
        node.heuristic = heuristic(nodeX, nodeY);
        node.total = node.steps + node.heuristic;
        node.tileX = nodeX;
        node.tileY = nodeY;
        openNodes.addElement(node);
      }
    }

    /**
     * Coordinates are pixels; the result lists waypoints from near the start to the target, each
     * packed with y shifted left by 15 bits over x.
     */
    public static int[] findPath(int startX, int startY, int targetX, int targetY) {
        closedNodes.removeAllElements();
        openNodes.removeAllElements();
        // Snapping rounds down to a tile corner: with tileWidth 16, a target x of 37 becomes 32.
        goalX = targetX / GameState.tileWidth * GameState.tileWidth;
        goalY = targetY / GameState.tileHeight * GameState.tileHeight;
        QueueNode start = new QueueNode();
        start.tileX = startX / GameState.tileWidth * GameState.tileWidth;
        start.tileY = startY / GameState.tileHeight * GameState.tileHeight;
        start.steps = 0;
        start.heuristic = heuristic(start.tileX, start.tileY);
        start.total = start.steps + start.heuristic;
        openNodes.addElement(start);

        QueueNode current;
      // At most 400 nodes are expanded; if the goal is not reached by then, null is returned and
      // the lists keep their contents until the next call.
      for(int step = 0; step < 400; ++step) {
            current = null;
            int bestTotal = 999999999;

            // The strict comparison means the earliest added node wins ties.
            for (int i = 0; i < openNodes.size(); ++i) {
                if (((QueueNode)openNodes.elementAt(i)).total < bestTotal) {
                    bestTotal = ((QueueNode)openNodes.elementAt(i)).total;
                    current = (QueueNode)openNodes.elementAt(i);
                }
            }

            if (current == null) {
                closedNodes.removeAllElements();
                openNodes.removeAllElements();
                return null;
            }

            // The search stops once the current tile overlaps the goal tile within a size enlarged
            // by 8, not only on an exact match.
            if (GameState.rectsOverlap(current.tileX, current.tileY, goalX, goalY, GameState.tileWidth + 8, GameState.tileHeight + 8)) {
                closedNodes.removeAllElements();
                openNodes.removeAllElements();
                boolean vertical = false;
                int lastX = current.tileX;
                int lastY = current.tileY;
                // The emptied node lists are reused to hold waypoint x and y values as strings,
                // inserted at the front while walking back.
                closedNodes.addElement(String.valueOf(lastX));
                openNodes.addElement(String.valueOf(lastY));

                // Walk back to the start, keeping only the points where the path turns.
                while(current.next != null) {
                    current = current.next;
                    if (current.tileX == lastX) {
                        if (!vertical) {
                            closedNodes.insertElementAt(String.valueOf(lastX), 0);
                            openNodes.insertElementAt(String.valueOf(lastY), 0);
                        }

                        lastY = current.tileY;
                        vertical = true;
                    } else if (current.tileY == lastY) {
                        if (vertical) {
                            closedNodes.insertElementAt(String.valueOf(lastX), 0);
                            openNodes.insertElementAt(String.valueOf(lastY), 0);
                        }

                        lastX = current.tileX;
                        vertical = false;
                    }
                }

                int count = openNodes.size();
                int[] path = new int[count];

                // Each point is packed as y << 15 | x.
                for(int i = 0; i < count - 1; ++i) {
                    path[i] = Integer.parseInt((String)closedNodes.elementAt(i)) | Integer.parseInt((String)openNodes.elementAt(i)) << 15;
                }

                // The final point uses the exact, unsnapped target rather than its tile corner.
                path[count - 1] = targetX | targetY << 15;
                closedNodes.removeAllElements();
                openNodes.removeAllElements();
                return path;
            }

            // Neighbours are visited in the order up, down, left, right, before the current node
            // moves to the closed list.
            visit(current, current.tileX, current.tileY - GameState.tileHeight);
            visit(current, current.tileX, current.tileY + GameState.tileHeight);
            visit(current, current.tileX - GameState.tileWidth, current.tileY);
            visit(current, current.tileX + GameState.tileWidth, current.tileY);
            closedNodes.addElement(current);
            openNodes.removeElement(current);
      }

      return null;
    }
}
