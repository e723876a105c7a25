// Stand-in for the Google Play billing helper (IabHelper over the In-app Billing v3 service).
// No store is reached: setup succeeds, the inventory holds what was paid and not yet consumed,
// and a purchase flow starts the purchase screen for a result; when the activity hands that
// result to handleActivityResult, the flow ends unpaid (user cancelled), so nothing is
// deposited. Only a test's own call makes it answer otherwise: payNextPurchase() pays for the
// next purchase flow, addUnconsumedPurchase(sku) owns a paid item not yet consumed (a purchase
// of it answers 7), failNextSetup() fails the next setup; reset() forgets all of it. The other
// listeners are called back later on the main thread.
package com.rentevo.nexus2.carrier.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

	private static Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static int sPaidPurchases = 0;
	private static int sFailedSetups = 0;

	public boolean mAsyncInProgress = false;

	private boolean mDebugLog = false;
	private boolean mSubscriptionsSupported = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static void payNextPurchase() {
		sPaidPurchases++;
	}

	public static void addUnconsumedPurchase(String sku) {
		sOwned.put(sku, new Purchase(sku, null));
	}

	public static void failNextSetup() {
		sFailedSetups++;
	}

	public static void reset() {
		sOwned.clear();
		sPaidPurchases = 0;
		sFailedSetups = 0;
	}

	/**
	 * The context and key are ignored; Google's IabHelper keeps the application context and
	 * verifies purchase signatures with the key.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * No billing service is bound here, and a repeated setup does not throw as it does in Google's
	 * helper.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		final boolean fail = sFailedSetups > 0;
		if (fail) {
			sFailedSetups--;
		}
		mHandler.post(new Runnable() {
			public void run() {
				mSubscriptionsSupported = !fail;
				logDebug("setup " + (fail ? "failed" : "done"));
				listener.onIabSetupFinished(fail
						? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public boolean subscriptionsSupported() {
		return mSubscriptionsSupported;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		mAsyncInProgress = true;
		final Inventory inventory = new Inventory(sOwned);
		finish(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		mAsyncInProgress = true;
		logDebug("purchase flow for " + sku);
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		// Google's helper launches the billing service's buy intent with
		// startIntentSenderForResult and throws if another async operation is running; here a
		// plain intent goes to startActivityForResult with no such check.
		act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku), requestCode);
	}

	// The purchase screen's result: RESULT_CANCELED is a cancel; otherwise the item is already
	// owned, paid when a test armed a payment, or else unpaid (user cancelled).
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// data is never read here, while Google's helper takes the response code, purchase data
		// and signature from it.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			// the user left the purchase screen
		} else if (sOwned.containsKey(mPurchasingSku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned");
		} else if (sPaidPurchases > 0) {
			sPaidPurchases--;
			purchase = new Purchase(mPurchasingSku, null);
			sOwned.put(mPurchasingSku, purchase);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		}
		mAsyncInProgress = false;
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		mAsyncInProgress = true;
		// Consumption happens at once on the calling thread; Google's helper consumes on a
		// background thread.
		final IabResult result = sOwned.remove(purchase.getSku()) != null
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
		finish(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	// Ends the async operation on the main thread, then calls the listener back.
	private void finish(final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				mAsyncInProgress = false;
				callback.run();
			}
		});
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
