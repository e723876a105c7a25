/*
 * Each playSound call opens a new MediaPlayer on the asset named after the sound id. A looping
 * sound replaces the one static bgm player, which the static pause and resume calls act on. A
 * one-shot sound stays in this instance's effects list until it completes or stopSound ends it.
 */
package com.rentevo.nexus2.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.lib.utils.GvUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's sounds from the app's assets, sound/<id>.wav. A repeating sound is the
 * background music, which the activity pauses and resumes.
 */
public class NexusSound {

	/**
	 * Static, so the music is shared by every NexusSound instance and the static pause and resume
	 * calls reach it.
	 */
	private static MediaPlayer bgm = null;

	/**
	 * Locked on every access, because both the completion listener and stopSound change it.
	 */
	private final List<MediaPlayer> effects = new ArrayList<MediaPlayer>();

	public static void pauseBGMSound() {
		if (bgm != null && bgm.isPlaying()) {
			bgm.pause();
		}
	}

	public static void resumeBGMSound() {
		if (bgm != null) {
			bgm.start();
		}
	}

	/**
	 * An id without a file is skipped. volume is 0 to 100.
	 */
	public void playSound(int id, int volume, boolean repeat) {
		Context context = GunnerActivity.getMyActivity();
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = context.getAssets().openFd("sound/" + id + ".wav");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.prepare();
		} catch (IOException e) {
			GvUtils.log("NexusSound: no sound " + id);
			player.release();
			return;
		}
		// Maps 0 to 100 onto MediaPlayer's 0.0 to 1.0, e.g. 40 gives 0.4 on both channels.
		player.setVolume(volume / 100f, volume / 100f);
		player.setLooping(repeat);
		if (repeat) {
			// The old music is stopped and released before the new player takes its place, so at
			// most one looping player is held.
			stopBGM();
			bgm = player;
		} else {
			synchronized (effects) {
				effects.add(player);
			}
			// A finished effect removes itself from the list and frees its player.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					synchronized (effects) {
						effects.remove(mp);
					}
					mp.release();
				}
			});
		}
		player.start();
	}

	public void stopBGM() {
		if (bgm != null) {
			bgm.stop();
			bgm.release();
			bgm = null;
		}
	}

	public void stopSound() {
		synchronized (effects) {
			for (MediaPlayer player : effects) {
				player.stop();
				player.release();
			}
			effects.clear();
		}
	}

	public void release() {
		stopBGM();
		stopSound();
	}

	public void vibrate(int ms) {
		Vibrator vibrator = (Vibrator) GunnerActivity.getMyActivity().getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(ms);
	}
}
