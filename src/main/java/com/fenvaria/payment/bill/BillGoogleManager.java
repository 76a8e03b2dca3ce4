/*
 * Drives Google Play in-app billing through IabHelper, one purchase at a time, and reports the
 * outcome to a single registered listener. After init's setup succeeds, any owned p1 or
 * android.test.purchased item is consumed so it can be bought again. buyItem records the SKU and
 * server id and launches the flow. The purchase callback checks the developer payload against that
 * server id, re-queries inventory and consumes the item, then checks the payload again before
 * handing order data to the listener. The activity must forward onActivityResult through
 * handleActivityResult for the flow to complete.
 */
package com.fenvaria.payment.bill;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fenvaria.payment.util.IabHelper;
import com.fenvaria.payment.util.IabResult;
import com.fenvaria.payment.util.Inventory;
import com.fenvaria.payment.util.Purchase;

public class BillGoogleManager {

    private final String TAG = BillGoogleManager.class.getSimpleName();
    /**
     * Created lazily on first getInstance. init must run before buyItem, otherwise buyItem reports
     * failure because mHelper is still null.
     */
    private static BillGoogleManager instance;
    private Activity mActivity;
    private IabHelper mHelper;

    public static BillGoogleManager getInstance() {
        if (instance == null) {
            instance = new BillGoogleManager();
        }
        return instance;
    }

    private String currentItem = "";
    private String currentServerId = "";
    /**
     * Token of the last purchase given to isVerifyCode, set even when its payload check fails.
     * buyItem clears it before each new flow.
     */
    public String currentGGToken = "";

    public void init(Activity activity, String base64EncodedPublicKey) {
        this.mActivity = activity;
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "In-app Billing setup failed: " +
                            result);
                } else {
                    // Hooray, IAB is fully set up. tiêu hết các id r add lại
                    Log.d(TAG, "In-app Billing is set up OK");
                    // Runs only after setup succeeds, because the inventory query needs a working
                    // helper. On failure nothing is consumed and only a log line is written.
                    resetConsume();

                }
            }
        });
    }

    private void resetConsume() {
        if (mHelper != null) {
            mHelper.queryInventoryAsync(mResetReceivedInventoryListener);
        } else {
            if (mListener != null) {
                mListener.onPerchaseFail();
            }
        }
    }

    /**
     * Consumes leftover p1 and test purchases with no consume callback, so these consumptions
     * never reach mListener, and a failed query ends here without notice.
     */
    IabHelper.QueryInventoryFinishedListener mResetReceivedInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            // Have we been disposed of in the meantime, or did the query fail? If so, quit.
            if (mHelper == null || !result.isSuccess()) return;

            Log.d(TAG, "===========================: RESET SUCCESS NHE");
            if (inventory.hasPurchase("p1") ) {
                mHelper.consumeAsync(inventory.getPurchase("p1"),null);
            }
            if (inventory.hasPurchase("android.test.purchased") ) {
                mHelper.consumeAsync(inventory.getPurchase("android.test.purchased"),null);
            }


        }
    };

    /**
     * These fields are overwritten on every call, so a second call before the first finishes makes
     * later callbacks compare against the newer SKU and server id.
     */
    public void buyItem(String packageId, String serverId) {
        this.currentItem = packageId;
        this.currentServerId = serverId;
        this.currentGGToken = "";

        if (mActivity == null || mHelper == null) {
            if (mListener != null) {
                mListener.onPerchaseFail();
            }
            return;
        }
        // The server id goes in the last argument, which comes back as the purchase's developer
        // payload; isVerifyCode compares the two.
        mHelper.launchPurchaseFlow(mActivity, packageId, 10001,
                mPurchaseFinishedListener, currentServerId);
    }

    private void consumeItem() {
        if (mHelper != null) {
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } else {
            if (mListener != null) {
                mListener.onPerchaseFail();
            }
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks run in order: a null purchase reports cancel and a failed result reports fail. A
        // SKU other than currentItem ends handling with no listener call. Only a payload matching
        // currentServerId moves on to consumption.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // No purchase means the flow was cancelled.
            if (purchase == null) {
                if (mListener != null) {
                    mListener.cancel();
                }
                return;
            }
            Log.d(TAG, "============OnIabPurchaseFinishedListener: " + result.toString());
            Log.d(TAG, "============purchase.getSku: " + purchase.getSku());
            Log.d(TAG, "============currentItem: " + currentItem);

            if (result.isFailure()) {
                Log.d(TAG, "============OnIabPurchaseFinishedListener fail: " + result.toString());
                if (mListener != null) {
                    mListener.onPerchaseFail();
                }
                return;
            }

            if (!purchase.getSku().equals(currentItem) ) {
                return;
            }

            Log.d(TAG, "============OnIabPurchaseFinishedListener: " + currentItem);
            if (isVerifyCode(purchase)) {
                consumeItem();
            } else {
                if (mListener != null) {
                    mListener.onPerchaseFail();
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "===========================: QueryInventoryFinishedListener: " + result.toString());

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null || result.isFailure()) {
                if (mListener != null) {
                    mListener.onPerchaseFail();
                }

                // handle error
                return;
            }
            // Consumption ends in mConsumeFinishedListener, which makes the final report.
            mHelper.consumeAsync(inventory.getPurchase(currentItem), mConsumeFinishedListener);

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Checks the payload a second time, on the consumed purchase, and also requires the
            // consume to succeed before reporting success.
            if (isVerifyCode(purchase) && result.isSuccess()) {
                Log.d(TAG, "purchase: " + purchase.getDeveloperPayload());
                if (mListener != null) {
                    String data = purchase.getOriginalJson();
                    String sign = purchase.getSignature();
                    mListener.onPurchaseSuccess(purchase.getOrderId(), data, sign, purchase.getToken());
                }
            } else {
                if (mListener != null) {
                    mListener.onPerchaseFail();
                }
            }
        }
    };

    /**
     * Returns true only when the developer payload equals currentServerId, e.g. payload "42" with
     * server id "42". A null purchase returns false before currentGGToken is touched.
     */
    private boolean isVerifyCode(Purchase purchase) {
        if (purchase == null) {
            return false;
        }
        currentGGToken = purchase.getToken();
        if (purchase.getDeveloperPayload().equals(currentServerId)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when init has not run or destroy has cleared the helper; otherwise returns
     * whatever IabHelper reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper == null) {
            return false;
        }
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * After this, pending query callbacks stop at their mHelper check. buyItem fails without
     * notifying anyone until init and addBillGoogleListener run again.
     */
    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        mListener = null;
    }

    /*
     * event
     */

    private BillGoogleListener mListener;

    /**
     * Only one listener is held, and each call replaces the previous one. Passing null silences
     * all callbacks.
     */
    public void addBillGoogleListener(BillGoogleListener listener) {
        mListener = listener;
    }

    /**
     * onPurchaseSuccess receives the order id, the purchase's original JSON as signedData, its
     * signature and its token.
     */
    public interface BillGoogleListener {
        void onPerchaseFail();

        void onPurchaseSuccess(String orderID, String signedData, String signature, String purchaseToken);

        void cancel();
    }

}
