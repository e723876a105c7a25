package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.rentevo.cartoonwars.gunner.global.DRMLicensing;
import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.nexus2.xml.ProfileData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.AuthServer;
import standin.ListServer;
import standin.PushServer;

/**
 * Host stand-in: starts the publisher's servers (stand-ins on loopback) that every start of the
 * game reaches, points the app's settings at them, and launches the app as Android does: the
 * launcher, then the activity that its intent opens.
 */
public final class Host {

	public static ListServer list;
	public static AuthServer auth;
	public static PushServer push;

	private Host() {
	}

	public static void startServers(File listFile) throws IOException {
		list = ListServer.start(listFile);
		System.setProperty("rentevo.torchwood.getXml", list.url(ListServer.XML_PATH));
		System.setProperty("rentevo.torchwood.getTime", list.url(ListServer.TIME_PATH));
		auth = AuthServer.start(ProfileData.isUsingNetworkEncryption());
		System.setProperty("rentevo.auth.host", "127.0.0.1");
		System.setProperty("rentevo.auth.port", String.valueOf(auth.port()));
		System.setProperty("rentevo.auth.encryptedPort", String.valueOf(auth.port()));
		push = PushServer.start();
		System.setProperty("rentevo.push.host", "127.0.0.1");
		System.setProperty("rentevo.push.port", String.valueOf(push.port()));
	}

	/** The same, with an empty list. */
	public static void startServers() throws IOException {
		File list = File.createTempFile("list", ".txt");
		list.deleteOnExit();
		startServers(list);
	}

	public static void stopServers() {
		list.close();
		auth.close();
		push.close();
	}

	/** Starts the launcher and returns the intent it sends on, or null when it sent none. */
	public static Intent launch() {
		DRMLicensing launcher = Robolectric.buildActivity(DRMLicensing.class).setup().get();
		idle(300);
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** Opens the game activity with the launcher's intent and lets its first checks finish. */
	public static GunnerActivity startGame(Intent fromLauncher) {
		GunnerActivity game = Robolectric.buildActivity(GunnerActivity.class, fromLauncher).setup().get();
		idle(1500);
		return game;
	}

	/** Runs the main looper for about the given time, while background tasks post to it. */
	public static void idle(long millis) {
		idleUntil(() -> false, millis);
	}

	/**
	 * Runs the main looper until the background tasks queued so far (AsyncTask's serial executor)
	 * are done, or the time is up; answers whether they are done.
	 */
	public static boolean idleUntilTasksDone(long timeoutMillis) {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		return idleUntil(() -> done.getCount() == 0, timeoutMillis);
	}

	/** Runs the main looper until done holds or the time is up; answers done. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
