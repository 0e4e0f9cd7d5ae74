/*
 * Models one beacon action: a type name, a bag of string settings and a list of selector strings
 * that decide which objects it applies to. An action is built either from a type name, which sets
 * defaults of enter trigger, once condition and an expiry of 60, or from a JSON record whose extra
 * keys all become settings. Typed getters and setters keep integers, longs and booleans in the
 * same settings, and most setters call updated() only when a stored value changes. toJSON writes
 * the settings back flat beside the type index, type name and selectors.
 */
package com.prinonix.beaconlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TBAction extends TBObject {

	private final static String Tag = "TBBeacon.Action";
	/**
	 * Built lazily by typeNames and shared by every action; its order fixes the numeric type.
	 */
	private static List<String> _typeNames = null;
	
	public static enum ActionCondition {
		ActionConditionAlways, ActionConditionOnce, ActionConditionInterval
	}
	
	private String typeName;
	private TBObjectSettings settings;
	private List<String> selectors;
	private int status;
	
	TBAction() {
		super();
	}
	public TBAction(String typeName) {
		super();
		this.settings = new TBObjectSettings();
		this.selectors = new ArrayList<String>();
		this.typeName = typeName;
		setTrigger(TBTrigger.TBTriggerEnter);
		setCondition(ActionCondition.ActionConditionOnce);
		setExpiry(60);
	}
	TBAction(String typeName, String objectId) {
		super(objectId);
		this.settings = new TBObjectSettings();
		this.selectors = new ArrayList<String>();
		this.typeName = typeName;
		setTrigger(TBTrigger.TBTriggerEnter);
		setCondition(ActionCondition.ActionConditionOnce);
		setExpiry(60);
	}
	
	/**
	 * Every key but name, id, typename and selectors becomes a setting under its own name; url is
	 * also copied to message_url and parameters to params, the keys the queue reads when
	 * broadcasting. A missing typename throws JSONException.
	 */
	TBAction(JSONObject json) throws JSONException {
		super(json);
		Set<String> names = new HashSet<String>();
		names.addAll(Arrays.asList("name", "id", "typename", "selectors"));
		this.settings = new TBObjectSettings();
		for (Iterator<String> iter = json.keys(); iter.hasNext();) {
			String key = iter.next();
			if (!names.contains(key)) {
				if (key.equals("url")) {
					this.settings.put("message_url", json.getString(key));
				}
				else
				if (key.equals("parameters")) {
					this.settings.put("params", json.getString(key));
				}
				this.settings.put(key, json.get(key));
			}
		}
		this.typeName = json.getString("typename");
		String parameters = this.settings.get("params");
		// Params containing coupon_image force the Coupon type, whatever typename says.
		if(parameters != null && parameters.contains("coupon_image"))
			this.typeName = "Coupon";
			
		this.selectors = new ArrayList<String>();
		if (json.has("selectors")) {
			JSONArray selectorArray = json.getJSONArray("selectors");
			for (int i=0; i<selectorArray.length(); i++) {
				addSelector(selectorArray.getString(i));
			}
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		for (String key : this.settings.allKeys()) 
			json.put(key, this.settings.get(key));
		// Type is the name's position in typeNames, so Coupon gives 4 and an unlisted name gives
		// -1.
		json.put("type", typeNames().indexOf(this.typeName));
		json.put("typeName", this.typeName);
		JSONArray sels = new JSONArray();
		for (String sel : selectors)
			sels.put(sel);
		json.put("selectors", sels);
		return json;
	}
	
	@Override
	public TBObjectType getObjectType() {
		return TBObjectType.TBObjectTypeAction;
	}
	
	public void putSetting(String name, Object value) {
		// Stores only a real change, including null over a set value, so equal writes do not call
		// updated().
		if ((value == null && this.settings.get(name) != null) ||
			(value != null && !value.equals(this.settings.get(name)))) {
			this.settings.put(name, value);
			updated();
		}
	}
	public String getSetting(String name) {
		return this.settings.get(name);
	}
	public void addSelector(String selector) { this.selectors.add(selector); }
	public void removeSelector(String selector) {
		// Only the first equal selector is removed.
		int i = this.selectors.indexOf(selector);
		if (i != -1) 
			this.selectors.remove(i);
	}
	public void clearSelectors() {
		this.selectors.removeAll(this.selectors);
	}
	
	/**
	 * True as soon as any selector matches; an empty list matches nothing. Each selector string is
	 * parsed anew on every call.
	 */
	public boolean selects(TBObject o) {
		boolean matched = false;
		for (String selector : this.selectors)
			if (new TBSelector(selector).matches(o, null)) {
				matched = true; 
				break;
			}
		return matched;
	}

	int interval()
	{
		return this.settings.intForKey("interval");
	}
	
	void setInterval(int value) {
		if (interval() != value && this.settings.setIntForKey("interval", value)) {
			updated();
		}
	}
	
	int expiry()
	{
		return this.settings.intForKey("expiry");
	}
	void setExpiry(int value) {
		if (expiry() != value && this.settings.setIntForKey("expiry", value)) {
			updated();
		}
	}
	
	int getDwell()
	{
		return this.settings.intForKey("dwell");
	}
	void setDwell(int value) {
		if (getDwell() != value && this.settings.setIntForKey("dwell", value)) {
			updated();
		}
	}
	long minDate() { return this.settings.longForKey("min_date"); }
	void setMinDate(long minDate) { if (this.settings.setLongForKey("min_date",  minDate)) updated(); }

	long maxDate() { return this.settings.longForKey("max_date"); }
	void setMaxDate(long maxDate) { if (this.settings.setLongForKey("max_date",  maxDate)) updated(); }
	
	void setIsBlocking(boolean isBlocking)
	{
		this.settings.setBoolForKey("blocking", isBlocking);
	}
	boolean isBlocking()
	{
		// An unset flag counts as blocking; only a stored false makes the action non-blocking.
		return this.settings.get("blocking") == null || this.settings.boolForKey("blocking");
	}
	
	String appParameters()
	{
		return this.settings.get("params", "");
	}
	void setAppParameters(String params)
	{
		this.settings.put("params", params);
	}
	void setFireIfActionVisible(String actionName)
	{
		this.settings.put("fireifvisible", actionName);
	}
	String fireIfActionVisible() {
		return this.settings.get("fireifvisible", "");
	}

	List<String> typeNames()
	{
		if (_typeNames == null) {
			_typeNames = new ArrayList<String>();
			_typeNames.addAll(Arrays.asList("none","Message","WebView","HTMLView", "Coupon", "Stamp", "WebService"));
		}
		return _typeNames;
	}
	
	TBTrigger trigger()
	{
		// Trigger and condition are stored as enum ordinals and read back by index, so reordering
		// the enum constants changes what stored actions mean.
		return TBTrigger.values()[this.settings.intForKey("trigger")];
	}
	
	void setTrigger(TBTrigger trigger) {
		if (trigger() != trigger && this.settings.setIntForKey("trigger", trigger.ordinal())) {
			updated();
		}
	}
	
	ActionCondition condition() {
		return ActionCondition.values()[this.settings.intForKey("condition")];
	}
	
	void setCondition(ActionCondition condition) {
		if (condition() != condition && this.settings.setIntForKey("condition",  condition.ordinal())) {
			updated();
		}
	}
	
	/**
	 * Status lives outside settings, so toJSON does not write it.
	 */
	int getStatus() {
		return status;
	}
	void setStatus(int status) {
		this.status = status;
	}
	
	public List<String> getSelectors() {
		// Returns the live list, so changes made by the caller alter what selects() matches.
		return selectors;
	}
	
	@Override
	public String getTypeName() {
		return this.typeName;
	}
	
	public String getSoundName() {
		return this.settings.get("sound");
	} 
	
	public void setSoundName(String soundName) {
		this.settings.put("sound", soundName);
	}
	
	public List<String> getSettingsKeys() {
		return this.settings.allKeys();
	}
}
