/*
 * Finds a shortest 8-connected route across a grid mask with A*, where any cell whose mask byte is
 * negative cannot be entered. findRoute keeps an open set of APoints and three per-cell matrices
 * (came-from links, cost so far, estimated total), plus the closedSet field. It repeatedly expands
 * the open point with the lowest estimate, asking neighborNodes, through pushNeighbor, for cells
 * that are in bounds, open and not yet expanded. Step cost and goal estimate both use Euclidean
 * distance, so a diagonal step costs about 1.414. When the goal is picked, reconstructPath follows
 * the came-from links back to the start.
 */
package com.prinonix.beaconlib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A* path finder over a floor mask. Cells with a negative mask value are blocked.
 */
class AStar {
    ByteImage mask;
    int width, height;
    /**
     * A cell marked 1 here has been expanded in the current search; pushNeighbor and findRoute
     * never offer it again. Each findRoute starts with a fresh one.
     */
    ByteMatrix closedSet;

    /**
     * Sizes the grid from the mask; the closedSet made here only lasts until the first findRoute
     * replaces it.
     */
    public AStar(ByteImage floorMask) {
        mask = floorMask;
        width = mask.maskWidth;
        height = mask.maskHeight;
        closedSet = new ByteMatrix(width, height);
    }

    // Euclidean distance between two points
    public double dist(APoint p, APoint q) {
        // Straight-line distance on integer coordinates, e.g. (0,0) to (3,4) gives 5.0; it serves
        // both as the move cost between adjacent cells and as the remaining-distance estimate.
        return Math.sqrt(
                (p.getX() - q.getX()) * (p.getX() - q.getX()) + (p.getY() - q.getY()) * (p.getY() - q.getY()));
    }

    // Helper function for testing a single neighbor
    public void pushNeighbor(APoint pt, List<APoint> list) {
        // Bounds are tested first so the && stops before mask.at or closedSet.at index the grid
        // with an out-of-range coordinate.
        if (pt.getX() >= 0 && pt.getX() < width && pt.getY() >= 0 && pt.getY() < height
                && mask.at(pt.x, pt.y) >= 0 && closedSet.at(pt) == 0) {
            list.add(pt);
        }
    }

    // At the end of the A* algorithm, put the shortest path together by walking backwards
    public void reconstructPath(APointMatrix cameFrom, APoint current_node, APoint start,
                                List<APoint> path) {
        // The path is built goal-first, so for start (0,0) and goal (2,1) a result could be
        // [(2,1),(1,0),(0,0)]. The loop relies on each cell of the chain having had its cameFrom
        // link set during the search.
        path.add(current_node);
        while (current_node.getX() != start.getX() || current_node.getY() != start.getY()) {
            current_node = cameFrom.at(current_node);
            path.add(current_node);
        }
    }

    // This is the A-star implementation.
    public List<APoint> findRoute(APoint start, APoint goal) {
        APointMatrix cameFrom = new APointMatrix(width, height);
        DoubleMatrix g_score = new DoubleMatrix(width, height);
        DoubleMatrix f_score = new DoubleMatrix(width, height);
        Set<APoint> openset = new HashSet<APoint>();
        List<APoint> neighbors = null;
        // A fresh closed set for each search; pushNeighbor reads this field, so it must be
        // replaced before the first neighborNodes call.
        closedSet = new ByteMatrix(width, height);

        openset.add(start);
        // The start costs 0, and its estimate is just its straight-line distance to the goal.
        g_score.set(start, 0.0);
        f_score.set(start, dist(start, goal));

        while (!openset.isEmpty()) {
            APoint current = new APoint();
            // Linear scan for the lowest estimate; strict < means ties go to whichever point the
            // HashSet iterates first.
            double best = Integer.MAX_VALUE;
            for (APoint i : openset) {
                if (f_score.at(i) < best) {
                    best = f_score.at(i);
                    current = i;
                }
            }
            // The goal is recognised only when it is chosen for expansion, not when first reached,
            // so its cost is final by then.
            if (best != Integer.MAX_VALUE && (current.getX() == goal.getX() && current.getY() == goal.getY())) {
                neighbors = new ArrayList<APoint>();
                reconstructPath(cameFrom, goal, start, neighbors);
                return neighbors;
            }
            openset.remove(current);
            // Marking the cell closed before gathering neighbors keeps it out of its own neighbor
            // list.
            closedSet.set(current, (byte) 1);
            neighbors = neighborNodes(current);
            for (APoint neighbor : neighbors) {
                if (closedSet.at(neighbor) == 0) {
                    double tentative_g_score = g_score.at(current) + dist(current, neighbor);
                    // A cell not yet in the open set still holds the matrix default of 0.0, so the
                    // contains test is what admits it on first discovery; a cell already open is
                    // updated only when this route is cheaper.
                    if (!openset.contains(neighbor)
                            || tentative_g_score < g_score.at(neighbor)) {
                        cameFrom.set(neighbor, current);
                        g_score.set(neighbor, tentative_g_score);
                        f_score.set(neighbor, g_score.at(neighbor) + dist(neighbor, goal));
                        openset.add(neighbor);
                    }
                }
            }
        }
        return neighbors;
    }

    // Locate all possible valid neighbors of a point
    public List<APoint> neighborNodes(APoint p) {
        // Offers all eight surrounding cells; pushNeighbor drops those off the grid, blocked by
        // the mask, or already expanded.
        List<APoint> list = new ArrayList<APoint>();

        pushNeighbor(new APoint(p.getX() - 1, p.getY() + 1), list);
        pushNeighbor(new APoint(p.getX() - 1, p.getY()), list);
        pushNeighbor(new APoint(p.getX() - 1, p.getY() - 1), list);
        pushNeighbor(new APoint(p.getX(), p.getY() - 1), list);
        pushNeighbor(new APoint(p.getX(), p.getY() + 1), list);
        pushNeighbor(new APoint(p.getX() + 1, p.getY() - 1), list);
        pushNeighbor(new APoint(p.getX() + 1, p.getY()), list);
        pushNeighbor(new APoint(p.getX() + 1, p.getY() + 1), list);
        return list;
    }

    public static void testRoute() {
        byte[] mask = {-1, 0, -1, -1, 0, 0, 0, -1,
                -1, -1, 0, 0, 0, 0, 0, -1,
                0, 0, -1, -1, 0, -1, -1, -1};
        AStar floorPlan = new AStar(new ByteImage(mask, 4, 6));
        List<APoint> route = floorPlan.findRoute(new APoint(0, 5), new APoint(1, 0));

        // Log the route from (0,5) to (1,0)
        for (APoint node : route) {
            Log.i("AStar", String.format("%d, %d", node.getX(), node.getY()));
        }
    }

    /**
     * Row-major grid of came-from points: the index is y*width+x, so with width 4 the point (1,2)
     * is slot 9. Callers must keep 0<=x<width and 0<=y<height, because no check is made here;
     * DoubleMatrix and ByteMatrix use the same layout.
     */
    static class APointMatrix {
        private APoint[] buffer;
        private int width, height;

        public APointMatrix(int width, int height) {
            buffer = new APoint[width * height];
            for (int i = 0; i < width * height; i++) {
                buffer[i] = new APoint(0, 0);
            }
            this.width = width;
            this.height = height;
        }

        /**
         * Wraps the given array as is; it must hold at least width*height entries.
         */
        public APointMatrix(int width, int height, APoint[] buf) {
            buffer = buf;
            this.width = width;
            this.height = height;
        }

        APoint at(APoint p) {
            return buffer[p.getY() * width + p.getX()];
        }

        void set(APoint p, APoint value) {
            buffer[p.getY() * width + p.getX()] = value;
        }
    }

    static class DoubleMatrix {
        private double[] buffer;
        private int width, height;

        public DoubleMatrix(int width, int height) {
            buffer = new double[width * height];
            Arrays.fill(buffer, 0.0);
            this.width = width;
            this.height = height;
        }

        public DoubleMatrix(int width, int height, double[] buf) {
            buffer = buf;
            this.width = width;
            this.height = height;
        }

        double at(APoint p) {
            return buffer[p.getY() * width + p.getX()];
        }

        void set(APoint p, double value) {
            buffer[p.getY() * width + p.getX()] = value;
        }
    }

    static class ByteMatrix {
        private byte[] buffer;
        private int width, height;

        public ByteMatrix(int width, int height) {
            buffer = new byte[width * height];
            Arrays.fill(buffer, (byte) 0);
            this.width = width;
            this.height = height;
        }

        public ByteMatrix(int width, int height, byte[] buf) {
            buffer = buf;
            this.width = width;
            this.height = height;
        }

        byte at(APoint p) {
            return buffer[p.getY() * width + p.getX()];
        }

        void set(APoint p, byte value) {
            buffer[p.getY() * width + p.getX()] = value;
        }
    }

    /*
     * Internal to floorPlan, get x,y position on floor map
     */
    public static class APoint {
        private int x, y;

        public APoint() {
        }

        public APoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object rhs) {
            return rhs instanceof APoint && (this.x == ((APoint) rhs).x) && (this.y == ((APoint) rhs).y);
        }

        @Override
        public int hashCode() {
            // Equal points always hash equally; different points such as (1,2) and (2,1) share the
            // hash 3, and the HashSet then tells them apart through equals.
            return this.x ^ this.y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
