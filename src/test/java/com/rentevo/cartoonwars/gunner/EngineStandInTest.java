/*
 * Loads the gameDSO library through System.loadLibrary and checks that each JNINatives call is
 * recorded in EngineLog, in call order, as its name with the arguments joined by commas; it also
 * checks that the app_name string resource is not empty.
 */
package com.rentevo.cartoonwars.gunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentevo.cartoonwars.gunner.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class EngineStandInTest {

	@Test
	public void engineStandInLoadsAndRecordsCalls() {
		System.loadLibrary("gameDSO");
		EngineLog.clear();
		JNINatives.nativeOnEvent(13);
		// The comma inside the first string shows that the log does not quote arguments.
		JNINatives.nativeGoogleInAppBillingResult(5, "35,000 Gold", "4.99");
		assertEquals("", JNINatives.NativeGetPublicKey());
		assertEquals(java.util.List.of("nativeOnEvent(13)", "nativeGoogleInAppBillingResult(5, 35,000 Gold, 4.99)",
				"NativeGetPublicKey()"), EngineLog.all());
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(context.getString(R.string.app_name).length() > 0);
	}
}
