/*
 * Robolectric tests of push registration at game start, each game launched through Host with its
 * servers started once per class. They check that a first start sends the REGISTER service intent.
 * They also check that a reported or broadcast id is saved under registrationId, flagged as sent
 * by regiSent and recorded by Host.push. Finally, a saved id is uploaded without registering
 * again.
 */
package com.rentevo.cartoonwars.gunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class C2dmRegistrationTest {

	private Application app;
	private SharedPreferences prefs;

	@BeforeClass
	public static void servers() throws Exception {
		Host.startServers();
	}

	@AfterClass
	public static void stop() {
		Host.stopServers();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("MyPrefsFile", 0);
	}

	private SharedActivity start() {
		return Host.startGame(Host.launch());
	}

	/**
	 * Waits up to 5000 ms for regiSent, then checks that the saved id and the newest recorded
	 * upload both equal id.
	 */
	private void awaitUploaded(String id) {
		assertTrue(Host.idleUntil(() -> prefs.getBoolean("regiSent", false), 5000));
		assertEquals(id, prefs.getString("registrationId", null));
		List<String> got = Host.push.registrations();
		assertEquals(id, got.get(got.size() - 1));
	}

	private Intent awaitStartedService() {
		Intent[] got = new Intent[1];
		// The one-element array carries the intent out of the lambda, which may only capture
		// effectively final locals.
		Host.idleUntil(() -> (got[0] = shadowOf(app).getNextStartedService()) != null, 5000);
		return got[0];
	}

	@Test
	public void firstStartSendsRegisterIntent() {
		start();
		Intent register = awaitStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertTrue(register.getParcelableExtra("app") != null);
	}

	@Test
	public void reportedIdIsSavedUploadedAndNotSentAgain() {
		SharedActivity game = start();
		awaitStartedService();
		game.reportC2dmRegistered("id-reported");
		awaitUploaded("id-reported");

		int uploads = Host.push.registrations().size();
		// A second start, with the id saved and sent, must neither register again nor upload
		// again.
		start();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(uploads, Host.push.registrations().size());
	}

	@Test
	public void savedIdNotYetSentIsSentAgain() {
		prefs.edit().putString("registrationId", "id-saved").commit();
		start();
		awaitUploaded("id-saved");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationBroadcastReachesActivityAsMessage50() {
		start();
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName());
		// The error is put only on a copy, so the base intent reused below carries no error extra;
		// a reply with an error must save nothing even though it has an id.
		app.sendBroadcast(new Intent(registration).putExtra("registration_id", "id-x").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(prefs.getString("registrationId", null));

		app.sendBroadcast(registration.putExtra("registration_id", "id-broadcast"));
		awaitUploaded("id-broadcast");
	}
}
