package com.rentevo.nexus2.cpi;

/**
 * Stand-in for the CPI offer wall SDK. The wall has no offers: requestOffer() only counts the
 * opening and never pays anything, so no gift reaches a RentevoGiftListener from here; a gift
 * arrives only as a call of the listener's own onGetGift.
 */
public class RentevoGift {
	private static int requests;

	public static synchronized void requestOffer() {
		requests++;
	}

	/** How many times the offer wall was opened. */
	public static synchronized int requests() {
		return requests;
	}
}
