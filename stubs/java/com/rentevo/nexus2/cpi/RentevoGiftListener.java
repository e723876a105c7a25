package com.rentevo.nexus2.cpi;

import org.json.JSONObject;

/**
 * Stand-in for the CPI offer wall SDK's listener: what the game is told when an offer pays out
 * ({"gift":[{"name":..., "value":...}]}) or fails.
 */
public interface RentevoGiftListener {
	void onGetGift(JSONObject gift);

	void onGetGiftFailed(String result);
}
