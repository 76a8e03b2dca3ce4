/*
 * Checks the login reply to function 1: its device id, its gcmToken with and without the Play
 * services app shadow, and that an offline login still replies after warning the user with a
 * toast.
 */
package com.fenvaria.gamebaidoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Game {

	@Test
	public void loginSendsTheDeviceAndNoTokenWithoutPlayServices() {
		start();
		// Without the Play services app shadow no registration service starts, so the reply
		// carries an empty gcmToken.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		callOut(1, "[]");
		assertEquals("{\"deviceId\":\"" + Device.ANDROID_ID + "\",\"userName\":\"\",\"avatarId\":3,\"gcmToken\":\"\","
				+ "\"newsInfo\":[],\"result\":1}", callIn(1));
	}

	@Test
	public void offlineLoginWarnsAndStillReplies() {
		start();
		// A null active network makes the device read as offline.
		shadowOf((ConnectivityManager) phom.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		callOut(1, "[]");
		assertEquals("Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!", ShadowToast.getTextOfLatestToast());
		assertNotNull(callIn(1));
	}

	@Test
	@Config(shadows = PlayServicesApp.class)
	public void registrationTokenGoesWithTheNextLogin() throws Exception {
		start();
		// Running the started RegistrationIntentService stores the token before the login that
		// sends it.
		Device.runStartedServices();
		callOut(1, "[]");
		String token = new JSONObject(callIn(1)).getString("gcmToken");
		assertFalse(token.isEmpty());
		// The token sent is the one stored under "gcmToken".
		assertEquals(Cocos2dxHelper.getStringForKey("gcmToken", ""), token);
	}
}
