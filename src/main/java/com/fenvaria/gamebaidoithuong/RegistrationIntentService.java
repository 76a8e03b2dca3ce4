package com.fenvaria.gamebaidoithuong;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Gets this app's push token and stores it under "gcmToken", where doLogin reads it for the next
 * login. A failure is only logged.
 */
public class RegistrationIntentService extends IntentService {
	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(getString(R.string.gcm_sender_id),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.i(TAG, "GCM Registration Token: " + token);
			Cocos2dxHelper.setStringForKey("gcmToken", token);
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
		}
	}
}
