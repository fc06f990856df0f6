/*
 * Holds the app's store state and converts it to and from JSON. The string constructor reads each
 * of the three keys only when it is present and leaves absent ones null. toJSONObject writes enum
 * names so that valueOf can read them back. CREATOR rebuilds an instance from stored bytes.
 */
package com.pelvaro.sdk.apputils.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's state on the store: enabled or not, its subscription and its resource id. Stored in
 * secure storage under "AppState".
 */
public class AppState implements ExtJsonObject.IObjectWriter {

	public enum ApplicationState {
		UNKNOWN, ENABLED, DISABLED, NOT_FOUND
	}

	public enum AppSubscriptionState {
		MissingSubscription, notSubscribed, subscribed, denied
	}

	public static final ExtJsonObject.IObjectCreator<AppState> CREATOR = bytes -> new AppState(new String(bytes));

	private ApplicationState applicationState;
	private AppSubscriptionState appSubscriptionState;
	private String appResourceId;

	public AppState() {
	}

	public AppState(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		// valueOf throws IllegalArgumentException for a name that is not in the enum, so an
		// unknown stored state fails the whole constructor rather than becoming null.
		applicationState = object.has("applicationState")
				? ApplicationState.valueOf(object.getString("applicationState")) : null;
		appSubscriptionState = object.has("appSubscriptionState")
				? AppSubscriptionState.valueOf(object.getString("appSubscriptionState")) : null;
		appResourceId = object.has("appResourceId") ? object.getString("appResourceId") : null;
	}

	public ApplicationState getApplicationState() {
		return applicationState;
	}

	public void setApplicationState(ApplicationState applicationState) {
		this.applicationState = applicationState;
	}

	public AppSubscriptionState getAppSubscriptionState() {
		return appSubscriptionState;
	}

	public void setAppSubscriptionState(AppSubscriptionState appSubscriptionState) {
		this.appSubscriptionState = appSubscriptionState;
	}

	public String getAppResourceId() {
		return appResourceId;
	}

	public void setAppResourceId(String appResourceId) {
		this.appResourceId = appResourceId;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject object = new JSONObject();
		if (applicationState != null) {
			object.put("applicationState", applicationState.name());
		}
		if (appSubscriptionState != null) {
			object.put("appSubscriptionState", appSubscriptionState.name());
		}
		// Unlike the enums, this is written without a null check. org.json's put removes the key
		// for a null value, so a null id is left out and reads back as null.
		object.put("appResourceId", appResourceId);
		return object;
	}
}
