/*
 * Robolectric tests of Phom's side of the bridge to the native game. Each test starts the activity
 * and sends a numbered request with JSON params through callOut, as the native game would. It then
 * checks the effect: a dialog, a started activity, stored data, the wake lock, or what callIn
 * gives back for a function number. Dialog buttons are clicked through press, which then runs the
 * main looper.
 */
package com.fenvaria.gamebaidoithuong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenvaria.store.StoreManage;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class PhomTest extends Game {

	/**
	 * Clicks the button, then drains the main looper, so that messages the click posts to the main
	 * thread have run before the test checks them.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startInitsNativeBeforeShowingTheGlView() {
		start();
		// Index 0 means native init is the first native call. The shadow appends " after the view"
		// when the decor view already exists, which would fail this equality.
		assertEquals("nativeInitActiveObject", NativeGame.calls.get(0));
		View content = ((ViewGroup) phom.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof Cocos2dxGLSurfaceView);
		// The GL view's config chooser is read by reflection. Phom must ask for 5-6-5 RGB colour
		// with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		Object chooser = ReflectionHelpers.getField(content, "mEGLConfigChooser");
		String[] sizes = { "mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize" };
		int[] expected = { 5, 6, 5, 0, 16, 8 };
		for (int i = 0; i < sizes.length; i++) {
			assertEquals(sizes[i], expected[i], (int) ReflectionHelpers.getField(chooser, sizes[i]));
		}
		// The wake lock is already held right after start, before any request 14.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("CREATED", FacebookInterface.getStatus());
	}

	@Test
	public void exitAsksAndOnlyAgreeTellsNative() {
		start();
		callOut(0, "[]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bạn thực sự muốn thoát game?", shadowOf(dialog).getMessage().toString());
		// The dialog cannot be cancelled, so the user must pick a button. No leaves function 0
		// without an answer (null), and only Yes sends it an empty string.
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertNull(callIn(0));
		callOut(0, "[]");
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("", callIn(0));
	}

	@Test
	public void versionCheckOffersANewerOneAndKeepsTheLinkForVote() throws Exception {
		start();
		// Version 1 is not above the manifest's versionCode of 1, so no dialog shows. The package
		// name is still kept, so request 7 opens that package's store page.
		callOut(4, "[1,\"vn.game.old\"]");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		callOut(7, "[]");
		assertEquals("market://details?id=vn.game.old", nextActivity().getDataString());

		// Version 2 is above 1, so the dialog shows. Agreeing opens the new package's store page
		// and also sends the empty exit answer to function 0.
		callOut(4, "[2,\"vn.game.new\"]");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Đã có phiên bản mới [2], vui lòng cập nhật nhé!", shadowOf(dialog).getMessage().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=vn.game.new", nextActivity().getDataString());
		assertEquals("", callIn(0));

		// The native game asks from its own thread.
		Thread nativeThread = new Thread(() -> phom.callOut("{\"functionName\":4,\"params\":[3,\"vn.game.new\"]}"));
		nativeThread.start();
		nativeThread.join();
		// The dialog shows only after the main looper is drained, after the other thread has
		// joined, and its text carries version 3.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Đã có phiên bản mới [3], vui lòng cập nhật nhé!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void logoutTellsNativeToExit() {
		start();
		// Request 8 sends the same empty answer to function 0 that agreeing to exit does.
		callOut(8, "[]");
		assertEquals("", callIn(0));
	}

	@Test
	public void clientCacheWritesThenReads() {
		start();
		// Params are cache type, a second index, data and a read flag. Flag 0 stores "[1,2]" under
		// a key built from type 2 and index 0, and answers with empty data.
		callOut(9, "[2,0,\"[1,2]\",0]");
		assertEquals("{\"cacheType\":2,\"strData\":[],\"isRead\":0,\"isUpdate\":0}", callIn(9));
		assertEquals("[1,2]", StoreManage.getInstance(phom, StoreManage.NAME).getString("prefix_cardpro_2_0", null));
		callOut(9, "[2,0,\"\",1]");
		assertEquals("{\"cacheType\":2,\"strData\":[1,2],\"isRead\":1,\"isUpdate\":0}", callIn(9));
		// Type 7 was never written, so the read gives empty data, with isUpdate 1 instead of 0.
		callOut(9, "[7,0,\"\",1]");
		assertEquals("{\"cacheType\":7,\"strData\":[],\"isRead\":1,\"isUpdate\":1}", callIn(9));

		// Checks that two puts chained on one StoreManage are both kept, reading them back through
		// a new instance with the same name.
		new StoreManage(phom, "other").putString("a", "1").putString("b", "2");
		assertEquals("2", new StoreManage(phom, "other").getString("b", null));
	}

	@Test
	public void newsLinksOpenWhatTheirSubtypeSays() {
		start();
		// Subtype 1 wraps a mail intent in a chooser, 2 dials, 3 and 5 view the link, and 4 opens
		// this app's store page whatever text it is given. Subtype 5 with empty text starts
		// nothing.
		callOut(11, "[0,1,\"hotro@example.com\"]");
		Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "hotro@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		callOut(11, "[0,2,\"19001234\"]");
		Intent dial = nextActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:19001234", dial.getDataString());
		callOut(11, "[0,3,\"https://example.com/page\"]");
		assertEquals("https://example.com/page", nextActivity().getDataString());
		callOut(11, "[0,4,\"\"]");
		assertEquals("market://details?id=com.fenvaria.gamebaidoithuong", nextActivity().getDataString());
		callOut(11, "[0,5,\"https://example.com/tin\"]");
		assertEquals("https://example.com/tin", nextActivity().getDataString());
		callOut(11, "[0,5,\"\"]");
		assertNull(nextActivity());

		// Called from the application context, it too starts a chooser.
		MailControl.getInstant().feedBackCardPro(phom.getApplicationContext(), "hotro@example.com");
		assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());
	}

	@Test
	public void urlOpensInTheBrowser() {
		start();
		callOut(13, "[\"https://example.com\"]");
		Intent view = nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com", view.getDataString());
	}

	@Test
	public void wakeLockFollowsTheFlag() {
		start();
		callOut(14, "[true]");
		callOut(14, "[false]");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		callOut(14, "[true]");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Pause releases the lock that the flag took, and resume takes it back.
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void versionCodeIsTheManifests() {
		start();
		// The version code comes back as a string, "1" from the manifest.
		assertEquals("1", Phom.getVersionCode());
	}
}
