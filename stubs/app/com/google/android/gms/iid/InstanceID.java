/*
 * Stand-in for Google's InstanceID (play-services-iid, not served). Instead of asking Google's
 * servers, it issues a random token the first time a sender and scope ask, and the same one
 * afterwards, kept in its own preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
