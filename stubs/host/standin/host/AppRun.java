package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevo.cartoonwars.gunner.global.DRMLicensing;
import com.rentevo.cartoonwars.gunner.global.GunnerActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): starts the server stand-ins on loopback and runs the app as Android
 * does, under Robolectric (the host): the launcher DRMLicensing, then the game activity that its
 * intent opens, then a short tour of calls as the engine makes them. Prints each screen, dialog
 * and toast ("[screen]", "[dialog]", "[toast]", "[press]"); the engine stand-in prints each call it
 * receives ("[engine]"). The list file for the list server is the first argument, or
 * stubs/host/data/list.txt. Not a test: main runs it through JUnitCore so Robolectric hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	private static String listFile = "stubs/host/data/list.txt";

	private final Set<Dialog> printed = new HashSet<>();
	private int toasts;

	public static void main(String[] args) {
		if (args.length > 0) {
			listFile = args[0];
		}
		Result result = new JUnitCore().run(AppRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host.startServers(new File(listFile));
		try {
			DRMLicensing launcher = Robolectric.buildActivity(DRMLicensing.class).setup().get();
			Host.idle(300);
			screen("launcher DRMLicensing", launcher.findViewById(android.R.id.content));
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			System.out.println("[screen] the launcher sends " + intent.getAction() + " " + intent.getDataString()
					+ (launcher.isFinishing() ? " and finishes" : ""));

			GunnerActivity game = Host.startGame(intent);
			screen("GunnerActivity", game.findViewById(android.R.id.content));
			shown();

			engine("showAlertDialog(0)", () -> game.showAlertDialog(0));
			press(AlertDialog.BUTTON_POSITIVE);
			engine("showAlertDialog(2)", () -> game.showAlertDialog(2));
			engine("showAlertDialog(13)", () -> game.showAlertDialog(13));
			engine("showAlertDialog(15)", () -> game.showAlertDialog(15));
			press(AlertDialog.BUTTON_POSITIVE);
			if (game.isFinishing()) {
				System.out.println("[screen] GunnerActivity finishes");
				ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
				ShadowInstrumentation.getInstrumentation().callActivityOnStop(game);
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(game);
			}
		} finally {
			Host.stopServers();
		}
	}

	private void engine(String call, Runnable action) {
		System.out.println("[engine calls] " + call);
		action.run();
		Host.idle(100);
		shown();
	}

	private void press(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("[press] " + dialog.getButton(which).getText());
		dialog.getButton(which).performClick();
		Host.idle(100);
		shown();
	}

	/** Prints the dialogs and toasts that came up since the last call. */
	private void shown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && printed.add(dialog)) {
				if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					StringBuilder buttons = new StringBuilder();
					for (int which = AlertDialog.BUTTON_NEGATIVE; which <= AlertDialog.BUTTON_POSITIVE; which++) {
						if (alert.getButton(which).getVisibility() == View.VISIBLE) {
							buttons.append(" [").append(alert.getButton(which).getText()).append(']');
						}
					}
					CharSequence title = shadowOf(alert).getTitle();
					System.out.println("[dialog] " + (title.length() > 0 ? "title \"" + title + "\", " : "") + "message \""
							+ shadowOf(alert).getMessage() + "\", buttons" + buttons);
				} else {
					screen("dialog " + dialog.getClass().getSimpleName(), dialog.findViewById(android.R.id.content));
				}
			}
		}
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void screen(String name, View content) {
		System.out.println("[screen] " + name + ":");
		print("    ", content);
	}

	private static void print(String indent, View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String name = view.getClass().getSimpleName().isEmpty() ? view.getClass().getName() : view.getClass().getSimpleName();
		System.out.println("[screen] " + indent + name + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(indent + "  ", ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
