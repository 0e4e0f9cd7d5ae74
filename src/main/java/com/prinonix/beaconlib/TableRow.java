/*
 * Wraps a Cursor and reads the columns of its current row by name, turning them into primitives,
 * locations, points, JSON and region, beacon, area and floor objects. TableRow never moves the
 * cursor, so the caller advances it between rows. The column names read here match the ones
 * TableValues writes, so a value stored there comes back through the matching getter here.
 */
package com.prinonix.beaconlib;

import android.database.Cursor;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class simplifies data access from an sqlite3 database
 */
public class TableRow {

	/**
	 * The caller opens, moves and closes this cursor; nothing here closes it.
	 */
	private Cursor cursor;
	
	public TableRow(Cursor cursor) {
		this.cursor = cursor;
	}
	
	/**
	 * Each typed getter looks the column up by name on every call, so the column must be present
	 * in the cursor's result set.
	 */
	public double getDouble(String col) {
		return cursor.getDouble(cursor.getColumnIndex(col));
	}
	
	public long getLong(String col) {
		return cursor.getLong(cursor.getColumnIndex(col));
	}
	
	public String getString(String col) {
		return cursor.getString(cursor.getColumnIndex(col));
	}

	public int getInt(String col) {
		return cursor.getInt(cursor.getColumnIndex(col));
	}
	
	/**
	 * Boolean.valueOf gives true only for the text "true" in any letter case; "1", an empty string
	 * or null all give false.
	 */
	public boolean getBool(String col) {
		return Boolean.valueOf(getString(col));
	}

	public Location getLocation(String latCol, String lonCol) {
		Location locationA = new Location("LocationA");
	    locationA.setLatitude(getDouble(latCol));
	    locationA.setLongitude(getDouble(lonCol));
	    return locationA;
	}

	/**
	 * The longitude column's value is passed as the first constructor argument and the latitude as
	 * the second.
	 */
	public GeoPoint getGeoPoint(String latCol, String lonCol) {
		return new GeoPoint(getDouble(lonCol), getDouble(latCol));
	}

	public XYPoint getXYPoint(String xCol, String yCol) {
		return new XYPoint(getDouble(xCol), getDouble(yCol));
	}
	
	public JSONObject getJSON(String col) throws JSONException {
		return new JSONObject(getString(col));
	}
	
	/* Native model object data extraction functions.
	 * These call the primitive data extraction functions above to fill up
	 * model objects with data.
	 */
	public TBRegion getRegion() {
		TBRegion region = new TBRegion(getString("region_id"));
		region.setName(getString("region_name"));
		region.setUuid(getString("uuid"));
		region.setLocation(getGeoPoint("lat", "lon"));
		region.setRadius(getInt("radius"));
		region.setEnabled(getBool("enabled"));
		region.setClassTags(getString("class"));
		region.setDistrict(getString("district"));
		region.setTerritory(getString("territory"));
		return region;
	}
	
	public TBBeacon getBeacon() {
		TBBeacon beacon = new TBBeacon(getString("beacon_id"));
		beacon.setName(getString("beacon_name"));
		beacon.setMajor(getInt("major"));
		beacon.setMinor(getInt("minor"));
		beacon.setFloorId(getString("floor_id"));
		beacon.setLocation(getGeoPoint("latitude", "longitude"));
		beacon.setMeasuredPower(getDouble("power"));
		beacon.setLatency(getInt("latency"));
		beacon.setClassTags(getString("class"));
		return beacon;
	}

	/**
	 * The region is handed on to setGeometryJSON with the parsed geometry. An empty string, which
	 * areaValues stores when serialising fails, throws JSONException here and takes the catch path
	 * below.
	 */
	public TBArea getArea(TBRegion region) {
		TBArea area = new TBArea(getString("area_id"));
		area.setName(getString("area_name"));
		area.setFloorId(getString("floor_id"));
		area.setLocation(getGeoPoint("latitude", "longitude"));
		area.setClassTags(getString("class"));
		try {
			JSONObject json = getJSON("geometry");
			area.setGeometryJSON(json, region);
			
		} catch (JSONException e) {
			// Leave the geometry unset
		}
		
		return area;
	}

	public TBFloor getFloor() {
		TBFloor floor = new TBFloor(getString("floor_id"));
		floor.setFloorPlanName(getString("url"));
		floor.setFloorMaskName(getString("maskUrl"));
		floor.setName(getString("floor_name"));
		floor.setClassTags(getString("class"));
		
		TBCoordinateConverter.GeoAnchor anchor1 = new TBCoordinateConverter.GeoAnchor();
		anchor1.setGeo(getGeoPoint("anchor1_latitude", "anchor1_longitude"));
		anchor1.setXy(getXYPoint("anchor1_x", "anchor1_y"));
		floor.setAnchor1(anchor1);

		TBCoordinateConverter.GeoAnchor anchor2 = new TBCoordinateConverter.GeoAnchor();
		anchor2.setGeo(getGeoPoint("anchor2_latitude", "anchor2_longitude"));
		anchor2.setXy(getXYPoint("anchor2_x", "anchor2_y"));
		floor.setAnchor2(anchor2);
		
		// valueOf needs the stored text to equal an enum constant's name exactly; any other text
		// throws IllegalArgumentException, and null throws NullPointerException.
		floor.setCoordinateSystem(TBCoordinateConverter.TBCoordinateSystem.valueOf(getString("coordsys")));
		
		return floor;
	}

	/**
	 * Builds a map from column name to value for the current row, reading by column index:
	 * integers become Long, floats Double and text String, while null or blob columns map to null.
	 * If two columns share a name, only the later column's value is kept.
	 */
	public Map<String, Object> getRecord() {
		 String[] columnNames = cursor.getColumnNames();
		 Map<String, Object> rec = new HashMap<String, Object>();
		 
		 for (int i = 0; i < columnNames.length; i++) {
			Object val = null; 
			switch(cursor.getType(i)) {
			case Cursor.FIELD_TYPE_STRING:
				val = cursor.getString(i);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				val = cursor.getLong(i);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				val = cursor.getDouble(i);
				break;
			default: ;
			}
			
			rec.put(columnNames[i], val);
		}
		return rec;
	}

}
