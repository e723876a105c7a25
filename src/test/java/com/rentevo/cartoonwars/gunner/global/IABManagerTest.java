/*
 * These Robolectric tests drive the game's in-app purchase path from end to end. A reconfirm
 * dialog is shown, one of its buttons is pressed, and the purchase screen that billing starts for
 * a result gets its answer delivered back. Each test then checks the native billing calls the
 * engine log recorded and whether the loading dialog is still up. The step order matters:
 * `deliver` can only run after `press` has made billing start a purchase screen. Switches on
 * `IabHelper` such as `payNextPurchase`, `addUnconsumedPurchase` and `failNextSetup` must be set
 * before the step they affect.
 */
package com.rentevo.cartoonwars.gunner.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.rentevo.lib.utils.GvLoadingDialog;
import com.rentevo.nexus2.carrier.play.IabHelper;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.EngineLog;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class IABManagerTest {

	/**
	 * The product id that a purchase-flow log line names; `flows()` counts only messages that
	 * match it exactly.
	 */
	private static final String SKU = "cwgunnerf2p_4.99.";
	/**
	 * The exact ordered engine calls that one paid purchase produces. Comparing whole lists checks
	 * both the order and that neither call is repeated.
	 */
	private static final List<String> PAID = List.of("nativeDeposit(35000, false)",
			"nativeGoogleInAppBillingResult(5, 35,000 Gold, 4.99)");

	private GunnerActivity game;

	@BeforeClass
	public static void servers() throws Exception {
		// The servers are started once for the whole class and are shared by every test.
		Host.startServers();
	}

	@AfterClass
	public static void stop() {
		Host.stopServers();
	}

	@Before
	public void setUp() {
		// Clears any scripted billing outcome or seeded purchase that an earlier test left in
		// static state.
		IabHelper.reset();
		// debug logging lets the billing stand-in log the sku of each purchase flow
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	private void start() {
		game = Host.startGame(Host.launch());
		// Both logs are cleared after startup, so assertions count only the calls made from this
		// point on.
		EngineLog.clear();
		ShadowLog.clear();
	}

	private AlertDialog reconfirm() {
		game.showReconfirmDialog(5);
		// Idling the main looper runs the posted dialog show, so the latest alert dialog is the
		// reconfirm one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle();
	}

	/** Runs until billing has answered, or until the purchase screen waits for its result. */
	private void settle() {
		// Stops at whichever comes first: a purchase screen waiting for its result, or billing
		// idle with no loading dialog showing. The 3000 ms cap ends the wait, and the boolean it
		// returns is not checked here, so a timeout only shows up in later assertions.
		Host.idleUntil(() -> shadowOf(game).peekNextStartedActivityForResult() != null
				|| !IABManager.getInstance().isInappInProgress() && !loading(), 3000);
	}

	/** The purchase screen's result, delivered to the game activity as Android does. */
	private void deliver(int resultCode) {
		// Taking the next started activity removes it, so a second `deliver` needs a new purchase
		// screen to have been started.
		Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(screen, resultCode, null);
		settle();
	}

	private static boolean loading() {
		// The shown-dialogs list also keeps earlier dialogs, so only a loading dialog that is
		// still showing counts.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof GvLoadingDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static List<String> billing() {
		// Keeps only deposit and in-app result calls, so other engine traffic cannot disturb the
		// list comparisons.
		return EngineLog.all().stream().filter(c -> c.startsWith("nativeDeposit") || c.startsWith("nativeGoogleInApp")).toList();
	}

	private static long flows() {
		// Matches only if the debuggable flag set in `setUp` made billing log its purchase flows.
		return ShadowLog.getLogsForTag("IabHelper").stream().filter(l -> l.msg.equals("purchase flow for " + SKU)).count();
	}

	@Test
	public void purchaseUnpaidStartsFlowAndDepositsNothing() {
		start();
		AlertDialog dialog = reconfirm();
		String msg = shadowOf(dialog).getMessage().toString();
		// The message must start with the bracketed item name on its own line and mention the
		// price.
		assertTrue(msg, msg.startsWith("[35,000 Gold]\n") && msg.contains("4.99"));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, flows());
		deliver(Activity.RESULT_OK);
		// The screen answered OK but nothing was paid, so the engine must get neither a deposit
		// nor a billing result.
		assertEquals(List.of(), billing());
		assertFalse(loading());
	}

	@Test
	public void cancelStartsNothing() {
		start();
		press(reconfirm(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, flows());
		assertEquals(List.of(), billing());
	}

	@Test
	public void paidPurchaseIsConsumedAndDepositedOnce() {
		start();
		// Must be called before the purchase starts, so that this flow comes back paid.
		IabHelper.payNextPurchase();
		press(reconfirm(), DialogInterface.BUTTON_POSITIVE);
		// no result delivered yet: the engine is told nothing, the loading dialog stays
		assertEquals(List.of(), billing());
		assertTrue(loading());
		deliver(Activity.RESULT_OK);
		assertEquals(PAID, billing());
		assertFalse(loading());
		// consumed: buying again is unpaid again, not "already owned"
		press(reconfirm(), DialogInterface.BUTTON_POSITIVE);
		deliver(Activity.RESULT_OK);
		assertEquals(PAID, billing());
	}

	@Test
	public void alreadyOwnedIsConsumedThroughInventory() {
		start();
		// Seeds a purchase of the same SKU that was never consumed, so billing has to consume it
		// from the inventory before depositing.
		IabHelper.addUnconsumedPurchase(SKU);
		GunnerActivity.bPrepaid.set(true); // as an earlier purchase leaves it
		press(reconfirm(), DialogInterface.BUTTON_POSITIVE);
		deliver(Activity.RESULT_OK);
		assertEquals(PAID, billing());
		assertFalse(loading());
	}

	@Test
	public void setupFailureShowsAlertAndPurchaseRetriesSetup() {
		// Must come before `start`, because billing setup runs while the game starts.
		IabHelper.failNextSetup();
		start();
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(msg, msg.startsWith("Error: Problem setting up In-app Billing"));
		press(reconfirm(), DialogInterface.BUTTON_POSITIVE);
		// The first purchase attempt after the failed setup starts no flow and leaves no loading
		// dialog behind.
		assertEquals(0, flows());
		assertFalse(loading());
		press(reconfirm(), DialogInterface.BUTTON_POSITIVE);
		// The second attempt starts exactly one flow, so setup was retried and this time
		// succeeded.
		assertEquals(1, flows());
	}
}
