/*
 * Stand-in for Google Play's in-app billing service (the Play Store app is not on this device).
 * install() puts it on the Robolectric device, where the billing intent resolves and binds to it.
 * It answers unpaid: billing supported, nothing owned, and its buy screen comes back cancelled.
 * Only a test's own call to handBackPurchase makes the next buy screen return a purchase, which
 * it signs with its own key, as Google Play signs with Google's.
 */
package com.fenvaria.gamebaidoithuong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_ITEM_NOT_OWNED = 8;

	/** Purchase data and signature by purchase token. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	public final List<String> consumed = new ArrayList<String>();
	private final KeyPair playKey;
	private boolean handBack;
	private String pendingSku, pendingPayload;
	private ShadowActivity.IntentSenderRequest answered;

	private PlayBillingService() throws Exception {
		playKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public static PlayBillingService install() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
		PlayBillingService service = new PlayBillingService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage("com.android.vending"), component, service);
		return service;
	}

	/** The next buy screen is paid for instead of cancelled. */
	public void handBackPurchase() {
		handBack = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		pendingSku = sku;
		pendingPayload = developerPayload;
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku);
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", RESULT_OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (owned.remove(purchaseToken) == null) {
			return RESULT_ITEM_NOT_OWNED;
		}
		consumed.add(purchaseToken);
		return RESULT_OK;
	}

	/**
	 * Answers the buy screen the activity started last, once: cancelled, or paid after
	 * handBackPurchase. Returns false when there is none to answer.
	 */
	public boolean answerBuyScreen(Activity activity) throws Exception {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		if (request == null || request == answered) {
			return false;
		}
		answered = request;
		Intent result = new Intent();
		int resultCode = Activity.RESULT_CANCELED;
		result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		if (handBack) {
			handBack = false;
			String token = UUID.randomUUID().toString();
			String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
					.put("packageName", activity.getPackageName()).put("productId", pendingSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", pendingPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(playKey.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			owned.put(token, new String[] { data, signature });
			result.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
			resultCode = Activity.RESULT_OK;
		}
		shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, result);
		return true;
	}
}
