/*
 * Record of one firing: when, which action, object and trigger.
 */
package com.prinonix.beaconlib;

class TBActionStatus {

	long fired;
	String actionId;
	String objectId;
	TBObject.TBTrigger trigger;
	
}
