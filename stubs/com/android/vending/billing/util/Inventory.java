// Stand-in for Google Play billing's inventory: the owned purchases that a query found.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	//null when the sku is not owned
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
