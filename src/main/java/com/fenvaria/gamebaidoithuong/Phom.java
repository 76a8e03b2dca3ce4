/*
 * Hosts the Cocos2d-x game as an Android activity and connects it to Java services through a JSON
 * message protocol. Native code calls callOut with an object holding "functionName" and "params",
 * and the action code selects a handler: exit, login, payment, SMS top-up, version check, links,
 * client cache or the screen wake lock. Replies go back through nativeCallIn using the same codes
 * and a JSON string built by concatenation. Lifecycle callbacks forward to the Facebook helper and
 * the billing manager, and they share the wake lock with setScreenLock. Purchase outcomes arrive
 * later through mBillGoogleListener, not as a return value of openPayment.
 */
package com.fenvaria.gamebaidoithuong;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvaria.payment.bill.BillGoogleManager;
import com.fenvaria.store.StoreManage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Phom extends Cocos2dxActivity {
	private static final String TAG = "ChanPhom";
	private static List<Integer> friendUids = new LinkedList<Integer>();
	/**
	 * Action codes shared with native code in both directions: callOut switches on them, and
	 * nativeCallIn tags each reply with one of them.
	 */
	private static final int THIRTPARTY_EXIT = 0;
	private static final int THIRTPARTY_LOGIN = 1;
	private static final int THIRTPARTY_PAYMENT = 2;
	private static final int THIRTPARTY_PHOTO = 3;
	private static final int THIRTPARTY_VERSION = 4;
	private static final int THIRTPARTY_FEED = 5;
	private static final int THIRTPARTY_RANK = 6;
	private static final int THIRTPARTY_VOTE = 7;
	private static final int THIRTPARTY_LOGOUT = 8;
	private static final int THIRTPARTY_CACHE = 9;
	private static final int THIRTPARTY_INVITE = 10;
	private static final int THIRTPARTY_NEWS = 11;
	private static final int THIRTPARTY_SMS = 12;
	private static final int THIRTPARTY_URL = 13;
	private static final int THIRTPARTY_WAKELOCK = 14;
	private boolean isInitGui = false;
	/**
	 * Set in onCreate so that the static getVersionCode can reach a live instance; before onCreate
	 * runs it is null.
	 */
	private static Phom mIns;
	private static JSONObject m_zmeInfo = new JSONObject();
	private FacebookInterface facebookInterface;
	/**
	 * Holds the wake lock. When it is null, screen-keeping is off, and onResume will not reacquire
	 * it.
	 */
	private PowerManager.WakeLock mWakeLock;
	static {
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The native active object is initialised before the Cocos2dx base class runs its own
		// onCreate setup.
		nativeInitActiveObject();
		super.onCreate(savedInstanceState);
		mIns = this;
		facebookInterface = new FacebookInterface(this);
		facebookInterface.onCreate(savedInstanceState);
		// Creates the wake lock and acquires it, so the screen stays on from launch until native
		// code sends a wake-lock request with false.
		setScreenLock(true);

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		BillGoogleManager.getInstance().init(this, base64EncodedPublicKey);
		BillGoogleManager.getInstance().addBillGoogleListener(mBillGoogleListener);

		// Computes a SHA digest of each signing certificate and logs it in Base64. Lookup or
		// algorithm failures are swallowed, so startup continues.
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.fenvaria.gamebaidoithuong", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = "KeyHash" + Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.i("KeyHash:", keyHash);
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The registration service starts only when Play Services reports success.
		if (checkPlayServices()) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}

	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS. Every other code, whether resolvable by the
	 * user or not, is only logged, and no dialog is shown.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				Log.i(TAG, "Error.");
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		facebookInterface.onPause();
		// Released while away; onResume takes it again unless it was turned off.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		facebookInterface.onResume();
		// This is null after setScreenLock(false), so a user-disabled lock stays off across
		// resumes.
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		facebookInterface.onDestory();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both handlers receive every result; each one is expected to pick out its own request
		// codes.
		facebookInterface.onActivityResult(requestCode, resultCode, data);
		BillGoogleManager.getInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebookInterface.onSaveInstanceState(outState);
	}

	private native void nativeInitActiveObject();

	private native void nativeCallIn(int type, String data);

	private int CLIENT_VERSION = 1;
	private int USER_ID = 0;
	private String paymentData, versionLink;

	/**
	 * Reports billing outcomes to native code as THIRTPARTY_PAYMENT. Result 0 means success and
	 * result 1 means failure. Failure and cancel send identical payloads, so native code cannot
	 * tell them apart.
	 */
	BillGoogleManager.BillGoogleListener mBillGoogleListener = new BillGoogleManager.BillGoogleListener() {
		@Override
		public void onPurchaseSuccess(String orderID, String signedData, String signature, String purchaseToken) {
			String smsTrue = "Transaction successed, thank you for your payment!";
			Toast.makeText(Phom.this, smsTrue, Toast.LENGTH_LONG).show();
			// Result 0 marks success. The purchase token travels under the "iaptoken" key.
			String strReturnData = "{" + "\"token\":" + "\"" + BillGoogleManager.getInstance().currentGGToken + "\"" + ","
					+ "\"result\":0 , \"sign\":\"" + signature + "\", \"iaptoken\":\"" + purchaseToken + "\"" + "}";

			Log.v("IAP", "IAP ************* DEVIDE ID ***********");

			nativeCallIn(THIRTPARTY_PAYMENT, strReturnData);
		}

		@Override
		public void onPerchaseFail() {
			Log.d("IAP", "IAP =======================onPerchaseFail");
			String smsFalse = "Transaction failed, please try again!";
			Toast.makeText(Phom.this, smsFalse, Toast.LENGTH_LONG).show();
			String strReturnData = "{" + "\"token\":" + "\"" + BillGoogleManager.getInstance().currentGGToken + "\"" + ","
					+ "\"result\":" + 1 + "}";
			nativeCallIn(THIRTPARTY_PAYMENT, strReturnData);
		}

		@Override
		public void cancel() {
			Log.d("IAP", "IAP =======================huy mua ban");
			String strReturnData = "{" + "\"token\":" + "\"" + BillGoogleManager.getInstance().currentGGToken + "\"" + ","
					+ "\"result\":" + 1 + "}";
			nativeCallIn(THIRTPARTY_PAYMENT, strReturnData);
		}
	};

	/**
	 * Reads or writes a cached JSON value, then always reports back as THIRTPARTY_CACHE. Example:
	 * dataType 2, key "0", read 1 with nothing stored gives
	 * {"cacheType":2,"strData":[],"isRead":1,"isUpdate":1}. On a write, strData stays [] and
	 * isUpdate stays 0.
	 */
	public void setClientCache(Context pContext, int dataType, String strKey, String params, int read) {
		String strValue = "[]";
		int isUpdate = 0;
		if (read == 1) {
			strValue = StoreManage.getInstance(pContext, StoreManage.NAME)
					.getString(StoreManage.PREFIX_KEY_CACHE + dataType + "_" + strKey, "[]");
			// An empty or missing entry sets isUpdate, which tells native code to fetch fresh
			// data.
			if (strValue.equals("[]")) {
				isUpdate = 1;
			}
		} else {
			StoreManage.getInstance(pContext, StoreManage.NAME)
					.putString(StoreManage.PREFIX_KEY_CACHE + dataType + "_" + strKey, params);
		}
		// strValue is inserted without quotes, so the stored text must itself be valid JSON, such
		// as an array.
		String strReturnData = "{" + "\"cacheType\":" + dataType + "," + "\"" + "strData" + "\"" + ":" + strValue + ","
				+ "\"isRead\":" + read + "," + "\"isUpdate\":" + isUpdate + "}";

		Log.v(TAG, "************* CACHE  ***********: " + strReturnData);
		nativeCallIn(THIRTPARTY_CACHE, strReturnData);
	}

	boolean isNetworkConnectionAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return false;
		NetworkInfo.State network = info.getState();
		// A CONNECTING state also counts as available.
		return (network == NetworkInfo.State.CONNECTED || network == NetworkInfo.State.CONNECTING);
	}

	/**
	 * Passing true creates the lock on first use and acquires it. Passing false releases it and
	 * discards the instance. SCREEN_DIM with ON_AFTER_RELEASE keeps the screen on, dimmed, while
	 * the lock is held.
	 */
	protected void setScreenLock(boolean wake) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
			mWakeLock.setReferenceCounted(false);
		}
		// Not reference counted, so one false releases however many true came before. false
		// drops the instance, so the next call creates a new lock.
		if (wake) {
			mWakeLock.acquire();
		} else {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}

	public String getDeviceId_2() {
		// The static context is assigned on every call, so generation uses this activity.
		DeviceID.context = this;
		return DeviceID.generateID();
	}

	/**
	 * Dispatches one native request and always returns an empty string. A missing "functionName"
	 * or "params", or a wrongly typed entry, throws JSONException, which is printed, and nothing
	 * further happens. Handlers that show dialogs or start activities are posted to the UI thread.
	 * Payment, cache, wake-lock and the non-browser news paths run on the calling thread.
	 */
	public String callOut(String params) {
		try {
			JSONObject jsonData = new JSONObject(params);
			int actionType = jsonData.getInt("functionName");
			final JSONArray jsonParamArr = jsonData.getJSONArray("params");
			if (actionType == THIRTPARTY_EXIT) {
				runOnUiThread(new Runnable() {
					public void run() {
						doExit();

					}
				});
			} else if (actionType == THIRTPARTY_LOGIN) {
				runOnUiThread(new Runnable() {
					public void run() {
						doLogin();
					}
				});
			} else if (actionType == THIRTPARTY_PAYMENT) {
				openPayment(jsonParamArr);
			} else if (actionType == THIRTPARTY_SMS) {
				runOnUiThread(new Runnable() {
					public void run() {
						sendSMS(jsonParamArr);
					}
				});

			} else if (actionType == THIRTPARTY_VERSION) {
				runOnUiThread(new Runnable() {
					public void run() {
						checkVersion(jsonParamArr);
					}
				});
			} else if (actionType == THIRTPARTY_FEED) {

			} else if (actionType == THIRTPARTY_RANK) {
				runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			} else if (actionType == THIRTPARTY_VOTE) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Uses the link stored by the last version check, so the vote action
						// depends on checkVersion having run first.
						StartOutsideApp(versionLink, false);
					}
				});
			} else if (actionType == THIRTPARTY_LOGOUT) {
				// Logout is reported to native code as an exit request.
				nativeCallIn(THIRTPARTY_EXIT, "");

			} else if (actionType == THIRTPARTY_NEWS) {
				// News params are [unused, subType, link]. subType 1 and 2 go to MailControl, 3
				// opens the Facebook page, 4 opens the store listing, and any other value opens
				// the link in a browser. Empty links are ignored for 3 and the default case.
				String strNewsLink = jsonParamArr.getString(2);
				jsonParamArr.getInt(0);
				int subType = jsonParamArr.getInt(1);
				if (subType == 1) {
					MailControl.getInstant().feedBackCardPro(Phom.this, strNewsLink);
				} else if (subType == 2) {
					MailControl.getInstant().callSupport(Phom.this, strNewsLink);
				} else if (subType == 3) {
					if (!strNewsLink.equals("")) {
						facebookInterface.openFacebookApp(strNewsLink);
					}
				} else if (subType == 4) {
					voteApp();
				} else {
					if (!strNewsLink.equals("")) {
						runOnUiThread(new Runnable() {
							public void run() {
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strNewsLink));
								startActivity(browserIntent);
							}
						});
					}
				}
			} else if (actionType == THIRTPARTY_URL) {
				String strNewsLink = jsonParamArr.getString(0);
				runOnUiThread(new Runnable() {
					public void run() {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strNewsLink));
						startActivity(browserIntent);
					}
				});
			} else if (actionType == THIRTPARTY_CACHE) {
				// The cache key is USER_ID, which this class leaves at 0, so every cache entry is
				// keyed per data type only. params index 1 is skipped.
				this.setClientCache(getApplicationContext(), jsonParamArr.getInt(0), "" + this.USER_ID,
						jsonParamArr.getString(2), jsonParamArr.getInt(3));
			} else if (actionType == THIRTPARTY_WAKELOCK) {
				boolean wake = jsonParamArr.getBoolean(0);
				setScreenLock(wake);
			} else if (actionType == THIRTPARTY_INVITE) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Opens this package's store listing through the market scheme. If no app handles that scheme,
	 * it falls back to the Play Store web page.
	 */
	public void voteApp() {
		String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	public void doLogin() {
		// A missing network only triggers a toast; the login reply is still sent.
		if (!isNetworkConnectionAvailable()) {
			String smsNoNetwork = "Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!";
			Toast.makeText(Phom.this, smsNoNetwork, Toast.LENGTH_LONG).show();
		}
		String userName = "";
		int avatarId = 3;
		String gcmToken = "";
		// gcmToken is read from Cocos2dx preferences only once the helper has a context; otherwise
		// it stays empty.
		if (Cocos2dxHelper.sContext != null) {
			gcmToken = Cocos2dxHelper.getStringForKey("gcmToken", "");
		}
		// The reply carries the generated device id, an empty user name, avatar 3 and result 1.
		String strReturnData = "{" + "\"deviceId\":" + "\"" + this.getDeviceId_2() + "\"" + "," + "\"userName\":" + "\"" + userName
				+ "\"" + "," + "\"avatarId\":" + avatarId + "," + "\"gcmToken\":" + "\"" + gcmToken + "\"" + "," + "\"newsInfo\":" + "[]"
				+ "," + "\"result\":" + 1 + "}";

		nativeCallIn(THIRTPARTY_LOGIN, strReturnData);

	}

	/**
	 * params[0] becomes the purchase payload. The product id is fixed at "p1" whatever params[1]
	 * holds. The result comes back later through mBillGoogleListener.
	 */
	public void openPayment(JSONArray jsonParamArr) {
		Log.d("IAP", "testttttttttttttttttttt");
		try {
			paymentData = jsonParamArr.getString(0);

			jsonParamArr.getInt(1);

			final String packId = "p1";
			BillGoogleManager.getInstance().buyItem(packId, paymentData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * params are [carrierType, userId]. carrierType 1 sets the price to 15000; any other value
	 * gives 5000. The message format depends on the network operator's name.
	 */
	public void sendSMS(JSONArray jsonParamArr) {
		try {
			int carrierType = jsonParamArr.getInt(0);
			int userId = jsonParamArr.getInt(1);

			String numSMS = "9029";
			String contentSMS = "";
			int price = 5000;

			if (carrierType == 1)
				price = 15000;
			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String operator = telephonyManager.getNetworkOperatorName();

			if (operator.equals("VIETTEL")) {
				contentSMS = "MW " + price + " BA1 NAP";
			} else if (operator.equals("MOBIFONE")) {
				// Example: a price of 15000 and userId 42 give "MW BA1 NAP15 42", while the first
				// operator's format gives "MW 15000 BA1 NAP 42".
				contentSMS = "MW BA1 NAP" + price / 1000;
			} else if (operator.equals("VINAPHONE")) {
				contentSMS = "MW BA1 NAP" + price / 1000;
			} else {
				// Operators other than the three matched names get a toast, and no SMS is sent.
				String smsNoProvide = "Chỉ hỗ trợ nạp SMS 3 mạng Mobi, Vina, Viettel!";
				Toast.makeText(Phom.this, smsNoProvide, Toast.LENGTH_LONG).show();
				return;
			}
			contentSMS = contentSMS + " " + userId;
			SmsControl.getInstant().sendSMS(Phom.this, numSMS, contentSMS);
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * params are [latestVersion, link]. The link is stored even when no update is needed, for
	 * later vote requests. Example: with CLIENT_VERSION 1, a latestVersion of 2 shows the dialog
	 * and 1 shows nothing.
	 */
	public void checkVersion(JSONArray jsonParamArr) {
		try {
			versionLink = jsonParamArr.getString(1);

			if (CLIENT_VERSION < jsonParamArr.getInt(0)) {
				AlertDialog alertDialogNew = new AlertDialog.Builder(Phom.this).create();
				alertDialogNew.setTitle("Thông báo");
				alertDialogNew.setMessage("Đã có phiên bản mới [" + jsonParamArr.getInt(0) + "], vui lòng cập nhật nhé!");
				alertDialogNew.setButton(AlertDialog.BUTTON_POSITIVE, "Đồng ý", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StartOutsideApp(versionLink, true);
					}
				});
				// The dialog cannot be dismissed. Its single button opens the store and then asks
				// native code to exit.
				alertDialogNew.setCancelable(false);
				alertDialogNew.setIcon(R.drawable.icon);
				alertDialogNew.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the store listing for packageName on the UI thread. When isFinish is true, exit is
	 * sent to native code right away, without waiting for the store to open.
	 */
	public void StartOutsideApp(final String packageName, final boolean isFinish) {
		PackageManager pm = getApplicationContext().getPackageManager();
		boolean app_installed = false;
		if (app_installed) {
			startActivity(pm.getLaunchIntentForPackage(packageName));
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				}
			});
		}
		if (isFinish) {
			nativeCallIn(THIRTPARTY_EXIT, "");
		}
	}

	/**
	 * Asks for confirmation before exiting. Only the positive button sends THIRTPARTY_EXIT; the
	 * negative button just closes the dialog.
	 */
	public void doExit() {
		AlertDialog alertDialogNew = new AlertDialog.Builder(Phom.this).create();
		alertDialogNew.setTitle("Thông báo");
		alertDialogNew.setMessage("Bạn thực sự muốn thoát game?");
		alertDialogNew.setButton(AlertDialog.BUTTON_POSITIVE, "Đồng ý", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				nativeCallIn(THIRTPARTY_EXIT, "");
			}
		});
		alertDialogNew.setButton(AlertDialog.BUTTON_NEGATIVE, "Bỏ qua", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		alertDialogNew.setCancelable(false);
		alertDialogNew.setIcon(R.drawable.icon);
		alertDialogNew.show();
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	/**
	 * Static entry that works only after onCreate has set mIns. Returns the version code as text,
	 * or "0" if the package lookup fails.
	 */
	public static String getVersionCode() {

		PackageInfo pInfo = null;
		try {
			pInfo = mIns.getPackageManager().getPackageInfo(mIns.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int version = (pInfo != null) ? pInfo.versionCode : 0;
		Log.d(TAG, "Version code: " + version);
		return Integer.toString(version);
	}
}
