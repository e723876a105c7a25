/*
 * These tests exercise the start-up check that compares running tasks and processes against a
 * package list downloaded from a local list server. The check shows a dialog and finishes the game
 * when a listed package runs, when there is no network, or when the list server fails. Otherwise
 * the game goes on, and the list is saved in the "checkerData" preferences. `start` launches the
 * game and waits for its background tasks. `settle` also fails the test on any uncaught exception
 * those tasks threw. `listServerUp` swaps the server out, so a test can take it down or bring it
 * back between starts.
 */
package com.rentevo.nexus2.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.cartoonwars.gunner.global.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ListServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NexusTorchwoodTest {

	/**
	 * The second entry in the list file; tests make this package appear as a running task or
	 * process.
	 */
	private static final String LISTED = "org.cheat.tool";

	private File listFile;
	private Intent launch;
	private ShadowActivityManager am;
	/**
	 * Uncaught exceptions arrive on background threads, so a copy-on-write list lets them be added
	 * while the test reads it.
	 */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		listFile = File.createTempFile("list", ".txt");
		// One package per line. The saved form joins the entries with ';' and Base64-encodes them.
		Files.write(listFile.toPath(), ("com.other.tool\n" + LISTED + "\n").getBytes());
		Host.startServers(listFile);
		Context app = RuntimeEnvironment.getApplication();
		am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		// Collects uncaught exceptions instead of letting them end the run, so `settle` can assert
		// that none happened.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		launch = Host.launch();
		assertNotNull(launch);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(null);
		Host.stopServers();
		listFile.delete();
	}

	/** Starts the game through Host and waits until the background tasks it started are done. */
	private GunnerActivity start() {
		GunnerActivity game = Host.startGame(launch);
		settle();
		return game;
	}

	private void settle() {
		// Waits up to 20 s for background tasks, then gives 50 ms more to UI work they posted.
		assertTrue(Host.idleUntilTasksDone(20000));
		Host.idle(50);
		assertEquals(Collections.emptyList(), crashes);
	}

	private static AlertDialog shown(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// Each dialog is identified by its title, compared with the string resource.
		assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.idle(50);
	}

	private void listServerUp(boolean up) throws Exception {
		// The current server is always closed; a new one is started only when `up` is true. The
		// URL properties are then pointed at `Host.list`, which stays unreachable when the server
		// is down.
		Host.list.close();
		if (up)
			Host.list = ListServer.start(listFile);
		System.setProperty("rentevo.torchwood.getXml", Host.list.url(ListServer.XML_PATH));
		System.setProperty("rentevo.torchwood.getTime", Host.list.url(ListServer.TIME_PATH));
	}

	private static String checkerData(String key) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("checkerData", Context.MODE_PRIVATE)
				.getString(key, null);
	}

	@Test
	public void gameGoesOnWithNoDialogWhenNoListedPackageRuns() {
		GunnerActivity game = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.isFinishing());
		assertEquals("com.other.tool;" + LISTED, new String(Base64Nexus2.decode(checkerData("taskData"))));
	}

	@Test
	public void listedTaskShowsCheckedDialogAndOkFinishes() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A task whose top activity belongs to the listed package is enough to trigger the check.
		task.topActivity = new ComponentName(LISTED, LISTED + ".Main");
		am.setTasks(Collections.singletonList(task));
		GunnerActivity game = start();
		click(shown(R.string.txt_label), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void noNetworkShowsNetDialogAndOkFinishes() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GunnerActivity game = start();
		click(shown(R.string.txt_label_net), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		// With no network the check stops before any list is downloaded, so nothing is saved.
		assertNull(checkerData("taskData"));
	}

	@Test
	public void serverDownStopsTheGameAndRetryChecksAgain() throws Exception {
		listServerUp(false);
		// first start: no check file saved yet, which the code treats as the network state
		GunnerActivity game = start();
		click(shown(R.string.txt_label_net), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());

		// Second start: a check file now exists, so the same failure shows the error dialog
		// instead; its negative button finishes the game.
		game = start();
		click(shown(R.string.txt_label_error), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());

		game = start();
		AlertDialog error = shown(R.string.txt_label_error);
		// The server is brought up before retrying, so the positive button's retry succeeds.
		listServerUp(true);
		click(error, DialogInterface.BUTTON_POSITIVE);
		settle();
		assertFalse(game.isFinishing());
		// No new dialog appeared after the retry, and the game carries on with the list saved.
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(checkerData("taskData"));
	}

	@Test
	public void failedListDownloadKeepsTheSavedListAndFetchesAgainNextTime() throws Exception {
		start();
		String saved = checkerData("taskData");
		listFile.delete(); // getTime still answers, getXml fails
		GunnerActivity game = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.isFinishing());
		assertEquals(saved, checkerData("taskData"));
		// The modified marker stays absent, so the next start downloads the list again.
		assertNull(checkerData("xmlDataModifed"));
	}

	@Test
	public void emptySavedDataFileIsReadAsNothingPending() throws Exception {
		GunnerActivity game = start();
		new FileOutputStream(new File(game.getFilesDir(), "data")).close(); // a write that failed
		// Reads on a daemon thread with a 5 s join, so a read that hangs shows up as a live thread
		// instead of blocking the test.
		Thread reader = new Thread(() -> new NexusTorchwood(RuntimeEnvironment.getApplication()).read());
		reader.setDaemon(true);
		reader.start();
		reader.join(5000);
		assertFalse(reader.isAlive());
		// The next start reads the empty file as nothing pending and goes on without a dialog.
		game = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.isFinishing());
	}

	@Test
	public void backgroundRecheckOnLaterResumeRecordsStateForNextStart() {
		GunnerActivity game = start();
		List<ActivityManager.RunningAppProcessInfo> own = new ArrayList<>(
				((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses());
		// Keeps the app's own processes and adds one process that runs the listed package.
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(own);
		procs.add(new ActivityManager.RunningAppProcessInfo());
		procs.get(procs.size() - 1).pkgList = new String[] { LISTED };
		am.setProcesses(procs);
		Instrumentation host = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// Pausing and resuming triggers the background recheck; it records its finding without
		// interrupting the running game.
		host.callActivityOnPause(game);
		host.callActivityOnResume(game);
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.isFinishing());

		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		game = start();
		// The next start acts on the recorded state and shows the checked dialog.
		click(shown(R.string.txt_label), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}
}
