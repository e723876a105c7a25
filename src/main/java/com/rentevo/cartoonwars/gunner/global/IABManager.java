/*
 * Runs the Google Play in-app billing cycle for six gold packages through one shared instance.
 * initialize builds the SKU list, sets up IabHelper and queries inventory. startPurchase launches
 * a purchase. The purchase and inventory listeners both send a purchase of the current productId
 * to consumeAsync, and the consume listener credits gold through JNINatives. productId, the
 * prepaid flag and a single loading dialog are shared by these asynchronous callbacks.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.app.AlertDialog;

import com.rentevo.cartoonwars.gunner.JNINatives;
import com.rentevo.cartoonwars.gunner.SharedActivity;
import com.rentevo.lib.utils.GvLoadingDialog;
import com.rentevo.nexus2.carrier.play.IabHelper;
import com.rentevo.nexus2.carrier.play.IabResult;
import com.rentevo.nexus2.carrier.play.Inventory;
import com.rentevo.nexus2.carrier.play.Purchase;

import java.util.ArrayList;

public class IABManager {
	
	private static IABManager mInstance = null;
	
	private IabHelper mHelper;
	private GvLoadingDialog mIabProgressDialog;
	
	private ArrayList<String> 	skuList;
	private String 				productId;

	private StringBuilder		mSkuStr = new StringBuilder();
	private String 				TAG = "IAB V3";

	private String	itemName;
	private int 	itemSequence;
	private String 	isNotSupported = null;
	private int 	checkCode = 0;
	private int 	errorCode = 0;
	private int 	subErrorCode = 0;
	
	/**
	 * Creates the instance on first call; nothing resets it, so every caller shares the same
	 * helper, SKU list and purchase state.
	 */
	public static IABManager getInstance() {
		if (mInstance == null) {
			mInstance = new IABManager();
		}
		return mInstance;
	}

	/**
	 * Call once before startPurchase, which uses mHelper without a null check; mSkuStr is appended
	 * to and never cleared, so a second call would build a twelve-entry list.
	 */
	public void initialize(boolean isDebug) {

		// Joins the item codes for prices 1, 5, 10, 30, 50 and 100 with "/" plus a trailing "/",
		// for example "a/b/c/d/e/f/".
		mSkuStr.append(SharedActivity.priceToItemCodeMap.get("1"))
		.append("/").append(SharedActivity.priceToItemCodeMap.get("5"))
		.append("/").append(SharedActivity.priceToItemCodeMap.get("10"))
		.append("/").append(SharedActivity.priceToItemCodeMap.get("30"))
		.append("/").append(SharedActivity.priceToItemCodeMap.get("50"))
		.append("/").append(SharedActivity.priceToItemCodeMap.get("100"))
		.append("/");

		// Set SKUs.
		setSkuArrayList(mSkuStr.toString());

		// Create & initialize class - IabHelper.
		mHelper = new IabHelper(GunnerActivity.getMyActivity(), JNINatives.NativeGetPublicKey());
		
		showIabProgress("Starting in-app billing settings...");
		
		mHelper.enableDebugLogging(isDebug);
		// Setup is asynchronous, so the inventory query is chained inside the callback, where the
		// helper is known to be ready; on failure the message is kept in isNotSupported.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					isNotSupported = "Problem setting up In-app Billing: " + result;
					complain(isNotSupported);
					hideIabProgress();
					return;
				}

				showIabProgress("Requesting Item details...");
				mHelper.queryInventoryAsync(true, 
						getSkuArrayList(), 
						mGotInventoryListener);
			}
		});
	}
	
	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// Hidden first so that every return path below clears the dialog, unless the helper
			// still flags an async operation.
			IABManager.this.hideIabProgress();
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			// Consume a pending purchase of the current product, if any.
			if (inventory.hasPurchase(productId)) {
				Purchase purchase = inventory.getPurchase(productId);	
				String devPayload = purchase.getDeveloperPayload();
				if (devPayload != null) {
					try {
						Integer.parseInt(devPayload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}				
				
				if(purchase.getSku().equals(productId)) {
					showIabProgress("Comsuming...");
					mHelper.consumeAsync(inventory.getPurchase(productId), mConsumeFinishedListener);
				}
			}
			
		}
	};

	// Starts the purchase flow, or retries billing setup if it is not available
	public void startPurchase(String _productId) {

		// When subscriptionsSupported reports false, setup is rerun and no purchase is launched;
		// the caller must call startPurchase again afterwards.
		if (!mHelper.subscriptionsSupported()) {
			showIabProgress("Starting in-app billing settings...");
			
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						isNotSupported = "Problem setting up In-app Billing: " + result;
						complain(isNotSupported);
					}
					hideIabProgress();
				}
			});
		} else {
			// Clears the prepaid flag and error codes before the purchase flow starts.
			GunnerActivity.bPrepaid.set(false);
			checkCode = 0;
			errorCode = 0;
			subErrorCode = 0;
			
			// Stored so the purchase, inventory and consume listeners can match the returned SKU
			// and look up its price.
			productId = _productId;
			showIabProgress("Loading...");
			mHelper.launchPurchaseFlow(GunnerActivity.getMyActivity(), 
					productId, 
					RC_REQUEST,
					mPurchaseFinishedListener);

		}
	}

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {

			IABManager.this.hideIabProgress();
			if (mHelper == null)
				return;

			//  consumed normally.
			if (result.isSuccess()) {
				// productId maps back to a price string that keys the gold and dollar maps; an
				// unknown productId credits nothing.
				String strPrice = SharedActivity.itemCodeToPriceMap.get(productId);
				if(strPrice != null){
					// The deposit runs only while the flag is false and then sets it, so a
					// repeated consume callback does not credit gold twice.
					if (SharedActivity.bPrepaid.get() == false){
						String tempStrPrice = SharedActivity.itemCodeToPriceMap.get(productId);
						JNINatives.nativeDeposit(SharedActivity.priceToGoldIntMap.get(tempStrPrice), false);
						SharedActivity.bPrepaid.set(true);
					}
					
					// The native report needs a numeric positive price and both map entries; a
					// non-numeric price skips only the report, because the deposit above has
					// already run.
					try{
						int nPrice = Integer.parseInt(strPrice);
						String strItemCode = SharedActivity.priceToDollaMap.get(strPrice);
						String strItemName = SharedActivity.priceToGoldMap.get(strPrice);
						if ((nPrice > 0) && (strItemCode != null) && (strItemName != null))
						JNINatives.nativeGoogleInAppBillingResult(nPrice, strItemName, strItemCode);
					}catch(NumberFormatException exception){
					}	
				}
			} else {
				complain("Error while consuming: " + result);
			}
		}
	};	
	

	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null)
				return;

			// Failures hide the dialog and return without an alert.
			if (result.isFailure()) {
				
				IABManager.this.hideIabProgress();
				// Item already owned: query inventory so it gets consumed
				if(result.getResponse() == 7) {
					if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);	
				}
				return;
			}

			String devPayload = purchase.getDeveloperPayload();
			if (devPayload != null) {
				try {
					Integer.parseInt(devPayload);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
						
			// Only the product started by startPurchase is consumed; a purchase with any other SKU
			// is left unconsumed.
			if(purchase.getSku().equals(productId)) {
				showIabProgress("Comsuming...");
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};
	
	public IabHelper getIABHelper(){
		return mHelper;
	}

	
	//MESSAGE SEPERATOR ->"/" -> ex) -->  message1/message2/message3
	private void setSkuArrayList(String _skus) {

		// String.split drops trailing empty strings, so "a/b/c/d/e/f/" yields six SKUs, not seven.
		String[] _iab_msgs = _skus.split("/");

		if(skuList != null) {
			skuList.clear();
			skuList = null;
		}

		// The list is rebuilt from scratch, so it holds only the SKUs from the latest call.
		skuList = new ArrayList<String> ();

		for(int i = 0 ; i < _iab_msgs.length ; i++) {
			skuList.add(_iab_msgs[i]);
		}

	}

	public ArrayList<String> getSkuArrayList() {
		return skuList;
	}
	
	private static final int RC_REQUEST = 10001; // arbitrary request code for the purchase dialog

	private void complain(String message) {
		alert("Error: " + message);
	}
	
	private void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(GunnerActivity.getMyActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	public void showIabProgress(String _message) {
		if(mIabProgressDialog != null) {
			mIabProgressDialog.dismiss();
			mIabProgressDialog = null;
		}

		mIabProgressDialog = new GvLoadingDialog(GunnerActivity.getMyActivity());
		mIabProgressDialog.setCancelable(false);
		mIabProgressDialog.show();
	}

	public void hideIabProgress() {
		// The dialog stays up while mHelper flags an async operation; showIabProgress always
		// replaces any existing dialog, so the next step can still swap it out.
		if(mIabProgressDialog != null && !isInappInProgress()) {
			mIabProgressDialog.dismiss();
			mIabProgressDialog = null;
		}
	}
	
	public boolean isInappInProgress() {
		if(mHelper == null) {
			return false;
		}
		
		return mHelper.mAsyncInProgress;
	}
}
