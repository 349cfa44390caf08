/*
 * Base for upload records: holds one JSON object that subclasses fill by key path through
 * setString, and getAsJSON serializes it. The constructor always writes the app id first.
 */
package com.talletia.statistics.sdk.offline;

import com.talletia.statistics.sdk.GlobalInfo;
import com.talletia.statistics.sdk.Log;
import com.talletia.statistics.sdk.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Payload {
	protected JSONObject root;

	public Payload() {
		root = new JSONObject();
		// On failure the error is only logged; root already exists, so the object stays usable.
		try {
			setString(GlobalInfo.apiKey, Constants.APPID);
		} catch (JSONException e1) {
			Log.e("Exception setting date.", e1);
		}
	}

	public String getAsJSON() {
		return root.toString();
	}

	public void setVersionInfo() throws JSONException {
		setString("statistics V2.0.0","sdk_version");
	}

	public void setDeviceInfo() throws JSONException {
		setString("Android", "device", "os_name");
		setString(android.os.Build.VERSION.RELEASE, "device", "os_version");
		setString(android.os.Build.VERSION.INCREMENTAL, "device", "os_build");
		setString(android.os.Build.MANUFACTURER, "device", "manufacturer");
		setString(android.os.Build.MODEL, "device", "model");
		setString(android.os.Build.PRODUCT, "device", "product");
		setString(android.os.Build.BRAND, "device", "brand");
		setString(android.os.Build.DEVICE, "device", "device");
		setString(GlobalInfo.currentCarrier, "device", "current_carrier");
		// The stored network type is turned into its text form before being written.
		String conType = Constants.networkTypeAsString(GlobalInfo.networkType);
		setString(conType, "device", "network_type");
		setString(GlobalInfo.imei, "device", Constants.IMEI);
	}

	/**
	 * Treats tree as a path: each key but the last is descended into and created as an empty
	 * object if missing, and the last key gets value, replacing any old one. Example:
	 * setString("x", "device", "model") gives {"device":{"model":"x"}}. An empty tree changes
	 * nothing. An intermediate key holding a non-object makes getJSONObject throw. A null value
	 * removes the key.
	 */
	public void setString(String value, String... tree) throws JSONException {
		JSONObject op = root;
		for (int i = 0; i < tree.length; i++) {
			String t = tree[i];
			if (i == tree.length - 1) {
				op.put(t, value);
			} else if (op.has(t)) {
				op = op.getJSONObject(t);
			} else {
				JSONObject returnObj = new JSONObject();
				op.put(t, returnObj);
				op = returnObj;
			}
		}
	}

	/**
	 * Replaces any earlier Events array; a failure is only printed.
	 */
	public void putEventArray(JSONArray array) {
		try {
			root.put("Events",array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
