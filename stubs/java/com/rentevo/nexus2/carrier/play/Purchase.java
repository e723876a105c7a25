// Stand-in for the Google Play billing helper's Purchase: one paid, not yet consumed item.
package com.rentevo.nexus2.carrier.play;

public class Purchase {

	private String mSku;
	private String mDeveloperPayload;

	/**
	 * Google's Purchase parses JSON purchase data and a signature.
	 */
	Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
