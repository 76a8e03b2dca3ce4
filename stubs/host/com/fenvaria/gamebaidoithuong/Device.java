/*
 * Stand-in for the phone: what a real device has and Robolectric's lacks (a signing certificate
 * for the app, an ANDROID_ID, a network operator name, the token a Facebook login left behind),
 * and Android's part in running the game (launching Phom, running the services it starts,
 * turning the main looper while other threads answer).
 */
package com.fenvaria.gamebaidoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.AccessTokenSource;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class Device {
	public static final String ANDROID_ID = "5f0c2a7e91d4b368";
	// Stands for the app's signing certificate: Phom only logs a digest of its bytes.
	private static final String CERTIFICATE = "3082010a0282010100c3a1f04e9b27d6";

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static ActivityController<Phom> startPhom() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
				new Signature[] { new Signature(CERTIFICATE) };
		return Robolectric.buildActivity(Phom.class).setup();
	}

	public static void setOperator(String name) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(name);
	}

	/** Runs each service started so far, as Android would: created, then its intent handled. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (new ComponentName(app(), RegistrationIntentService.class).equals(intent.getComponent())) {
				Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	/**
	 * Turns the main looper until done holds, for about ten seconds at most; tells whether it did.
	 * It counts turns: Robolectric's clock stands still here.
	 */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int turn = 0; turn < 500; turn++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** The token cache that a Facebook login leaves on the device. */
	public static void cacheFacebookToken(String token, List<String> permissions) {
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationDate(bundle, new Date(new Date().getTime() + 60L * 24 * 3600 * 1000));
		TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(bundle, permissions);
		new SharedPreferencesTokenCachingStrategy(app()).save(bundle);
	}
}
