package com.prinonix.beaconlib;

/**
 * A point in a floor's or a mask's x/y plane.
 */
public class XYPoint {
    private double x;
    private double y;

    public XYPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
}
