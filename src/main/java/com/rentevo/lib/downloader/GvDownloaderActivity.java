/*
 * The activity reads the URL, file name, folder and expected size from its intent, chooses a
 * storage folder when none exists, checks the network and free space, and then runs download() on
 * a worker thread. Progress and outcomes travel as messages posted through GvDownloadMessgeManager
 * to mHandler on the main thread. There the handler updates the bar, finishes the screen, or shows
 * a dialog. Back and onDestroy only raise stopRequested, which the worker checks between reads.
 */
package com.rentevo.lib.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevo.cartoonwars.gunner.global.R;
import com.rentevo.lib.utils.GvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the expansion file into the folder GvDownloadHelper chose, resuming a partial file.
 * Ends with result MSG_DOWNLOAD_COMPLETE (2) when the file is complete; any other result after
 * telling the user why.
 */
public class GvDownloaderActivity extends Activity {

	private String downloadUrl;
	private String fileName;
	private String filePath;
	private long fileSize;

	private ProgressBar progressBar;
	private TextView progressText;
	/**
	 * Volatile because the UI thread writes it and the download thread reads it.
	 */
	private volatile boolean stopRequested = false;

	/**
	 * Bound to the main looper, so messages from the worker touch views only on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GvDownloadMessgeManager.MSG_DOWNLOAD_PROGRESS:
				progressBar.setProgress(msg.arg1);
				progressText.setText(getString(R.string.download_progress, msg.arg1));
				break;
			case GvDownloadMessgeManager.MSG_DOWNLOAD_COMPLETE:
				setResult(GvDownloadMessgeManager.MSG_DOWNLOAD_COMPLETE);
				finish();
				break;
			case GvDownloadMessgeManager.MSG_DOWNLOAD_STOP:
				setResult(msg.what);
				Toast.makeText(GvDownloaderActivity.this, R.string.download_stop, Toast.LENGTH_SHORT).show();
				finish();
				break;
			case GvDownloadMessgeManager.MSG_DOWNLOAD_FAIL:
				showFailDialog(msg.what, R.string.download_fail);
				break;
			case GvDownloadMessgeManager.MSG_FILE_NOT_FOUND:
				showFailDialog(msg.what, R.string.download_file_not_found);
				break;
			case GvDownloadMessgeManager.MSG_FILESIZE_MISMATCH:
				showFailDialog(msg.what, R.string.download_size_mismatch);
				break;
			case GvDownloadMessgeManager.MSG_NETWORK_NOT_AVAILABLE:
				showFailDialog(msg.what, R.string.download_no_network);
				break;
			case GvDownloadMessgeManager.MSG_NEED_MORE_EXTERNAL_STORAGE_SPACE:
				showFailDialog(msg.what, R.string.download_no_external_space);
				break;
			case GvDownloadMessgeManager.MSG_NEED_MORE_INTERNAL_STORAGE_SPACE:
				showFailDialog(msg.what, R.string.download_no_internal_space);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gv_downloader);
		progressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
		progressText = (TextView) findViewById(R.id.download_progress_text);

		downloadUrl = getIntent().getStringExtra(GvDownloadHelper.KEY_DOWNLOAD_URL);
		fileName = getIntent().getStringExtra(GvDownloadHelper.KEY_FILE_NAME);
		filePath = getIntent().getStringExtra(GvDownloadHelper.KEY_FILE_PAHT);
		fileSize = getIntent().getLongExtra(GvDownloadHelper.KEY_FILE_SIZE, 0);

		// Registered before the worker starts so its messages reach this handler; onDestroy
		// unregisters it.
		GvDownloadMessgeManager.shared().setMessageHandler(mHandler);

		GvDownloadHelper helper = GvDownloadHelper.shared();
		// "null" means no copy exists yet: choose the storage, so getFilePath() names it afterwards
		if("null".equals(filePath)) {
			// External storage is preferred when the SD card is mounted, and the location ID
			// chosen here decides which free-space check runs below.
			if(helper.isSdCardMounted) {
				helper.expansionStorageLocation = helper.getExternalFileDir(this);
				helper.locationId = GvDownloadHelper.EXTERNAL_STORAGE;
			} else {
				helper.expansionStorageLocation = helper.getInteralFileDir(this);
				helper.locationId = GvDownloadHelper.INTERNAL_STORAGE;
			}
			filePath = helper.getFilePath();
		}
		// Runs on both paths, so the expansion folder exists before the file is opened for
		// writing.
		helper.makeFolder(this, helper.expansionStorageLocation, GvDownloadHelper.EXPANSION_FOLDER);

		GvUtils.log("GvDownloaderActivity# url=" + downloadUrl + " path=" + filePath + " name=" + fileName + " size=" + fileSize);

		// The manager forwards none of these three, so they go to the handler directly.
		if(helper.isNetAvailable(this) < 0) {
			mHandler.sendEmptyMessage(GvDownloadMessgeManager.MSG_NETWORK_NOT_AVAILABLE);
			return;
		}
		// Only the bytes still missing need room. For example, a 100 MB file with 30 MB already on
		// disk needs 70 MB free, and a missing file has length 0, so it needs the whole size.
		long needed = fileSize - new File(filePath, fileName).length();
		if(helper.locationId == GvDownloadHelper.EXTERNAL_STORAGE) {
			if(helper.getAvailableExteranlMemorySize() < needed) {
				mHandler.sendEmptyMessage(GvDownloadMessgeManager.MSG_NEED_MORE_EXTERNAL_STORAGE_SPACE);
				return;
			}
		} else if(helper.getAvailableInternalMemorySize() < needed) {
			mHandler.sendEmptyMessage(GvDownloadMessgeManager.MSG_NEED_MORE_INTERNAL_STORAGE_SPACE);
			return;
		}

		new Thread(new Runnable() {
			public void run() {
				download();
			}
		}).start();
	}

	/**
	 * Runs on the worker thread and reports every outcome through the message manager, never
	 * touching views directly.
	 */
	private void download() {
		GvDownloadMessgeManager manager = GvDownloadMessgeManager.shared();
		File file = new File(filePath, fileName);
		long done = file.length();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// Resumes from the bytes already on disk by requesting the range from that offset to
			// the end.
			if(done > 0)
				con.setRequestProperty("Range", "bytes=" + done + "-");
			int code = con.getResponseCode();
			GvUtils.log("GvDownloaderActivity# response=" + code + " from=" + done);
			if(code == HttpURLConnection.HTTP_NOT_FOUND) {
				manager.sendMessage(GvDownloadMessgeManager.MSG_FILE_NOT_FOUND, null, 0, 0);
				return;
			}
			// a server that ignores the range sends the whole file again
			if(code == HttpURLConnection.HTTP_OK)
				done = 0;
			else if(code != HttpURLConnection.HTTP_PARTIAL) {
				manager.sendMessage(GvDownloadMessgeManager.MSG_DOWNLOAD_FAIL, null, 0, 0);
				return;
			}

			InputStream in = con.getInputStream();
			// Appends when resuming after a 206 reply. After a 200 reply, done is 0, so the old
			// file is truncated and written again from the start.
			FileOutputStream out = new FileOutputStream(file, done > 0);
			try {
				byte[] buffer = new byte[8192];
				int len;
				int lastPercent = -1;
				while((len = in.read(buffer)) != -1) {
					// Checked after each read, so a stop takes effect at the next chunk. The
					// partial file stays on disk for a later resume, and the last reported percent
					// goes along in arg1.
					if(stopRequested) {
						manager.sendMessage(GvDownloadMessgeManager.MSG_DOWNLOAD_STOP, null, lastPercent, 0);
						return;
					}
					out.write(buffer, 0, len);
					done += len;
					// The percent is of the whole file and counts resumed bytes: 30,000,000 done
					// of 100,000,000 gives 30. Math.max stops a size of 0 from dividing by zero. A
					// message goes out only when the whole percent changes, not for every 8 KB
					// chunk.
					int percent = (int) (done * 100 / Math.max(fileSize, 1));
					if(percent != lastPercent) {
						lastPercent = percent;
						manager.sendMessage(GvDownloadMessgeManager.MSG_DOWNLOAD_PROGRESS, null, percent, 0);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			GvUtils.log("GvDownloaderActivity# download Exception " + e);
			manager.sendMessage(GvDownloadMessgeManager.MSG_DOWNLOAD_FAIL, null, 0, 0);
			return;
		}

		// Success is judged only by the final length matching the expected size; on a mismatch the
		// actual length, cast to int, is sent in arg1.
		if(file.length() == fileSize)
			manager.sendMessage(GvDownloadMessgeManager.MSG_DOWNLOAD_COMPLETE, null, 100, 0);
		else
			manager.sendMessage(GvDownloadMessgeManager.MSG_FILESIZE_MISMATCH, null, (int) file.length(), 0);
	}

	/**
	 * The result is the message id; OK ends the screen.
	 */
	private void showFailDialog(int what, int messageId) {
		setResult(what);
		new AlertDialog.Builder(this)
			.setMessage(messageId)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen directly: the worker sees the flag and sends
		// MSG_DOWNLOAD_STOP, and the handler then sets the result, shows a toast and finishes.
		stopRequested = true;
	}

	@Override
	protected void onDestroy() {
		// Stops the worker at its next chunk and detaches the handler, so this finished activity
		// is no longer the registered target.
		stopRequested = true;
		GvDownloadMessgeManager.shared().setMessageHandler(null);
		super.onDestroy();
	}
}
