package com.prinonix.beaconlib;

import android.app.Activity;

/**
 * The params text of a web view action ("name:value;name:value") and the activity that shows it.
 */
public class TBWebViewParameters extends TBActionParameters {
	private Activity activity;

	public TBWebViewParameters(String params, Activity activity) {
		super(params);
		this.activity = activity;
	}

	/**
	 * The "hide_transition" parameter names an anim resource for leaving the screen; without one
	 * the default transition stays.
	 */
	public void setHideTransition() {
		String name = get("hide_transition");
		if (name != null) {
			int animId = activity.getResources().getIdentifier(name, "anim", activity.getPackageName());
			if (animId != 0)
				activity.overridePendingTransition(0, animId);
		}
	}
}
