/*
 * Forwards download status codes to one Android Handler, if one is set, as messages queued on that
 * handler's thread. A lazily created shared instance holds the handler, and release drops that
 * instance, so the next shared call builds a new one with no handler.
 */
package com.rentevo.lib.downloader;

import android.os.Handler;
import android.os.Message;

public class GvDownloadMessgeManager {
	private static GvDownloadMessgeManager _instance;
	// message IDs..
	public static final int MSG_NO_WIFI = 0;
	public static final int MSG_DOWNLOAD_PROGRESS = 1;
	public static final int MSG_DOWNLOAD_COMPLETE = 2;
	public static final int MSG_DOWNLOAD_FAIL = 3;
	public static final int MSG_NETWORK_NOT_AVAILABLE = 4;
	public static final int MSG_NEED_MORE_EXTERNAL_STORAGE_SPACE = 5;
	public static final int MSG_NEED_MORE_INTERNAL_STORAGE_SPACE = 6;
	public static final int MSG_DOWNLOAD_STOP = 7;
	public static final int MSG_FILE_NOT_FOUND = 8;

	public static final int MSG_FILESIZE_MISMATCH = 99;

	public static GvDownloadMessgeManager shared() {
		if (_instance == null) {
			_instance = new GvDownloadMessgeManager();
		}
		return _instance;
	}

	public void release() {
		_instance = null;
	}

	private Handler mCurrentMessageHandler;

	public GvDownloadMessgeManager() {

	}

	/**
	 * With no handler set, nothing is sent. Progress, complete, stop and size mismatch carry arg1.
	 * Fail and file-not-found are posted with only what set. Any other code, including no-wifi,
	 * no-network and both storage-space codes, is dropped.
	 */
	public void sendMessage(int what, Object obj, int arg1, int arg2) {
		if (mCurrentMessageHandler != null) {

			switch (what) {
			case MSG_DOWNLOAD_PROGRESS:
			case MSG_DOWNLOAD_COMPLETE:
			case MSG_DOWNLOAD_STOP:
			case MSG_FILESIZE_MISMATCH:
				mCurrentMessageHandler.sendMessage(Message.obtain(mCurrentMessageHandler, what, arg1, 0));
				break;

			case MSG_DOWNLOAD_FAIL:
			case MSG_FILE_NOT_FOUND:
				mCurrentMessageHandler.sendMessage(Message.obtain(mCurrentMessageHandler, what));
				break;
			}
		}
	}

	public void setMessageHandler(Handler h) {
		if (mCurrentMessageHandler != null) {
			mCurrentMessageHandler = null;
		}
		mCurrentMessageHandler = h;
	}
}
