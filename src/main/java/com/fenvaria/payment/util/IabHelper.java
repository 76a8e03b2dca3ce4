/*
 * Wraps the billing service in callbacks. startSetup binds, and onServiceConnected checks API 3
 * support, which gates every later call through checkSetup. launchPurchaseFlow parks a request
 * code and listener that handleActivityResult later takes back, so the activity must forward its
 * results there. Inventory queries and consumes read mService and mSetupDone from new threads and
 * post answers through mMainHandler. dispose unbinds and clears this state, after which startSetup
 * must succeed again before anything works.
 */
package com.fenvaria.payment.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3). startSetup binds to it; every
 * other call answers its listener with a failure until setup has succeeded. Queries and consumes
 * run on a worker thread and answer on the main thread. A purchase counts only when its
 * signature verifies against the public key given to the constructor.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * These negative codes sit apart from the service's own codes, which are 0 or more, so one
	 * IabResult can carry either kind.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_NOT_SET_UP = -1006;

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Both are volatile because the worker threads of queryInventoryAsync and consumeAsync read
	 * them while the main thread sets or clears them.
	 */
	private volatile boolean mSetupDone = false;
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * These hold the one purchase flow in progress; a second launch overwrites them, so only the
	 * latest flow's result is matched.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Android delivers these callbacks on the main thread, so setup finishes later, never
		// inside startSetup itself.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
							: "Billing v3 not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
				}
				// Setup counts as done only when isBillingSupported answered 0; a bound service
				// without API 3 support still fails checkSetup.
				mSetupDone = result.isSuccess();
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no component answers the bind intent or bindService refuses, the listener hears at
		// once and onServiceConnected never runs.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Dropping the pending listener means a purchase result arriving after dispose is refused by
	 * handleActivityResult.
	 */
	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
	}

	private IabResult checkSetup() {
		// Both flags are checked because onServiceDisconnected nulls mService without clearing
		// mSetupDone.
		if (!mSetupDone || mService == null) {
			return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Set up.");
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		IabResult result = checkSetup();
		if (result.isSuccess()) {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
						ITEM_TYPE_INAPP, extraData);
				int response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Stored before the buy screen starts so that handleActivityResult can match
					// the result and find who to tell.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
				result = new IabResult(response, "Unable to buy item.");
			} catch (IntentSender.SendIntentException e) {
				mPurchaseListener = null;
				result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
			}
		}
		logDebug("Purchase not started: " + result);
		// Every failure path ends here and answers at once with a null purchase; on success the
		// answer comes later from handleActivityResult.
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false unless the result answers the purchase flow in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With no flow pending, mPurchaseListener is null and the answer is false whatever the
		// request code, so the caller can pass the result on elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result is refused and the listener may
		// start a new flow.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// With no data the code is -1002; with data but no RESPONSE_CODE extra it reads as 0.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// For example, a result code that is neither OK nor cancelled, with response 0,
			// becomes -1002 so the result cannot read as a success.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// Missing extras go through the same catch as unparseable JSON and give -1002.
				if (purchaseData == null || signature == null) {
					throw new JSONException("No purchase data or signature.");
				}
				// The purchase is built before the check so that a failed verification can still
				// name the sku and hand the purchase to the listener.
				purchase = new Purchase(purchaseData, signature);
				result = verifyPurchase(purchaseData, signature)
						? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
						: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku "
								+ purchase.getSku());
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = checkSetup();
				// An inventory is always delivered, left empty when setup, the call or parsing
				// fails.
				final Inventory inventory = new Inventory();
				if (result.isSuccess()) {
					try {
						Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
						int response = getResponseCode(owned);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory.");
						} else {
							ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// Data and signature lists are paired by index; a purchase whose
							// signature fails is left out without making the result a failure.
							for (int i = 0; i < dataList.size(); i++) {
								if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
									inventory.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
								}
							}
						}
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = checkSetup();
				if (result.isSuccess()) {
					try {
						// A null purchase or an empty token gives -1002 without calling the
						// service.
						int response = purchase == null || purchase.getToken().isEmpty() ? IABHELPER_BAD_RESPONSE
								: mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed."
								: "Error consuming purchase.");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				logDebug("Consume finished: " + result);
				// The consume runs even with no listener; only the report is skipped.
				if (listener != null) {
					final IabResult finalResult = result;
					mMainHandler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, finalResult);
						}
					});
				}
			}
		}).start();
	}

	private int getResponseCode(Bundle bundle) {
		// A null bundle is treated like a missing code, so it also reads as 0.
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// Google Play leaves the code out when it is OK, and may send it as a long.
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	/**
	 * SHA1withRSA over the purchase JSON, against the app's X.509 public key in Base64. A key that
	 * can't be read verifies nothing.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call; any exception, from bad Base64 to an unreadable
			// key, ends in the catch and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers these exact UTF-8 bytes of the JSON as received, which is why
			// Purchase keeps the original string.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
