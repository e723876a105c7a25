// Stand-in for the Google Play billing helper's Inventory: the purchases owned when it was queried.
package com.rentevo.nexus2.carrier.play;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Google's Inventory starts empty; its query fills it.
	 */
	Inventory(Map<String, Purchase> owned) {
		mPurchaseMap.putAll(owned);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
