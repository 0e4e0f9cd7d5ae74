/*
 * Maps an action type name to a factory that builds TBActionUI objects, which then show the action
 * or post its notification. Subclasses describe their settings as Fields, whose url entries feed
 * getExternalUrls.
 */
package com.prinonix.beaconlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class TBActionUIFactory {

	abstract public TBActionUI createActionUI(Intent actionintent);
	abstract public boolean hasUserInterface();
	abstract public String typeName();
	
	public static class Field { 
		public String name; public String prompt; public String type; 
		public Field(String name, String prompt, String type) {
			this.name = name;
			this.prompt = prompt;
			this.type = type;			
		}
	} 
	abstract public List<Field> settingDefs();
	
	/**
	 * Adds each url-type setting that starts with http and has no $( macro, since macros are only
	 * filled in when the action fires.
	 */
	void getExternalUrls(TBAction action, List<String> urls)
	{
		for (Field field : settingDefs()) {
			if (field.type.equals("url")) {
				String value = action.getSetting(field.name);
				if (value != null && value.startsWith("http") &&
						!value.contains("$("))
					urls.add(value);
			}
		}
	}
	
	@Deprecated
	public TBActionUI createActionUI(TBQueueItem queueItem) {
		return null;
	}
	
	private static TBWebViewActionFactory webViewFactory = null;

	/**
	 * The factory that getFactory gives for "WebView" from now on, such as one that opens the
	 * host app's own web view activity.
	 */
	public static void setWebViewFactory(TBWebViewActionFactory factory) {
		webViewFactory = factory;
	}

	public static TBActionUIFactory getFactory(String type) {
		TBActionUIFactory factory;
		// Unlisted names, including None, get TBNoneActionFactory.
		switch (type) {
		case "WebView":
			// Each call builds a new factory, except a WebView factory set through
			// setWebViewFactory, which is shared.
			factory = (webViewFactory != null) ? webViewFactory : new TBWebViewActionFactory();
			break;
		
		case "WebService":
			factory = new TBWebServiceActionFactory();
			break;
			
		case "Message":
			factory = new TBMessageActionFactory();
			break;
			
		case "Coupon":
			factory = new TBCouponActionFactory();
			break;
		
		case "None":
		default:
			factory = new TBNoneActionFactory();
			break;
		}
		return factory;
	}
	
	/**
	 * showActionUI and sendNotification both go through createActionUI with the broadcast intent,
	 * and the factory keeps no reference to the UI it gets.
	 */
	public void showActionUI(Activity activity, Intent actionintent) {
		TBActionUI actionui = createActionUI(actionintent);
		actionui.showActionUI(activity, actionintent);
	}
	
	public void sendNotification(Context context, Intent actionintent) {
		TBActionUI actionui = createActionUI(actionintent);
		actionui.sendNotification(context, actionintent);
	}
	
}
