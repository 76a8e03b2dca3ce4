/*
 * Checks each FacebookInterface call against GraphServer's accounts. startLoggedIn seeds both
 * GraphServer and the device's token cache before Phom starts, because the session is opened from
 * that cache at launch. Callbacks come back asynchronously, so callback polls NativeGame.calls
 * through Device.waitFor rather than reading them at once. Calls that need the user instead show
 * up as a started LoginActivity, read with nextActivity after the main looper has run.
 */
package com.fenvaria.gamebaidoithuong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.AppEventsLogger;
import com.facebook.LoginActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FacebookTest extends Game {
	private static final String TOKEN = "EAAB-lan-anh";
	private static final String PHOTO = "src/main/res/drawable/icon.png";

	/** A user who logged in before: the Graph stand-in knows the account, the device its token. */
	private void startLoggedIn(String... permissions) {
		// The permissions given here are the ones GraphServer will grant, so publish_photo behaves
		// differently with or without publish_actions.
		GraphServer.Account lan = new GraphServer.Account("100001", "Lan Anh", Arrays.asList(permissions));
		lan.friends.add(new GraphServer.Account("100002", "Minh", null));
		GraphServer.addAccount(TOKEN, lan);
		Device.cacheFacebookToken(TOKEN, Arrays.asList(permissions));
		start();
	}

	private static String callback(int cbIndex) throws InterruptedException {
		// Waits until some callback for this index exists, then returns the latest one.
		Device.waitFor(() -> lastCall("nativeCallback " + cbIndex) != null);
		return lastCall("nativeCallback " + cbIndex);
	}

	private static void assertLoginScreenStarted() {
		assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithACachedTokenOpensTheSession() throws Exception {
		startLoggedIn("public_profile");
		FacebookInterface.login(1);
		// This waits for the callback that carries the token, not just any callback on index 1, so
		// callback(1) then returns the one the test asserts on.
		Device.waitFor(() -> String.valueOf(lastCall("nativeCallback 1")).contains(TOKEN));
		assertEquals("{\"status\":\"OPENED\",\"token\":\"" + TOKEN + "\"}", callback(1));
	}

	@Test
	public void loginWithoutATokenShowsTheLoginScreen() {
		start();
		FacebookInterface.login(1);
		// Login is posted to the main looper; idling runs it so the LoginActivity start is
		// recorded.
		shadowOf(phom.getMainLooper()).idle();
		assertLoginScreenStarted();
	}

	@Test
	public void logoutClosesTheSessionAndTheNextLoginAsksTheUser() throws Exception {
		startLoggedIn("public_profile");
		FacebookInterface.logout(2);
		assertEquals("CLOSED", callback(2));
		// The status is read after the callback, so it reflects the finished logout.
		assertEquals("CLOSED", FacebookInterface.getStatus());
		FacebookInterface.login(3);
		shadowOf(phom.getMainLooper()).idle();
		assertLoginScreenStarted();
	}

	@Test
	public void profileComesFromGraph() throws Exception {
		startLoggedIn("public_profile");
		FacebookInterface.getMyProfile(4);
		JSONObject profile = new JSONObject(callback(4));
		assertEquals(200, profile.getInt("errCode"));
		assertEquals("100001", profile.getString("sid"));
		assertEquals("Lan Anh", profile.getString("fbName"));
		assertTrue(profile.getJSONObject("picture").getJSONObject("data").has("url"));
	}

	@Test
	public void profileWithATokenGraphRefusesGivesItsErrorCode() throws Exception {
		// The token is cached but GraphServer has no account for it, so the profile reply holds
		// only errCode.
		Device.cacheFacebookToken("EAAB-expired", Arrays.asList("public_profile"));
		start();
		FacebookInterface.getMyProfile(5);
		assertEquals("{\"errCode\":190}", callback(5));
	}

	@Test
	public void friendListCarriesTheFriends() throws Exception {
		startLoggedIn("public_profile");
		FacebookInterface.getFriendList(6);
		JSONObject friends = new JSONObject(callback(6));
		assertEquals(200, friends.getInt("errCode"));
		assertEquals(1, friends.getJSONArray("friendsList").length());
		assertEquals("Minh", friends.getJSONArray("friendsList").getJSONObject(0).getString("fbName"));
	}

	@Test
	public void photoIsUploadedWithPublishPermission() throws Exception {
		startLoggedIn("public_profile", "publish_actions");
		FacebookInterface.publish_photo(7, PHOTO);
		// The callback carries the text "null", and the upload is seen both in GraphServer.photos
		// and in a dialog.
		assertEquals("null", callback(7));
		assertEquals(1, GraphServer.photos.size());
		assertEquals("Thành công", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void photoWithoutPublishPermissionAsksForIt() {
		startLoggedIn("public_profile");
		FacebookInterface.publish_photo(8, PHOTO);
		// Without publish_actions, the permission request opens LoginActivity and nothing is
		// uploaded.
		assertLoginScreenStarted();
		assertTrue(GraphServer.photos.isEmpty());
	}

	@Test
	public void registerIsLoggedAsAnAppEvent() throws Exception {
		startLoggedIn("public_profile");
		FacebookInterface.onRegister();
		// Flushing sends queued app events at once; waitFor then returns whether the event arrived
		// in time.
		AppEventsLogger.newLogger(phom).flush();
		assertTrue(Device.waitFor(() -> GraphServer.events.contains("Register")));
	}
}
