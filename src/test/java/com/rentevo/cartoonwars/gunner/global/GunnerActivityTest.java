/*
 * Robolectric tests of GunnerActivity's services to the engine: toasts and dialogs chosen by code,
 * save-file cleanup, blocking dialogs, the web view, the keyboard, sound and lifecycle. The engine
 * side is seen through EngineLog, where each nativeOnEvent call becomes an event such as (7).
 * Dialogs are found through the Robolectric shadows and clicked, and the main looper is idled
 * after each step so posted UI work runs before the checks.
 */
package com.rentevo.cartoonwars.gunner.global;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.rentevo.cartoonwars.gunner.JNINatives;
import com.rentevo.cartoonwars.gunner.SharedActivity;
import com.rentevo.nexus2.ui.NexusSound;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.EngineLog;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class GunnerActivityTest {

	private Intent intent;
	private GunnerActivity game;

	@Before
	public void start() throws Exception {
		// Servers are started only while Host.list is still null, so later tests reuse them.
		if (Host.list == null) {
			Host.startServers();
		}
		// Every MediaPlayer source gets a 60000 ms duration and no preparation delay, so sounds
		// prepare and start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		intent = Host.launch();
		game = Host.startGame(intent);
		// Cleared after the start so only calls made by the test itself are seen.
		EngineLog.clear();
	}

	@Test
	public void launcherOpensTheGameActivity() {
		assertEquals(GunnerActivity.class.getName(), game.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// getMyActivity must return this instance, since NexusSound takes its context from there.
		assertSame(game, GunnerActivity.getMyActivity());
		assertFalse(game.isFinishing());
		assertTrue(game.getMyView().isShown());
	}

	@Test
	public void toastCodesToastAnd13GoesToTheEngineAnd30ShowsNothing() {
		int[][] toasts = {{1, R.string.alert_msg_survival_mode_warning}, {2, R.string.alert_msg_saved},
				{3, R.string.alert_msg_full_upgraded}, {4, R.string.alert_msg_one_weapon}, {5, R.string.alert_msg_level_one},
				{6, R.string.alert_msg_all_slot_full}, {10, R.string.alert_msg_data_initialized},
				{24, R.string.alert_msg_restoration_fail}, {26, R.string.alert_msg_receive_gift_warning},
				{27, R.string.alert_msg_not_enough_gold}, {16, R.string.alert_msg_memory_error}};
		for (int[] t : toasts) {
			// Trace for code 2: one more toast, showing alert_msg_saved with LENGTH_SHORT, and the
			// activity keeps running; only code 16 also finishes it.
			int shown = ShadowToast.shownToastCount();
			game.showAlertDialog(t[0]);
			idle();
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals(game.getString(t[1]), ShadowToast.getTextOfLatestToast());
			assertEquals(t[0] == 2 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
			assertEquals("code " + t[0], t[0] == 16, game.isFinishing());
		}
		int shown = ShadowToast.shownToastCount();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Code 13 only forwards event 13 to the engine and code 30 does nothing: no new dialog and
		// no toast.
		game.showAlertDialog(13);
		game.showAlertDialog(30);
		idle();
		assertEquals("(13)", events());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void dialogCodesSendTheirEventsOrFinish() {
		// code, message (0: "Warning"), events after OK, after Cancel (null: no Cancel), OK finishes
		Object[][] rows = {{0, R.string.alert_msg_not_enough_gold, "(15)", "", false},
				{7, R.string.alert_msg_goto_main_menu, "(7)", "", false}, {8, R.string.alert_msg_new_game, "(8)", "", false},
				{9, R.string.alert_msg_change_difficulty, "(9)", "", false},
				{11, R.string.alert_msg_continue_game, "(11)", "(12)", false},
				{15, R.string.alert_msg_game_really_quit, "", "", true},
				{20, R.string.alert_msg_export_data_to_server, "(20)", "", false},
				{21, R.string.alert_msg_import_data_from_server, "(21)", "", false},
				{22, R.string.alert_msg_export_successfully, "", null, true},
				{23, R.string.alert_msg_retrieved_successfully, "", null, true},
				{28, R.string.alert_msg_receive_gift_warning, "", null, false}, {12, 0, "", null, false}};
		// Per row, the message must match (code 12 shows Warning), only 20 and 21 have a title,
		// and a Cancel button exists only where a Cancel result is given.
		for (Object[] r : rows) {
			int code = (Integer) r[0];
			AlertDialog d = show(code);
			assertEquals((int) r[1] == 0 ? "Warning" : game.getString((Integer) r[1]), shadowOf(d).getMessage().toString());
			assertEquals(code == 20 || code == 21, shadowOf(d).getTitle().length() > 0);
			assertEquals(r[3] != null, d.getButton(BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
			click(d, BUTTON_POSITIVE);
			// Codes 8 and 9 ask again in a second dialog, whose OK sends the event.
			if (code == 8 || code == 9) {
				click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
			}
			assertEquals("code " + code, r[2], events());
			assertEquals("code " + code, r[4], game.isFinishing());
			// Resets the finishing flag so a row that finishes does not affect the next row.
			shadowOf(game).resetIsFinishing();
			if (r[3] != null) {
				d = show(code);
				// Cancel sends its own event, if any, closes the dialog and never finishes.
				click(d, BUTTON_NEGATIVE);
				assertEquals("code " + code, r[3], events());
				assertFalse(d.isShowing() || game.isFinishing());
			}
		}
	}

	@Test
	public void saveFilesAndCodes22And23CleanTheSaveFolderAsWritten() throws Exception {
		// The path returned for lev.bz is the save folder itself, which must already exist.
		File dir = new File(game.getDataFile("lev.bz"));
		assertTrue(dir.isDirectory());
		new File(dir, "lev.bz").createNewFile();
		game.deleteSaveFile("lev.bz");
		// A name with no file is ignored without error.
		game.deleteSaveFile("missing");
		assertFalse(new File(dir, "lev.bz").exists());

		String[] names = {"uinfo.bz", "uinfo.bz2", "bsc.bz", "lev_2.bz2", "mmig.v2", "other.dat"};
		new File(dir, "sub").mkdir();
		for (int code : new int[] {22, 23}) {
			for (String name : names) {
				new File(dir, name).createNewFile();
			}
			click(show(code), BUTTON_POSITIVE);
			for (int i = 0; i < names.length; i++) {
				// Code 22 keeps only uinfo.bz and uinfo.bz2; code 23 keeps the first five and
				// removes only other.dat; the sub folder stays either way.
				assertEquals(code + " " + names[i], i < (code == 22 ? 2 : 5), new File(dir, names[i]).exists());
			}
			assertTrue(new File(dir, "sub").isDirectory());
		}
		// the anti-cheat check's own files are kept: a new start passes it with no dialog
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		GunnerActivity again = Host.startGame(intent);
		// Waits for the background checks of the new start to finish before looking for a new
		// dialog.
		assertTrue(Host.idleUntilTasksDone(20000));
		idle();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(again.isFinishing());
	}

	@Test
	public void difficultyAndGiftBlockTheirCallerUntilAButtonIsPressed() throws Exception {
		int[] buttons = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
		for (int choice = 0; choice < 3; choice++) {
			// getGameDifficulty runs on its own thread and blocks there; Positive, Neutral and
			// Negative make it return 0, 1 and 2.
			FutureTask<Integer> difficulty = new FutureTask<>(game::getGameDifficulty);
			click(waitForDialog(difficulty), buttons[choice]);
			assertEquals(choice, (int) difficulty.get(5, TimeUnit.SECONDS));
		}
		FutureTask<Void> gift = new FutureTask<>(() -> game.showGiftDialog(500), null);
		AlertDialog d = waitForDialog(gift);
		// The gift message is formatted with the amount, 500 here.
		assertEquals(game.getString(R.string.alert_msg_gift_gold, 500), shadowOf(d).getMessage().toString());
		click(d, BUTTON_POSITIVE);
		gift.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void openUrlShowsTheWebViewAndSendsOtherLinksOut() {
		game.openUrl("http://127.0.0.1:9/rank", "id=7");
		Dialog d = ShadowDialog.getLatestDialog();
		WebView web = d.findViewById(R.id.rankwebview);
		assertTrue(d.isShowing());
		// openUrl joins the address and the parameters with a question mark before loading.
		assertEquals("http://127.0.0.1:9/rank?id=7", shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Ordinary web links stay in the web view; a market link is handed to a browsable VIEW
		// intent and closes the dialog.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://127.0.0.1:9/next"));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		Intent out = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("market://details?id=x", out.getDataString());
		assertFalse(d.isShowing());

		// The engine's own openUrl sends a tstore link straight out without a web view, while an
		// http address opens one.
		JNINatives.openUrl("tstore://PRODUCT_VIEW/0000256717/0");
		out = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("tstore://PRODUCT_VIEW/0000256717/0", out.getDataString());

		JNINatives.openUrl("http://127.0.0.1:9/a");
		d = ShadowDialog.getLatestDialog();
		web = d.findViewById(R.id.rankwebview);
		assertEquals("http://127.0.0.1:9/a", shadowOf(web).getLastLoadedUrl());
		// A load error shows the poor-signal toast and closes the dialog.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", "http://127.0.0.1:9/a");
		assertEquals(game.getString(R.string.alert_msg_network_signal_poor), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isShowing());
	}

	@Test
	public void reviewDialogButtonsReachTheEngine() {
		game.showAlertDialog(25);
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// In the review dialog for code 25, No sends event 41; Yes sends 40 and opens the store
		// page in the web view.
		d.findViewById(R.id.webcommentpopupno).performClick();
		assertEquals("(41)", events());
		assertFalse(d.isShowing());
		game.showAlertDialog(25);
		idle();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.webcommentpopupyes).performClick();
		assertEquals("(40)", events());
		assertFalse(d.isShowing());
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.rankwebview);
		assertEquals("https://market.android.com/details?id=com.rentevo.cartoonwars.gunner.global", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void keyboardShowsAndHides() {
		// uiEditText is read by reflection because the activity does not expose it.
		View field = ReflectionHelpers.getField(game, "uiEditText");
		InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		game.showKeyboard();
		idle();
		// The field must be both shown and focused, which UIEditText.show arranges before asking
		// for the keyboard.
		assertTrue(field.isShown() && field.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		game.hideKeyboard();
		idle();
		assertEquals(View.GONE, field.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void soundPlaysStopsVibratesAndTheMusicPausesWithTheActivity() {
		game.playSound(0, true);
		// Sound 0 played with repeat becomes the static bgm player, which the activity's pause and
		// resume drive.
		MediaPlayer music = music();
		assertEquals(State.STARTED, shadowOf(music).getState());
		assertTrue(music.isLooping());
		getInstrumentation().callActivityOnPause(game);
		assertEquals(State.PAUSED, shadowOf(music).getState());
		getInstrumentation().callActivityOnResume(game);
		assertEquals(State.STARTED, shadowOf(music).getState());
		// A sound with no file is skipped, so the current music stays.
		game.playSound(99, true);
		assertSame(music, music());
		// A new looping sound releases the old player first, leaving it in the END state.
		game.playSound(0, true);
		assertEquals(State.END, shadowOf(music).getState());
		game.stopBGM();
		assertNull(music());

		game.playSound(0, false);
		// The effects list of the static sound object in SharedActivity, read by reflection.
		List<MediaPlayer> effects = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(SharedActivity.class, "sound"), "effects");
		MediaPlayer effect = effects.get(0);
		assertEquals(State.STARTED, shadowOf(effect).getState());
		// stopSound stops and releases every effect and empties the list.
		game.stopSound();
		assertEquals(State.END, shadowOf(effect).getState());
		assertTrue(effects.isEmpty());

		game.vibrate(40);
		assertEquals(40, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void waitForUnlockEndsWithThePauseAndStartsAgainOnResume() {
		// With the keyguard in restricted input mode, each resume registers one receiver for the
		// unlock broadcast and each pause removes it, so a second resume still leaves exactly one.
		shadowOf((KeyguardManager) game.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
		Intent unlock = new Intent(Intent.ACTION_USER_PRESENT);
		getInstrumentation().callActivityOnPause(game);
		getInstrumentation().callActivityOnResume(game);
		assertEquals(1, shadowOf(game.getApplication()).getReceiversForIntent(unlock).size());
		getInstrumentation().callActivityOnPause(game);
		assertTrue(shadowOf(game.getApplication()).getReceiversForIntent(unlock).isEmpty());
		getInstrumentation().callActivityOnResume(game);
		assertEquals(1, shadowOf(game.getApplication()).getReceiversForIntent(unlock).size());
		assertTrue(Host.idleUntilTasksDone(20000)); // the re-checks that the resumes started
	}

	@Test
	public void onDestroyTearsDown() {
		game.playSound(0, true);
		MediaPlayer music = music();
		getInstrumentation().callActivityOnDestroy(game);
		// Destroying must tell the engine, mark the game as exiting, release the music and shut
		// the scheduler down.
		assertTrue(EngineLog.all().contains("nativeOnDestory()"));
		assertTrue(game.isExit());
		assertEquals(State.END, shadowOf(music).getState());
		assertTrue(((ExecutorService) ReflectionHelpers.getField(game, "scheduler")).isShutdown());
	}

	private static MediaPlayer music() {
		// The static bgm field of NexusSound, which is null when no music is held.
		return ReflectionHelpers.getStaticField(NexusSound.class, "bgm");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String events() {
		// Joins the logged calls with spaces, drops the nativeOnEvent prefix so event 7 reads (7),
		// and clears the log for the next check.
		String events = String.join(" ", EngineLog.all()).replace("nativeOnEvent", "");
		EngineLog.clear();
		return events;
	}

	private AlertDialog show(int code) {
		game.showAlertDialog(code);
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("code " + code, d.isShowing());
		return d;
	}

	private static void click(AlertDialog d, int which) {
		// Idles the main looper after the click so the work the button handler posted has run.
		d.getButton(which).performClick();
		idle();
	}

	private static AlertDialog waitForDialog(FutureTask<?> caller) {
		// Runs the caller on a new thread, waits up to 5000 ms for a newer dialog, and checks that
		// the caller is still blocked on it.
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		new Thread(caller).start();
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != old, 5000));
		assertFalse(caller.isDone());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
