// Stand-in for Google Play billing's purchase: Play's purchase JSON and its signature.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Parses only productId and developerPayload; the real one also reads orderId, purchaseToken
	 * and purchaseState.
	 */
	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		mOriginalJson = originalJson;
		mSignature = signature;
		mSku = json.getString("productId");
		mDeveloperPayload = json.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
