/*
 * Finds a walking route on one floor by mapping floor coordinates into that floor's mask grid,
 * running AStar there, and mapping the resulting grid points back to floor coordinates as "x y"
 * strings.
 */
package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.List;

public class TBRouteFinder {

    private TBFloorMask floorMask;
    private List<AStar.APoint> path;

    public TBRouteFinder(TBFloor floor) {
        this.floorMask = floor.getFloorMask();
    }

    /**
     * Points are snapped with maskLocation and converted with toMask, then truncated to int grid
     * cells. When the mask is null no search runs, and the result reflects whatever path is
     * already held: before any search that is null, giving false.
     */
    public boolean findPathFrom(XYPoint start, XYPoint to) {
        if (this.floorMask.getFloorMask() != null) {
            XYPoint startMask = floorMask.toMask(floorMask.maskLocation(start));
            XYPoint finishMask = floorMask.toMask(floorMask.maskLocation(to));
            AStar astar = new AStar(floorMask.getFloorMask());
            this.path = astar.findRoute(new AStar.APoint((int)startMask.getX(), (int)startMask.getY()), new AStar.APoint((int)finishMask.getX(),(int)finishMask.getY()));
        }
        return path != null && path.size() > 0;
    }

    /**
     * Needs a path from an earlier findPathFrom call that returned true; each grid point becomes a
     * floor-coordinate string of the form "x y".
     */
    public List<Object> pathAsJSON() {
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < path.size(); i++) {
            XYPoint p = this.floorMask.toFloor(new XYPoint(path.get(i).getX(), path.get(i).getY()));
            result.add(p.getX() + " " + p.getY());
        }
        return result;
    }
}
