/*
 * Talks to the backend through JSON requests made by makeJsonRequest, which joins serviceURL with
 * a path and adds the stored username, password and commTimeout, with 5 when unset. registerDevice
 * sends a PUT with device and app fields to devices/<id>, making and storing a device id first
 * when none exists. loadActionsForRegion fetches one region's actions and replaces that region's
 * stored actions with them. It then fetches each coupon action's page in the background and saves
 * a trimmed HTML copy in place of that action's message_url.
 */
package com.prinonix.beaconlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TBBeaconManagerService {
	private final static String tag = "TBBeacon.Manager";
    private Context context;
    private boolean loadingBeacons;
    private List<String> listRegionId;
    private Map<String, Object> actionCache;
    private int allowedNotifications;

    public TBBeaconManagerService(Context context) {
        this.context = context;
    }

    /**
     * A new deviceId is only put into the passed settings here; it is saved when the caller saves
     * those settings.
     */
    public static void registerDevice(final Context context, final TBSettings settings) {
    	String id = settings.get("deviceId");
    	if (id == null) {
    		id = TBUtils.getDeviceId(context);
    		settings.put("deviceId", id);
    	}

    	JSONObject login = new JSONObject();
    	try {
    		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    		// With no Bluetooth adapter the device name sent is "simulator".
    		String name = (adapter != null) ? adapter.getName() : "simulator";
			login.put("id", id);
			login.put("device_name", name);
			login.put("device_type", Build.MODEL);
			login.put("device_os_version", Build.VERSION.RELEASE);
			// Maps settings keys to request field names; only settings with a value are sent, e.g.
			// userId "u1" becomes "user_id": "u1".
			Map<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("appData", "app_data");
			fieldMap.put("appId", "app_id");
			fieldMap.put("appVersion", "app_version");
			fieldMap.put("userId", "user_id");
			fieldMap.put("userClass", "user_class");
			fieldMap.put("libVersion", "lib_version");
			for (String field: fieldMap.keySet()) {
				String value = settings.get(field);
				if (value != null) login.put(fieldMap.get(field), value);
			}
		} catch (JSONException e) {}

    	String r = String.format("devices/%s", id);
    	TBJsonRequest request = makeJsonRequest(TBHttpRequest.Method.PUT, r, settings);
    	// Both callbacks only log, so a failed registration doesn't stop the caller from going on.
    	request.send(login, new Callback<JSONObject>() {
			@Override
			public void run(JSONObject json) {
				Log.i(tag, "Device registered");
			}
		},
		new Callback<String>() {
			@Override
			public void run(String err) {
				Log.e("error ", ((err == null) ? "Unknonwn error" : err));
			}
		});
    }
    
    public static TBJsonRequest makeJsonRequest(int method, String path, TBSettings settings) {
    	// serviceURL and path are joined with nothing between them, so serviceURL must end with a
    	// slash; e.g. "X/" and "devices/42" give "X/devices/42".
    	TBJsonRequest request = new TBJsonRequest(method, String.format("%s%s", settings.get("serviceURL"), path));
    	request.setAuth(settings.get("username"), settings.get("password"));
    	request.setTimeout(settings.intForKey("commTimeout", 5));
    	return request;
    }
    
    public void loadActionsForRegion(final TBRegion region, final Callback<TBRegion> success, final Callback<String> error) {
    	final TBSettings settings = new TBSettings(context);
    	String userclass = settings.get("userClass");
    	Log.i("load actions ", region.getName());
    	// Unset optional parts become empty strings; e.g. region r1 with userClass gold and no
    	// userId gives actions?regions=r1&userclass=gold.
    	if (userclass == null) userclass = "";
    	else userclass = "&userclass=" + TBHttpRequest.URLEncodedString(userclass);
    	String userid = settings.get("userId");
    	if (userid == null) userid = ""; else userid = "&userid=" + TBHttpRequest.URLEncodedString(userid);
    	String r = String.format("actions?regions=%s%s%s", TBHttpRequest.URLEncodedString(region.getObjectId()), userclass, userid);
        TBJsonRequest request = makeJsonRequest(TBHttpRequest.Method.GET, r, settings);
    	request.send(null, new Callback<JSONObject>() {
			@Override
			public void run(JSONObject json) {
				try {
					// Any status other than 1 goes to error with the server's message, or
					// "Unspecified error" when it has none.
					if (json.getInt("status") == 1) {
						List<TBAction> list = new ArrayList<TBAction>();
						JSONArray actions = json.getJSONArray("actions");
						for (int ia=0; ia < actions.length(); ++ia) {
							Log.v(tag, actions.getJSONObject(ia).toString(3));
							TBAction action = new TBAction(actions.getJSONObject(ia));
							list.add(action);
						}
						// Actions are saved before any coupon rewrite starts, because each rewrite
						// later saves over its own stored action.
						saveActions(list, region.getObjectId());
						for (TBAction action: list) {
							rewriteCoupon(action, region.getObjectId(), settings);
						}
						// success runs once the list is saved, without waiting for the background
						// coupon rewrites.
						success.run(region);
					} else {
						error.run(json.optString("message", "Unspecified error"));
					}
				} catch (JSONException e) {
					// A missing or malformed field in the reply sends its message to error; if it
					// fails before saveActions, nothing is stored.
					error.run(e.getMessage());
				}
			}
		},
		new Callback<String>() {
			@Override
			public void run(String err) {
				error.run(err);
			}
		});
    }
    
    /**
     * Only actions whose message_url contains action=coupon are rewritten; the page is fetched in
     * an AsyncTask and the result is stored in onPostExecute.
     */
    void rewriteCoupon(TBAction action, final String regionId, TBSettings settings) {
        String url = action.getSetting("message_url");
        if (url.contains("action=coupon")) {
        	AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... param) {
					String html = null;
					String url = param[0];
					try {
						Document doc = Jsoup.connect(url).get();
						Elements cards = doc.select("#card_front");
						// The page is used only when exactly one #card_front exists; otherwise
						// html stays null and onPostExecute changes nothing.
						if (cards.size() == 1) {
							Element card = cards.get(0);
							Elements login = card.select("#coupon_login");
							// The login block and #coupon_image_p4 are removed from the card
							// before it is copied out.
							login.remove();
							Elements p4 = card.select("#coupon_image_p4");
							p4.remove();
							String cardHtml = card.outerHtml();
							String logoHtml = "";
							Elements logo = doc.select("#logo_div");
							// With no #logo_div on the page, a built-in logo block is used.
							if (logo.size() > 0) logoHtml = logo.outerHtml();
							else logoHtml = "<div id='logo_div'><img id='mz_logo' src='http://coupons.example/images/Logo.png'></div>";

							String bannerHtml = "";
							Elements banner = doc.select("#banner");
							if (banner.size() > 0) bannerHtml = banner.outerHtml();

							String style = "<style>#coupon_image{height:100px;} #card_front{margin:10px;padding:10px;border:1px solid #e5e5e5;border-radius:4px;}"
									+ "#banner { height: 45px !important; background-color: #000000 !important; font-family: HELVETICA !important; font-size: 8pt !important; "
									+ "font-weight: normal !important; font-style: normal !important; color: #000000 !important; text-align: left !important; }"
									+ "#banner_img { width: 100%; height: 100%; }"
									+ "@media only screen and (min-width : 799px) {#banner_img { width: 320px; height: 100%; margin-left: auto; margin-right: auto; display: block; } }"
									+ "#banner_text { padding-top: 10px; }#logo_div { padding-top: 3px; display: block;text-align: center; }</style>";
							// Builds a standalone page from the inline style, then logo, banner
							// and card, centred in that order.
							html = "<html><head>" + style + "</head><body style='margin:0;'><center>" + logoHtml + bannerHtml + cardHtml + "</center></body></html>";
						}
					} catch (Exception e) {
					}
					return html;
				}
				
				@Override
				protected void onPostExecute(String html) {
					if (html != null) {
						// The HTML itself replaces the address in message_url, so anything reading
						// that setting for this action gets markup from then on.
						action.putSetting("message_url", html);
						List<TBAction> list = new ArrayList<TBAction>();
						list.add(action);
						// Only this action is replaced; the region's other actions stay.
						new TBBeaconDb(context).saveActions(list, regionId);
					}
				}
			};
			task.execute(url);
        }
    }
    
    /**
     * The region's stored actions are cleaned before saving, so actions the server no longer
     * returns are dropped.
     */
    private void saveActions(List<TBAction> list, String regionId) {
    	TBBeaconDb database =  new TBBeaconDb(context);
        database.cleanActions(regionId);
        database.saveActions(list, regionId);
    }
}
