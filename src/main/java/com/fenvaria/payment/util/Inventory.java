/*
 * A map of verified purchases by sku, filled by IabHelper's inventory query and read by callers.
 */
package com.fenvaria.payment.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases owned, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// A second purchase with the same sku replaces the first.
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
