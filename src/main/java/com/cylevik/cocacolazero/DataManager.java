/*
 * Plain holder with no logic of its own: setters store the reference and getters return that same
 * object. A list passed to setStatusList is shared, not copied, so changes made through it are
 * seen by later callers. Fields stay null until something sets them, and nothing here checks for
 * that.
 */
package com.cylevik.cocacolazero;

import com.cylevik.cocacolazero.listeners.DashboardListener;
import com.cylevik.cocacolazero.listeners.OnPictureLoaded;
import com.cylevik.cocacolazero.models.Config;
import com.cylevik.cocacolazero.models.StatusObject;

import java.util.ArrayList;

/**
 * App-wide state held by CocaColaApp: the signed-in user, the server's config, the cached
 * statuses and the screens listening for data and pictures.
 */
public class DataManager {

	public DashboardListener dashboardListener;

	private String fbId;
	private String fbName;
	private Config config;
	private ArrayList<StatusObject> statusList;
	/**
	 * Set through setPicuterDoneListener and read back through getPickImageListener; the two names
	 * differ but both refer to this field.
	 */
	private OnPictureLoaded pickImageListener;

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public void setfbName(String fbName) {
		this.fbName = fbName;
	}

	public String getFbName() {
		return fbName;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public Config getConfig() {
		return config;
	}

	public void setStatusList(ArrayList<StatusObject> statusList) {
		this.statusList = statusList;
	}

	public ArrayList<StatusObject> getStatusList() {
		return statusList;
	}

	public void setDashboardListener(DashboardListener listener) {
		this.dashboardListener = listener;
	}

	public void setPicuterDoneListener(OnPictureLoaded listener) {
		this.pickImageListener = listener;
	}

	public OnPictureLoaded getPickImageListener() {
		return pickImageListener;
	}
}
