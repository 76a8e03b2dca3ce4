/*
 * Stand-in for the game's native part (libgame), which is not built here: Robolectric shadows
 * of Phom's and FacebookInterface's native methods that record each call, in order, as the
 * native game would receive it.
 */
package com.fenvaria.gamebaidoithuong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

public class NativeGame {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	@Implements(Phom.class)
	public static class ShadowPhom extends ShadowActivity {
		@RealObject
		private Phom phom;

		@Implementation
		protected void nativeInitActiveObject() {
			calls.add("nativeInitActiveObject" + (phom.getWindow().peekDecorView() == null ? "" : " after the view"));
		}

		@Implementation
		protected void nativeCallIn(int type, String data) {
			calls.add("nativeCallIn " + type + " " + data);
		}
	}

	@Implements(FacebookInterface.class)
	public static class ShadowFacebookInterface {
		@Implementation
		protected static void nativeCallback(int cbIndex, String result) {
			calls.add("nativeCallback " + cbIndex + " " + result);
		}
	}
}
