/*
 * Declares the native game engine's entry points that Java calls into, plus one static Java
 * method, openUrl, which forwards a URL to the shared activity's openUrl with a null second
 * argument.
 */
package com.rentevo.cartoonwars.gunner;

/**
 * The game engine's entry points (libgameDSO). SharedActivity loads the library and then this class.
 */
public class JNINatives {

	public static native String NativeGetPublicKey();

	public static native void nativeDeposit(int gold, boolean isBonus);

	public static native void nativeGoogleInAppBillingResult(int price, String itemName, String itemCode);

	public static native void nativeOnDestory();

	public static native void nativeOnEvent(int event);

	public static native void nativeRentevoCPIAward(int itemId, int value);

	public static void openUrl(String url) {
		SharedActivity.getMyActivity().openUrl(url, null);
	}
}
