/*
 * Turns region, beacon, area, floor and action objects into ContentValues for database writes,
 * using the same column names that TableRow reads back. Beacon, area and floor rows take the
 * owning region as a second argument and store its id in region_id, which links each child row to
 * a region row built by regionValues. Each static method returns a new ContentValues, so nothing
 * is shared between calls.
 */
package com.prinonix.beaconlib;

import android.content.ContentValues;

import org.json.JSONException;

class TableValues {
	public static ContentValues regionValues(TBRegion region) {
		ContentValues regionValue = new ContentValues();
		regionValue.put("region_id", region.getObjectId());
		regionValue.put("uuid", region.getUuid());
		regionValue.put("region_name", region.getName());
		// Unlike beacons and areas, the region's location is read without a null check, so a
		// region must have its location set before it is saved.
		regionValue.put("lon", region.getLocation().getLongitude());
		regionValue.put("lat", region.getLocation().getLatitude());
		regionValue.put("radius", region.getRadius());
		regionValue.put("class", region.getClassTags());
		regionValue.put("district", region.getDistrict());
		regionValue.put("territory", region.getTerritory());
		return regionValue;
	}
	
	public static ContentValues beaconValues(TBBeacon beacon, TBRegion region) {
		ContentValues beaconValue = new ContentValues();
		beaconValue.put("beacon_id", beacon.getObjectId());
		beaconValue.put("beacon_name", beacon.getName());
		beaconValue.put("major", beacon.getMajor());
		beaconValue.put("minor", beacon.getMinor());
		beaconValue.put("region_id", region.getObjectId());
		beaconValue.put("floor_id", beacon.getFloorId());
		// Without a location, the latitude and longitude keys are left out, so those columns get
		// no value from this row.
		if(beacon.getLocation() != null) {
			beaconValue.put("latitude", beacon.getLocation().getLatitude());
			beaconValue.put("longitude", beacon.getLocation().getLongitude());
		}
		beaconValue.put("power", beacon.getMeasuredPower());
		beaconValue.put("latency", beacon.getLatency());
		beaconValue.put("class", beacon.getClassTags());
		return beaconValue;
	}

	
	public static ContentValues areaValues(TBArea area, TBRegion region) {
		ContentValues areaValue = new ContentValues();
		areaValue.put("area_id", area.getObjectId());
		areaValue.put("area_name", area.getName());
		areaValue.put("region_id", region.getObjectId());
		areaValue.put("floor_id", area.getFloorId());
		if(area.getLocation() != null) {
			areaValue.put("latitude", area.getLocation().getLatitude());
			areaValue.put("longitude", area.getLocation().getLongitude());
		}
		areaValue.put("class", area.getClassTags());
		// If the geometry can't be serialised, the column gets an empty string; TableRow.getArea
		// then fails to parse it and leaves the area's geometry unset.
		try {
			areaValue.put("geometry", area.geometryJSON().toString());
		} catch (JSONException e) {
			areaValue.put("geometry", "");
		}
		return areaValue;
	}

	
	public static ContentValues floorValues(TBFloor floor, TBRegion region) {
		ContentValues floorValue = new ContentValues();
		floorValue.put("floor_id", floor.getObjectId());
		floorValue.put("region_id", region.getObjectId());
		floorValue.put("floor_name", floor.getName());
		floorValue.put("url", floor.getFloorPlanName());
		floorValue.put("maskUrl", floor.getFloorMaskName());
		// Both anchors, and each anchor's geo and xy points, are read without null checks, so a
		// floor needs both anchors fully set before it is saved.
		floorValue.put("anchor1_latitude", floor.getAnchor1().getGeo().getLatitude());
		floorValue.put("anchor1_longitude", floor.getAnchor1().getGeo().getLongitude());
		floorValue.put("anchor1_x", floor.getAnchor1().getXy().getX());
		floorValue.put("anchor1_y", floor.getAnchor1().getXy().getY());
		floorValue.put("anchor2_latitude", floor.getAnchor2().getGeo().getLatitude());
		floorValue.put("anchor2_longitude", floor.getAnchor2().getGeo().getLongitude());
		floorValue.put("anchor2_x", floor.getAnchor2().getXy().getX());
		floorValue.put("anchor2_y", floor.getAnchor2().getXy().getY());
		floorValue.put("class", floor.getClassTags());
		// This is stored as the enum's toString text and read back by TableRow.getFloor with
		// valueOf, so both must give the same name for the floor to load again.
		floorValue.put("coordsys", floor.getCoordinateSystem().toString());
		return floorValue;
	}
	
	public static ContentValues actionValues(TBAction action) {
		ContentValues actionValue = new ContentValues();
		actionValue.put("action_id", action.getObjectId());
		actionValue.put("name", action.getName());
		actionValue.put("typename", action.getTypeName());
		actionValue.put("class", action.getClassTags());
		return actionValue;
	}

}
