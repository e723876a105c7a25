/*
 * Holds one banner's fields parsed from JSON plus two persisted counters, remaining display volume
 * and impressions, stored through GvNewsDataManager under keys built from the banner id.
 * Construction syncs these counters with DISPLAY_VOLUME. For normal-type banners it also downloads
 * and saves the image on the calling thread when needed. decreaseVolumeCount and
 * increaseImpression change a counter and save it straight away.
 */
package com.rentevo.lib.news;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentevo.lib.utils.GvUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GvBannerId
{
	public int type;
	public String bannerId;
	public String pushResponseCode;
	public String logUrl;
	public String url;
	
	public int priority;
	public int displayVolume;
	public int volumeCount;
	public int impressionCount;

	public boolean isImageLoaded;
	private String imageUrl;
	private String imageName;
	
	public static final String TARGET_VOLUME = "TargetVolume";
	public static final String VOLUME_COUNT = "VolumeCount";
	public static final String IMPRESSION_COUNT = "ImpressionCount";

	/**
	 * A null idInfo leaves every field at its default. A JSONException partway through keeps the
	 * fields already read and skips the counter and image steps after it.
	 */
	public GvBannerId(int t , JSONObject idInfo) {
		type = t;

		if (idInfo != null) {
			try {
				bannerId 			= idInfo.getString("BANNER_ID");
				pushResponseCode 	= idInfo.getString("PUSH_RESPONSE_CD");
				logUrl 				= idInfo.getString("LOG_URL");
				url 				= idInfo.getString("URL");
				priority 			= idInfo.getInt("PRIORITY");
				displayVolume 		= idInfo.getInt("DISPLAY_VOLUME");

				int savedTargetVolume = GvNewsDataManager.shared()
						.loadIntData(bannerId + TARGET_VOLUME);
				volumeCount = GvNewsDataManager.shared().loadIntData(bannerId + VOLUME_COUNT);
				impressionCount = GvNewsDataManager.shared().loadIntData(bannerId + IMPRESSION_COUNT);

				// A changed target restarts the count. If DISPLAY_VOLUME goes from 5 to 10,
				// TargetVolume and VolumeCount are both saved as 10, and volumeCount becomes 10
				// whatever was left.
				if (savedTargetVolume != displayVolume) {
					GvNewsDataManager.shared().saveIntData(bannerId + TARGET_VOLUME, displayVolume);
					volumeCount = displayVolume;
					GvNewsDataManager.shared().saveIntData(bannerId + VOLUME_COUNT, volumeCount);
				}

				GvUtils.log("type: " + type);
				GvUtils.log("bannerId: " + bannerId);
				GvUtils.log("pushResponseCode: " + pushResponseCode);
				GvUtils.log("logUrl: " + logUrl);
				GvUtils.log("url: " + url);
				GvUtils.log("priority: " + priority);
				GvUtils.log("displayVolume: " + displayVolume);
		
				// image banners are fetched again when the stored URL changed or the file is missing
				if( type == GvNews.NEWS_TYPE_NORMAL ) {
					String s = GvNewsDataManager.shared().loadStringData(bannerId);
					if (s == null || !s.equals(url) || !GvNewsDataManager.shared().isPngExist(bannerId) ) {
						GvUtils.log("+<<<<<<<<<<<<<<<<<<<<<<<<downLoadImage>>>>>>>>>>>>>>>>>>>>>>>>>");
						// A fresh download also refills the volume, so a new URL gives the banner
						// its full DISPLAY_VOLUME again.
						volumeCount = displayVolume;
						GvNewsDataManager.shared().saveIntData(bannerId+VOLUME_COUNT, volumeCount);
						GvNewsDataManager.shared().saveStringData(bannerId, url);
						downLoadImage(url);
					}
				}
			} catch (NumberFormatException e) {
				priority = 0;
				displayVolume = 0;
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			GvUtils.log("");
		}
		

	}

	public void release() {

	}

	/**
	 * isImageLoaded becomes true only when savePngFile returns 0. Otherwise the stored PNG for
	 * this id is removed.
	 */
	private void downLoadImage(String url) {
		Bitmap URLBmp = downloadNewsImage(url);
		if (URLBmp != null) {
			if (GvNewsDataManager.shared().savePngFile(URLBmp, bannerId) == 0) {
				isImageLoaded = true;
			} else {
				GvNewsDataManager.shared().removePngFile(bannerId);
			}
		} else {
			isImageLoaded = false;
			GvNewsDataManager.shared().removePngFile(bannerId);
		}
	}

	/**
	 * Returns null when the URL is malformed, the connection fails or BitmapFactory cannot decode
	 * the bytes.
	 */
	private Bitmap downloadNewsImage(String fullPath) {
		Bitmap bmImg = null;
		try {
			URL aURL = new URL(fullPath);
			InputStream is = aURL.openStream();
			bmImg = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmImg;
	}
	
	/**
	 * Clamps at 0, so calling this on an exhausted banner keeps 0 rather than going negative. The
	 * new value is saved before logging.
	 */
	public void decreaseVolumeCount(){
		volumeCount--;
		
		if(volumeCount<=0){ 
			volumeCount = 0;
		}
		GvNewsDataManager.shared().saveIntData(bannerId + VOLUME_COUNT, volumeCount);
		GvUtils.log("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
		GvUtils.log("|\tbannerId\t "+bannerId);
		GvUtils.log("|\tDecrease VolumeCount\t "+volumeCount);
		GvUtils.log("++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	}
	
	/**
	 * There is no upper bound: each call adds one and saves the total under ImpressionCount.
	 */
	public void increaseImpression() {
		impressionCount++;
		GvNewsDataManager.shared().saveIntData(bannerId + IMPRESSION_COUNT, impressionCount);
		GvUtils.log("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
		GvUtils.log("|\tbannerId\t "+bannerId);
		GvUtils.log("|\timpressionCount\t "+impressionCount);
		GvUtils.log("++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	}
}
