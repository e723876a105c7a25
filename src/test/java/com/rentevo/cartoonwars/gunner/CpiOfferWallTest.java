/*
 * Starts the servers with a fresh list.txt and the game for each test, then checks the CPI offer
 * wall button and the gift award path.
 */
package com.rentevo.cartoonwars.gunner;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.lib.views.GvViewController;
import com.rentevo.nexus2.cpi.RentevoGift;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EngineLog;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CpiOfferWallTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GunnerActivity game;

	@Before
	public void setUp() throws Exception {
		Host.startServers(tmp.newFile("list.txt"));
		game = Host.startGame(Host.launch());
	}

	@After
	public void tearDown() {
		Host.stopServers();
	}

	@Test
	public void buttonAndEngineCallOpenOfferWall() {
		View button = GvViewController.shared().getView(GvViewController.CPI_OFFER_BUTTON);
		// The button is hidden until GvViewController shows it; a tap and the engine's
		// openRentevoCPIOfferWall call must each add one offer request.
		assertEquals(View.INVISIBLE, button.getVisibility());
		GvViewController.shared().showViewById(GvViewController.CPI_OFFER_BUTTON);
		assertEquals(View.VISIBLE, button.getVisibility());
		int before = RentevoGift.requests();
		button.performClick();
		game.openRentevoCPIOfferWall();
		assertEquals(before + 2, RentevoGift.requests());
	}

	@Test
	public void giftAwardsVc1AndSkipsBadValue() throws Exception {
		EngineLog.clear();
		// Trace: " VC1 " with 7 is trimmed and matched without regard to case, awarding (0, 7).
		// vc1 with x is not a number and is skipped. vc2 adds no nativeRentevoCPIAward call. vc1
		// with " 2" is trimmed to 2.
		game.onGetGift(new JSONObject("{\"gift\":[{\"name\":\" VC1 \",\"value\":\"7\"},{\"name\":\"vc1\",\"value\":\"x\"},"
				+ "{\"name\":\"vc2\",\"value\":\"3\"},{\"name\":\"vc1\",\"value\":\" 2\"}]}"));
		List<String> awards = EngineLog.all().stream().filter(c -> c.startsWith("nativeRentevoCPIAward"))
				.collect(Collectors.toList());
		assertEquals(List.of("nativeRentevoCPIAward(0, 7)", "nativeRentevoCPIAward(0, 2)"), awards);
	}
}
