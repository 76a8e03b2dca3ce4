/*
 * Base for the Phom tests: each test calls start after any setup it needs, talks to Phom through
 * callOut, and reads the native game's side from NativeGame.calls.
 */
package com.fenvaria.gamebaidoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts Phom as Android does, and plays the native game's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Game {
	protected ActivityController<Phom> controller;
	protected Phom phom;

	@Before
	public void noOutsideNetwork() throws Exception {
		GraphServer.install();
		// NativeGame.calls is static, so without this a test would see the calls of earlier tests.
		NativeGame.calls.clear();
	}

	protected void start() {
		controller = Device.startPhom();
		phom = controller.get();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs only for tests that called start.
			controller.pause().stop().destroy();
		}
		// The Facebook SDK keeps these for the life of the process.
		Session.setActiveSession(null);
		// Cleared so a later test does not open the previous test's session.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}

	protected void callOut(int functionName, String params) {
		phom.callOut("{\"functionName\":" + functionName + ",\"params\":" + params + "}");
		// Work that callOut posts runs before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The data of the last call that begins with prefix, or null. */
	protected static String lastCall(String prefix) {
		for (int i = NativeGame.calls.size() - 1; i >= 0; i--) {
			// Matching prefix plus a space keeps "nativeCallback 1" from matching a call to
			// "nativeCallback 12".
			if (NativeGame.calls.get(i).startsWith(prefix + " ")) {
				// For example, "nativeCallIn 2 {...}" with prefix "nativeCallIn 2" returns
				// "{...}".
				return NativeGame.calls.get(i).substring(prefix.length() + 1);
			}
		}
		return null;
	}

	protected static String callIn(int type) {
		return lastCall("nativeCallIn " + type);
	}

	protected static Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
