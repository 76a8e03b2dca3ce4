package com.fenvaria.gamebaidoithuong;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id sent with login. context must be set before generateID is called.
 */
public class DeviceID {
	public static Context context;

	public static String generateID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
