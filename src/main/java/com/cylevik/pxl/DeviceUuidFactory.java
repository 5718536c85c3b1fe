package com.cylevik.pxl;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * A UUID for the device: made from ANDROID_ID, else a random one kept in the tracker's
 * settings.
 */
class DeviceUuidFactory {

	private static final String DEVICE_ID = "device_uuid";
	private final UUID uuid;

	DeviceUuidFactory(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId != null) {
			uuid = UUID.nameUUIDFromBytes(androidId.getBytes());
		} else {
			String kept = Pref.prefs(context).getString(DEVICE_ID, null);
			if (kept == null) {
				kept = UUID.randomUUID().toString();
				Pref.prefs(context).edit().putString(DEVICE_ID, kept).commit();
			}
			uuid = UUID.fromString(kept);
		}
	}

	UUID getDeviceUuid() {
		return uuid;
	}
}
