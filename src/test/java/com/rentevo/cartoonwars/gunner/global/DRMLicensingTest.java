/*
 * Robolectric tests of DRMLicensing, the launcher that either opens the game at once or first
 * shows the terms screen and talks to an AuthServer on the loopback address. Each test points the
 * auth host and both ports at that server through system properties and gives the phone a fixed
 * line number. Network operator 45005 makes the launcher show the terms; without it the launch
 * goes straight to the game. The helpers reach the terms controls by child index inside the
 * DrmView layouts, so they depend on that layout order.
 */
package com.rentevo.cartoonwars.gunner.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.rentevo.lib.manager.GvMessageManager;
import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.lib.views.DrmView;
import com.rentevo.nexus2.xml.ProfileData;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.AuthServer;
import standin.host.Host;

/** The launcher and the terms screen. */
@RunWith(RobolectricTestRunner.class)
public class DRMLicensingTest {

	private static final String GAME_URI = "rentevo://com.rentevo.cartoonwars.gunner.global";
	/**
	 * The line number under which the AuthServer records agreement, checked with auth.agreed.
	 */
	private static final String PHONE = "01012345678";

	private AuthServer auth;
	private DRMLicensing launcher;
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() throws Exception {
		// The server uses the encrypted or plain protocol that ProfileData selects, and both port
		// properties point at it.
		auth = AuthServer.start(ProfileData.isUsingNetworkEncryption());
		System.setProperty("rentevo.auth.host", "127.0.0.1");
		System.setProperty("rentevo.auth.port", String.valueOf(auth.port()));
		System.setProperty("rentevo.auth.encryptedPort", String.valueOf(auth.port()));
		phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setLine1Number(PHONE);
	}

	@After
	public void tearDown() {
		auth.close();
	}

	@Test
	public void nonDomesticStartGoesOnToGameWithProfileBundle() {
		Intent intent = Host.launch();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(GAME_URI, intent.getDataString());
		assertEquals(GunnerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		// The launch intent carries the profile bundle to the game, here game id 22951 and the
		// global carrier.
		Bundle profile = intent.getBundleExtra("profileBundle");
		assertEquals(22951, profile.getInt("gameID"));
		assertEquals(ProfileData.CARRIER_ANDROID_GLOBAL, profile.getShort("carrierId"));
	}

	@Test
	public void domesticCarrierShowsTermsFrame() {
		startDomestic();
		// No activity is started: the launcher waits on the terms instead of opening the game.
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(View.VISIBLE, launcher.findViewById(DrmView.CERTIFIY_MAIN_LAYOUT).getVisibility());
		assertEquals(View.VISIBLE, launcher.findViewById(DrmView.CERTIFIY_SELECT_LAYOUT).getVisibility());
	}

	@Test
	public void agreeWithoutTickShowsAlertAndSendsNothing() {
		startDomestic();
		// Child 1 of the agree row covers the agree button while the box is unticked, so a tap
		// reaches the cover and only raises the terms alert, accepting nothing.
		View overlay = agreeRow().getChildAt(1);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		overlay.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("약관 동의", shadowOf(alert).getTitle().toString());
		assertEquals(0, GvProfileData.isTermsAccepted(launcher));
		assertEquals(View.VISIBLE, launcher.findViewById(DrmView.CERTIFIY_SELECT_LAYOUT).getVisibility());
	}

	@Test
	public void tickAgreeSendsProfileThenSmsThankYouAndConfirmGoesOn() {
		startDomestic();
		tickAndAgree();
		// Agreeing sends the profile; because the server asks for SMS consent, the yes/no frame
		// replaces the select frame.
		assertTrue(Host.idleUntil(() -> visible(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT), 10000));
		assertEquals(View.INVISIBLE, launcher.findViewById(DrmView.CERTIFIY_SELECT_LAYOUT).getVisibility());
		// The second button in the frame's second row answers the question; the server then
		// records agreement and the OK frame follows.
		child(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT, 1).getChildAt(1).performClick();
		assertTrue(Host.idleUntil(() -> visible(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT), 10000));
		assertTrue(auth.agreed(PHONE));
		assertEquals(View.INVISIBLE, launcher.findViewById(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT).getVisibility());
		child(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT, 1).getChildAt(0).performClick();
		Host.idle(0);
		assertEquals(GAME_URI, shadowOf(launcher).getNextStartedActivity().getDataString());

		// the phone was asked once: the next sender gets the thank-you frame straight away
		startDomestic();
		// With the terms accepted in preferences, a new launcher opens the game at once.
		assertEquals(GAME_URI, shadowOf(launcher).getNextStartedActivity().getDataString());
		// Clearing MyPrefsFile forgets the acceptance, so the terms come back.
		launcher.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit().clear().commit();
		startDomestic();
		tickAndAgree();
		assertTrue(Host.idleUntil(() -> visible(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT), 10000));
		assertEquals(View.INVISIBLE, launcher.findViewById(DrmView.CERTIFIY_MESSAGE_YES_NO_LAYOUT).getVisibility());
	}

	@Test
	public void answerSplitAcrossSegmentsIsReadWhole() throws Exception {
		auth.close();
		// A server on the loopback address that takes one connection replaces the AuthServer for
		// this test.
		try (ServerSocket split = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("rentevo.auth.port", String.valueOf(split.getLocalPort()));
			System.setProperty("rentevo.auth.encryptedPort", String.valueOf(split.getLocalPort()));
			new Thread(() -> {
				try (Socket s = split.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					// The first two bytes are a little-endian length that counts those two bytes
					// too, so e.g. bytes 20 0 mean 18 more request bytes to skip.
					in.readFully(new byte[(in.readUnsignedByte() | in.readUnsignedByte() << 8) - 2]);
					OutputStream out = s.getOutputStream();
					// AU_SC_APP_AUTH_V8 (275), ack 1, no SMS consent asked: [6 0][19 1][1][1]
					for (byte[] part : new byte[][] { { 6 }, { 0, 19, 1 }, { 1, 1 } }) {
						// The six answer bytes arrive in three writes 150 ms apart, so the
						// launcher must keep reading until the whole stated length has arrived.
						out.write(part);
						out.flush();
						Thread.sleep(150);
					}
				} catch (Exception e) {
				}
			}).start();
			startDomestic();
			tickAndAgree();
			assertTrue(Host.idleUntil(() -> visible(DrmView.CERTIFIY_MESSAGE_OK_LAYOUT), 10000));
		}
	}

	@Test
	public void destroyedLauncherGetsNoMoreMessages() {
		startDomestic();
		// After onDestroy the launcher must ignore a late block message, so no alert may appear.
		getInstrumentation().callActivityOnDestroy(launcher);
		GvMessageManager.shared().sendMessage(GvMessageManager.MSG_AUTH_EXECPTION_BLOCK, "late", 0, 0);
		Host.idle(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void standInDownShowsErrorAlert() {
		// Closing the AuthServer first makes the connection fail, which must end in the network
		// error alert.
		auth.close();
		startDomestic();
		tickAndAgree();
		AlertDialog alert = awaitAlert();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("네트워크 에러."));
	}

	@Test
	public void forceKillExceptionAlertFinishes() {
		// A blocked version with the force flag set: confirming the alert finishes the launcher,
		// never opens the game and leaves the terms unaccepted.
		auth.block("1.0.0", true, "blocked version");
		startDomestic();
		tickAndAgree();
		AlertDialog alert = awaitAlert();
		assertEquals("blocked version", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertEquals(0, GvProfileData.isTermsAccepted(launcher));
	}

	@Test
	public void passExceptionAlertGoesOn() {
		// The same block without the force flag only informs, so confirming goes on to the game.
		auth.block("1.0.0", false, "notice");
		startDomestic();
		tickAndAgree();
		AlertDialog alert = awaitAlert();
		assertEquals("notice", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(0);
		assertEquals(GAME_URI, shadowOf(launcher).getNextStartedActivity().getDataString());
	}

	private void startDomestic() {
		// Set before the activity is built so the launcher sees a domestic carrier when it starts;
		// setup runs the activity through create, start and resume.
		phone.setNetworkOperator("45005");
		launcher = Robolectric.buildActivity(DRMLicensing.class).setup().get();
	}

	private ViewGroup child(int id, int index) {
		return (ViewGroup) ((ViewGroup) launcher.findViewById(id)).getChildAt(index);
	}

	private ViewGroup agreeRow() {
		return child(DrmView.CERTIFIY_SELECT_LAYOUT, 3);
	}

	private void tickAndAgree() {
		// Child 0 of the third row is the tick box; ticking it must hide the cover before the
		// agree button is tapped.
		child(DrmView.CERTIFIY_SELECT_LAYOUT, 2).getChildAt(0).performClick();
		assertEquals(View.INVISIBLE, agreeRow().getChildAt(1).getVisibility());
		agreeRow().getChildAt(0).performClick();
	}

	private boolean visible(int id) {
		return launcher.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AlertDialog awaitAlert() {
		// Waits up to 10 s for an alert that is showing, not one that is only created.
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
