package com.fenvaria.gamebaidoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android's part and the native game's part, no more. Launches Phom under Robolectric
 * on a phone that Device fills in, with the Play services app, Google Play billing and the Graph
 * server stand-ins, then plays the lines of the file named by -Dinput, printing after each what
 * came back. Lines:
 * <pre>
 * operator NAME                  the network operator name
 * account {"token","id","name","friends":[{"id","name"}],"permissions":[]}
 *                                a Facebook account on the Graph stand-in; before the launch also
 *                                left in the device's token cache, as an earlier login would
 * {"functionName":N,"params":[]} Phom.callOut, as the native game calls it
 * getVersionCode                 Phom.getVersionCode()
 * fb login|logout|getMyProfile|getFriendList CB, fb publish_photo CB FILE, fb getStatus,
 * fb onRegister                  FacebookInterface's static calls
 * press TEXT                     presses the button with that text on the dialog shown
 * </pre>
 * Phom is launched before the first line that needs it. Google Play's buy screen answers at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesApp.class)
public class Start {
	private static final int[] BUTTONS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
	private Phom phom;
	private PlayBillingService billing;
	private Dialog dialogSeen;
	private int callsSeen, toastsSeen;

	@Test
	public void run() throws Exception {
		GraphServer.install();
		billing = PlayBillingService.install();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "example/input.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] words = line.split(" ", 4);
			if (words[0].equals("operator")) {
				Device.setOperator(line.substring("operator".length()).trim());
			} else if (words[0].equals("account")) {
				addAccount(new JSONObject(line.substring("account".length())));
			} else {
				if (phom == null) {
					phom = Device.startPhom().get();
					Device.runStartedServices();
					report();
				}
				int callsBefore = NativeGame.calls.size();
				if (line.startsWith("{")) {
					// callOut runs on the main thread here, so a buy screen is already up.
					phom.callOut(line);
					billing.answerBuyScreen(phom);
				} else if (line.equals("getVersionCode")) {
					System.out.println("  = " + Phom.getVersionCode());
				} else if (words[0].equals("press")) {
					press(line.substring("press".length()).trim());
				} else if (words[0].equals("fb") && words[1].equals("getStatus")) {
					System.out.println("  = " + FacebookInterface.getStatus());
				} else if (words[0].equals("fb") && words[1].equals("onRegister")) {
					FacebookInterface.onRegister();
				} else if (words[0].equals("fb")) {
					facebook(words[1], Integer.parseInt(words[2]), words.length > 3 ? words[3] : null);
					Device.waitFor(() -> NativeGame.calls.size() > callsBefore);
				} else {
					System.out.println("  unknown line");
				}
			}
			report();
		}
	}

	private void addAccount(JSONObject json) throws Exception {
		List<String> permissions = new ArrayList<String>();
		JSONArray list = json.optJSONArray("permissions");
		for (int i = 0; list != null && i < list.length(); i++) {
			permissions.add(list.getString(i));
		}
		GraphServer.Account account = new GraphServer.Account(json.getString("id"), json.getString("name"), permissions);
		list = json.optJSONArray("friends");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject friend = list.getJSONObject(i);
			account.friends.add(new GraphServer.Account(friend.getString("id"), friend.getString("name"), null));
		}
		GraphServer.addAccount(json.getString("token"), account);
		if (phom == null) {
			Device.cacheFacebookToken(json.getString("token"), permissions);
		}
	}

	private void facebook(String call, int cbIndex, String file) {
		if (call.equals("login")) {
			FacebookInterface.login(cbIndex);
		} else if (call.equals("logout")) {
			FacebookInterface.logout(cbIndex);
		} else if (call.equals("getMyProfile")) {
			FacebookInterface.getMyProfile(cbIndex);
		} else if (call.equals("getFriendList")) {
			FacebookInterface.getFriendList(cbIndex);
		} else if (call.equals("publish_photo")) {
			FacebookInterface.publish_photo(cbIndex, file);
		}
	}

	private void press(String text) {
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : BUTTONS) {
			Button button = dialog == null || !dialog.isShowing() ? null : ((AlertDialog) dialog).getButton(which);
			if (button != null && button.getText().toString().equals(text)) {
				button.performClick();
				return;
			}
		}
		System.out.println("  no button \"" + text + "\" on screen");
	}

	private void report() throws Exception {
		Device.waitFor(() -> true);
		for (; callsSeen < NativeGame.calls.size(); callsSeen++) {
			System.out.println("  " + NativeGame.calls.get(callsSeen));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
			dialogSeen = dialog;
			StringBuilder buttons = new StringBuilder();
			for (int which : BUTTONS) {
				Button button = dialog.getButton(which);
				if (button != null && button.getText().length() > 0) {
					buttons.append(" [").append(button.getText()).append("]");
				}
			}
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |" + buttons);
		}
		if (toastsSeen < ShadowToast.shownToastCount()) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("  activity: " + describe(intent));
		}
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			text.append(" ").append(intent.getData());
		}
		if (intent.getComponent() != null) {
			text.append(" ").append(intent.getComponent().getClassName());
		}
		Bundle extras = intent.getExtras();
		for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
			Object value = extras.get(key);
			text.append(" ").append(key).append("=")
					.append(value instanceof Intent ? "(" + describe((Intent) value) + ")" : value);
		}
		return text.toString();
	}
}
