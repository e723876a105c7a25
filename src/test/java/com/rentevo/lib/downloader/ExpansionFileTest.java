/*
 * These tests run the expansion file download against a local file server that serves a zip with
 * one stored and one deflated entry. `launch` starts the launcher and runs the download screen it
 * asks for. It then presses OK on any dialog that screen shows and hands the screen's result back
 * to the launcher, as Android would. The tests check the result code and the Range headers the
 * server saw. They also check the bytes on disk and how the game later reads entries through
 * `GvDownloadHelper`.
 */
package com.rentevo.lib.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.rentevo.cartoonwars.gunner.global.DRMLicensing;
import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.cartoonwars.gunner.global.R;
import com.rentevo.lib.profile.GvProfileData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.FileServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

	/**
	 * Bytes kept uncompressed in the zip, so they can be found at a fixed offset inside it.
	 */
	private static final byte[] STORED = "stored entry".getBytes(StandardCharsets.UTF_8);
	// incompressible and over 64 KB, so the zip stream inflates it in several reads
	private static final byte[] DEFLATED = new byte[70000];

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The complete served archive, kept to compare downloaded bytes and entry offsets against.
	 */
	private byte[] zip;
	private FileServer server;
	/**
	 * Where the download is written. Tests put partial, oversized or complete files here before
	 * launching.
	 */
	private File local;
	private DRMLicensing launcher;
	/**
	 * Text of the last dialog the download screen showed; it is set only when a new dialog
	 * appeared.
	 */
	private String message;

	@Before
	public void setUp() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		ZipEntry stored = new ZipEntry("stored.txt");
		// A STORED entry needs its size and CRC set before `putNextEntry`, because
		// `ZipOutputStream` writes them into the header.
		stored.setMethod(ZipEntry.STORED);
		stored.setSize(STORED.length);
		CRC32 crc = new CRC32();
		crc.update(STORED);
		stored.setCrc(crc.getValue());
		out.putNextEntry(stored);
		out.write(STORED);
		// The seed is fixed, so every run refills the shared array with the same bytes.
		new Random(7).nextBytes(DEFLATED);
		out.putNextEntry(new ZipEntry("deflated.txt"));
		out.write(DEFLATED);
		out.close();
		zip = bytes.toByteArray();
		File served = tmp.newFile("data.zip");
		Files.write(served.toPath(), zip);
		server = FileServer.start(served);
		Host.startServers(tmp.newFile("list.txt"));
		GvProfileData.setExpansionUrl(server.url());
		GvProfileData.setExpansionFileName("data.zip");
		GvProfileData.setExpansionFileSize(zip.length);
		// Points the helper at a path next to the served file that is never created.
		GvDownloadHelper.shared().setExtZipPathName(served + ".none");
		// the device has free space
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "expansion/data.zip");
		// Creates the folder first, so tests can write a partial file there before launching.
		local.getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		server.close();
		Host.stopServers();
	}

	/** Starts the launcher, runs the download screen it asks for; answers that screen's result, or -1 without one. */
	private int launch() {
		launcher = Robolectric.buildActivity(DRMLicensing.class).setup().get();
		IntentForResult asked = shadowOf(launcher).peekNextStartedActivityForResult();
		// If no request was made, or a different request code was used, the launcher never asked
		// for the download screen; -1 reports that.
		if(asked == null || asked.requestCode != 33339)
			return -1;
		// Takes the download request off the queue, so the next started activity read later is
		// what the launcher starts afterwards.
		shadowOf(launcher).getNextStartedActivity();
		// Remembers the latest dialog, so that a new one from the download screen can be told
		// apart from it.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		GvDownloaderActivity screen = Robolectric.buildActivity(GvDownloaderActivity.class, asked.intent).setup().get();
		// Waits up to 10 s for the screen either to finish on its own or to show a new dialog.
		assertTrue(Host.idleUntil(() -> screen.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != before, 10000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if(dialog != before) {
			message = shadowOf(dialog).getMessage().toString();
			// Pressing the dialog's positive button is what lets the screen finish after an error.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertTrue(Host.idleUntil(screen::isFinishing, 5000));
		int result = shadowOf(screen).getResultCode();
		// Hands the screen's result back to the launcher, which decides on it whether to start the
		// game.
		shadowOf(launcher).receiveResult(asked.intent, result, null);
		return result;
	}

	private byte[] downloaded() throws IOException {
		return Files.readAllBytes(new File(GvDownloadHelper.shared().getFilePath(), "data.zip").toPath());
	}

	@Test
	public void newDownloadReturns2AndTheGameReadsTheZip() throws IOException {
		assertEquals(2, launch());
		// A single request with no Range header means the whole file was fetched from the start.
		assertEquals(Collections.singletonList(null), server.ranges());
		assertArrayEquals(zip, downloaded());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The launcher then opens the game through a URI made from a custom scheme and the package
		// name.
		assertEquals("rentevo://" + launcher.getPackageName(), next.getDataString());

		GunnerActivity game = Host.startGame(next);
		GvDownloadHelper helper = GvDownloadHelper.shared();
		assertArrayEquals(STORED, helper.readFileFromExpansion(game, "stored.txt"));
		assertArrayEquals(DEFLATED, helper.readFileFromExpansion(game, "deflated.txt"));
		AssetFileDescriptor fd = helper.getAssetFileDescriptor(game, "stored.txt");
		int at = (int) fd.getStartOffset();
		// The descriptor's offset and length must point exactly at the stored bytes inside the
		// archive.
		assertArrayEquals(STORED, Arrays.copyOfRange(zip, at, at + (int) fd.getLength()));
		// The deflated entry is compressed inside the zip, so no raw descriptor is returned for
		// it.
		assertNull(helper.getAssetFileDescriptor(game, "deflated.txt"));
	}

	@Test
	public void partialFileIsResumed() throws IOException {
		Files.write(local.toPath(), Arrays.copyOf(zip, 100));
		assertEquals(2, launch());
		// With 100 bytes already on disk, the download resumes and asks only for the bytes from
		// offset 100 onward.
		assertEquals(Collections.singletonList("bytes=100-"), server.ranges());
		assertArrayEquals(zip, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void largerStaleFileIsWipedAndFetchedAgain() throws IOException {
		// A local file 50 bytes longer than the expected size cannot be a partial download, so it
		// is discarded instead of resumed.
		Files.write(local.toPath(), Arrays.copyOf(zip, zip.length + 50));
		assertEquals(2, launch());
		assertEquals(Collections.singletonList(null), server.ranges());
		assertArrayEquals(zip, downloaded());
	}

	@Test
	public void completeFileSkipsTheScreen() throws IOException {
		Files.write(local.toPath(), zip);
		// A file of the right size skips the download screen entirely: the launcher starts the
		// game and the server gets no request.
		assertEquals(-1, launch());
		assertNotNull(shadowOf(launcher).getNextStartedActivity());
		assertTrue(server.ranges().isEmpty());
	}

	@Test
	public void missingFileAndSizeMismatchEndInTheirMessages() {
		Context context = RuntimeEnvironment.getApplication();
		// A bad URL makes the server fail the request; the screen returns `MSG_FILE_NOT_FOUND`,
		// and the launcher finishes without starting the game.
		GvProfileData.setExpansionUrl(server.url() + ".missing");
		assertEquals(GvDownloadMessgeManager.MSG_FILE_NOT_FOUND, launch());
		assertEquals(context.getString(R.string.download_file_not_found), message);
		assertTrue(launcher.isFinishing());
		assertNull(shadowOf(launcher).getNextStartedActivity());

		GvProfileData.setExpansionUrl(server.url());
		// The served file is one byte shorter than the expected size, which gives the
		// size-mismatch result and message.
		GvProfileData.setExpansionFileSize(zip.length + 1);
		assertEquals(GvDownloadMessgeManager.MSG_FILESIZE_MISMATCH, launch());
		assertEquals(context.getString(R.string.download_size_mismatch), message);
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	@Test
	public void withoutZipTheGameReadsAnAsset() throws IOException {
		// With no expansion URL there is nothing to download, and reading an entry falls back to
		// the app's assets.
		GvProfileData.setExpansionUrl(null);
		assertEquals(-1, launch());
		GunnerActivity game = Host.startGame(shadowOf(launcher).getNextStartedActivity());
		byte[] asset = game.getAssets().open("auth_terms.html").readAllBytes();
		assertArrayEquals(asset, GvDownloadHelper.shared().readFileFromExpansion(game, "auth_terms.html"));
	}
}
