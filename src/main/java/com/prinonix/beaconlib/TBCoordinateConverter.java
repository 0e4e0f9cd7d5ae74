package com.prinonix.beaconlib;

import android.util.Log;

/**
 * This class converts between latitude/longitude and floor coordinate systems.
 * These are two separate systems.
 */
public class TBCoordinateConverter {
    /**
     * The TBCoordinateSystem specifies whether the source coordinate system is
     * specified in degrees or meters. Degrees are converted to meters using a fixed
     * length per degree, with longitude scaled by the cosine of the origin latitude.
     */
    public enum TBCoordinateSystem {
        /**
         * TBCoordinateDegree values are multiplied by METERS_PER_DEGREE. TBCoordinateMeter values
         * are used as meters with a scale of 1.
         */
        TBCoordinateDegree,
        TBCoordinateMeter,
    }

    // This is a GeoPoint with a XYPoint as if there were a "Marker" on the map
    public static class GeoAnchor {
        private GeoPoint geo;
        private XYPoint xy;

        /**
         * Leaves both points null. Callers must set geo and xy before the anchor reaches the
         * converter, which dereferences both.
         */
        GeoAnchor() {
            this.geo = null;
            this.xy = null;
        }

        public GeoAnchor(GeoPoint pGeo, XYPoint pXy) {
            this.geo = pGeo;
            this.xy = pXy;
        }

        /**
         * Two zero anchors coincide, so TBFloor.validCoordsys rejects them and no converter is
         * built.
         */
        public static GeoAnchor zero() {
            return new GeoAnchor(new GeoPoint(0, 0),
                                 new XYPoint(0, 0));
        }

        public GeoPoint getGeo() {
            return geo;
        }

        public void setGeo(GeoPoint geo) {
            this.geo = geo;
        }

        public XYPoint getXy() {
            return xy;
        }

        public void setXy(XYPoint xy) {
            this.xy = xy;
        }
    }

    /**
     * An anchor pair is the logical set of the two points that are called Anchors.
     */
    public static class AnchorPair {
        /**
         * anchor1 is the origin for both systems. anchor2 is used only in the constructor, to fix
         * scale and rotation.
         */
        private GeoAnchor anchor1;
        private GeoAnchor anchor2;

        public AnchorPair(GeoAnchor a1, GeoAnchor a2) {
            this.anchor1 = a1;
            this.anchor2 = a2;
        }

        public GeoAnchor getAnchor1() {
            return anchor1;
        }

        void setAnchor1(GeoAnchor anchor1) {
            this.anchor1 = anchor1;
        }

        public GeoAnchor getAnchor2() {
            return anchor2;
        }

        void setAnchor2(GeoAnchor anchor2) {
            this.anchor2 = anchor2;
        }
    }

    // Length of 1 degree in meters for Lat and Long.
    private static final double METERS_PER_DEGREE = 111111.1;
    private double sinAngle,cosAngle;

    // Cached starting point for calculations. In Lat/Long and XY
    private GeoPoint geoOrigin;
    private double latScale,lonScale;
    private XYPoint mapAnchor1;

    private TBCoordinateSystem coordsys;
    private double xyPerMeter;
    private double rotation;
    private AnchorPair anchors;
    private boolean inverted;
    private double inverse;

    /**
     * Create a converter which gets initialized with an AnchorPair, the specification
     * of the coordinate system being used and the ability to handle mapped inversion.
     * Geo to XY calculations are then possible.
     */
    public TBCoordinateConverter(AnchorPair anchors, TBCoordinateSystem coordsys, boolean inverted) {
        // inverse is +1 or -1. It multiplies every XY y difference here and in both conversions,
        // so a flipped y axis round-trips.
        inverse = inverted ? -1 : 1;
        this.inverted = inverted;
        this.coordsys = coordsys;
        this.anchors = anchors;
        // latScale and lonScale must be set before the projections below, which use them.
        this.geoOrigin = anchors.getAnchor1().getGeo();
        if (coordsys == TBCoordinateSystem.TBCoordinateDegree) {
            latScale = METERS_PER_DEGREE;
            // Longitude degrees shrink with latitude. At an origin latitude of 60°, cos is 0.5, so
            // one degree of longitude is about 55555.55 m while one degree of latitude stays
            // 111111.1 m.
            lonScale = METERS_PER_DEGREE * Math.cos(deg2rad(geoOrigin.getLatitude()));
        } else {
            latScale = 1;
            lonScale = 1;
        }


        // Projecting the origin itself always gives (0, 0).
        mapAnchor1 = ProjectedPointForCoordinate(geoOrigin);
        XYPoint mapAnchor2 = ProjectedPointForCoordinate(anchors.getAnchor2().getGeo());
        double mapDX = mapAnchor2.getX() - mapAnchor1.getX();
        double mapDY = mapAnchor2.getY() - mapAnchor1.getY();
        double mapDistance = Math.hypot(mapDX,mapDY);  // the projected distance between two points

        double xDistance = anchors.getAnchor2().getXy().getX() - anchors.getAnchor1().getXy().getX();
        double yDistance = inverse * (anchors.getAnchor2().getXy().getY() - anchors.getAnchor1().getXy().getY());
        double xyDistance = Math.hypot(xDistance,yDistance);  // the scaled distance between two points, reverse y if inverted
        // If both anchors share a geo point, mapDistance is zero and the scale becomes infinite or
        // NaN; TBFloor.validCoordsys screens that case. Example: anchors 100 m and 250 XY units
        // apart give 2.5 units per meter.
        xyPerMeter = (xyDistance / mapDistance);  // scaling factor from one to the other

        double angleFromEast = Math.atan2(mapDY, mapDX);
        double angleFromHorizontal =  Math.atan2(yDistance, xDistance);
        // This is the angle between the anchor1-to-anchor2 vector in XY and the same vector in
        // projected meters. Only its sine and cosine are kept.
        rotation = angleFromEast - angleFromHorizontal;
        sinAngle = Math.sin(rotation);
        cosAngle = Math.cos(rotation);
    }

    /**
     * Pi is written to ten decimal places here rather than taken from Math.PI.
     */
    double deg2rad(double deg) {
        return 3.1415926536 * deg / 180.0;
    }

    /**
     * Convert a lat/long coordinate to the local XY coordinate system.
     */
    public XYPoint ProjectedPointForCoordinate(GeoPoint ll)
    {
        // Equirectangular offset from geoOrigin. In degree mode a point 0.001° north of the origin
        // gives y ≈ 111.1. In meter mode both scales are 1.
        return new XYPoint((ll.getLongitude() - geoOrigin.getLongitude()) * lonScale,
                    (ll.getLatitude() - geoOrigin.getLatitude()) * latScale);
    }

    /**
     * Convert a local XY coordinate to a lat/long GeoPoint
     */
    public GeoPoint CoordinateForProjectedPoint(XYPoint xy)
    {
        // This undoes ProjectedPointForCoordinate. GeoPoint takes longitude first, then latitude.
        return new GeoPoint((xy.getX()/lonScale) + geoOrigin.getLongitude(),
                             (xy.getY()/latScale) + geoOrigin.getLatitude());
    }

    /**
     * Convert a lat/long point to an XY point
     */
    public XYPoint xyFromGeo(GeoPoint geoPoint) {
        // Order: project, offset from the origin, scale to XY units, rotate, then reapply the y
        // flip and add anchor1's XY.
        XYPoint fix = ProjectedPointForCoordinate(geoPoint);
        double mapDX = fix.getX() - mapAnchor1.getX();
        double mapDY = fix.getY() - mapAnchor1.getY();
        mapDX *= xyPerMeter;
        mapDY *= xyPerMeter;
        // geoFromXY applies the transpose of this matrix, so the two conversions undo each other.
        double xyDX = cosAngle * mapDX + sinAngle * mapDY;
        double xyDY = -sinAngle * mapDX + cosAngle * mapDY;
        return new XYPoint(anchors.getAnchor1().getXy().getX() + xyDX,
                           anchors.getAnchor1().getXy().getY() + inverse * xyDY);
    }

    /**
     * Convert an XY point to lat/long
     */
    public GeoPoint geoFromXY(XYPoint xyPoint) {
        // Reverses xyFromGeo in the opposite order: remove anchor1's XY and the y flip, rotate
        // back, divide out the scale, unproject.
        double xyDX = xyPoint.getX() - anchors.getAnchor1().getXy().getX();
        double xyDY = inverse * (xyPoint.getY() - anchors.getAnchor1().getXy().getY());
        double mapDX = cosAngle * xyDX + -sinAngle * xyDY;
        double mapDY = sinAngle * xyDX + cosAngle * xyDY;
        mapDX /= xyPerMeter;
        mapDY /= xyPerMeter;
        XYPoint fix = new XYPoint(mapAnchor1.getX() + mapDX, mapAnchor1.getY() + mapDY);
        return CoordinateForProjectedPoint(fix);
    }

    /**
     * Is the converter inverted?
     */
    public boolean inverted() {
        // Derived from the constructor's flag through inverse.
        return inverse == -1;
    }

    /**
     * A test method for doing math verification
     */
    static void test() {
        // The anchors are one degree apart in each direction and the probe lies midway between
        // them. The logged longitude and latitude should come back close to -119.5 and 45.5.
        GeoPoint g0 = new GeoPoint( -120 , 46 );
        GeoPoint g1  = new GeoPoint( -119 , 45 );
        XYPoint p0 = new XYPoint( 0, 0 );
        XYPoint p1  = new XYPoint( 78847 , -111132 );
        GeoAnchor geoAnchor1 = new GeoAnchor(g0, p0);
        GeoAnchor geoAnchor2 = new GeoAnchor(g1, p1);

        AnchorPair anchors = new AnchorPair(geoAnchor1, geoAnchor2);
        TBCoordinateConverter conv = new TBCoordinateConverter( anchors, TBCoordinateSystem.TBCoordinateDegree, false);
        GeoPoint g2 = new GeoPoint(-119.5, 45.5);
        XYPoint ptXY = conv.xyFromGeo(g2);
        GeoPoint ptGeo = conv.geoFromXY(ptXY);
        Log.i("ptXY: x", "" +ptXY.getX()  );
        Log.i("ptXY: y", "" + ptXY.getY());
        Log.i("ptXY: longitude", "" +ptGeo.getLongitude()  );
        Log.i("ptXY: latitude", "" +ptGeo.getLatitude()  );
    }

    /**
     * The XY units per meter scaling.
     */
    public double getScale() { return xyPerMeter; }

    // Getter/Setter methods

    TBCoordinateSystem getCoordsys() {
        return coordsys;
    }

    /**
     * These setters change only the stored fields. latScale, lonScale, xyPerMeter and rotation
     * keep the values computed in the constructor.
     */
    void setCoordsys(TBCoordinateSystem coordsys) {
        this.coordsys = coordsys;
    }

    GeoPoint getGeoOrigin() {
        return geoOrigin;
    }

    void setGeoOrigin(GeoPoint geoOrigin) {
        this.geoOrigin = geoOrigin;
    }

    XYPoint getMapAnchor1() {
        return mapAnchor1;
    }

    void setMapAnchor1(XYPoint mapAnchor1) {
        this.mapAnchor1 = mapAnchor1;
    }

    AnchorPair getAnchors() {
        return anchors;
    }

    void setAnchors(AnchorPair anchors) {
        this.anchors = anchors;
    }

    boolean isInverted() {
        return inverted;
    }

    void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
