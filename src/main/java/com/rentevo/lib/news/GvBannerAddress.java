/*
 * Parses one banner placement from JSON: its rolling and redisplay periods, its banner type and
 * the banners it holds. Each banner entry becomes a GvBannerId keyed by its id, and bannerIdString
 * keeps the ids in the order sortBannerIdByPriority produces. A change in the placement's
 * LAST_UPDATE is stored through GvNewsDataManager as a per-placement new-news flag. release
 * releases every banner before dropping the map.
 */
package com.rentevo.lib.news;

import com.rentevo.lib.profile.GvProfileData;
import com.rentevo.lib.utils.GvUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GvBannerAddress {
	public int autoRollingPeriod;
	public int redisplayPeriod;
	public String[] bannerIdString;
	public HashMap<String, GvBannerId> bannerIdObjMap;
	private int bannerType;
	private int numberOfBanner;
	public int isNewNews;
	private String bannerAddressId;

	/**
	 * A JSONException stops parsing where it occurs, leaving later fields at their defaults. A
	 * NumberFormatException also sets autoRollingPeriod to 0.
	 */
	public GvBannerAddress(String address, JSONObject addressObject) {
		bannerAddressId = address;
		try {
			autoRollingPeriod = addressObject.getInt("AUTO_ROLLING");
			redisplayPeriod = addressObject.getInt("REDISPLAY_RATE");
			bannerType		= addressObject.getInt("BANNER_TYPE");

			int savedLastUpdate = GvNewsDataManager.shared().loadIntData(bannerAddressId + "LAST_UPDATE");
			int newLastUpdate = addressObject.getInt("LAST_UPDATE");

			// Keys are prefixed with the address id, so each placement tracks its own LAST_UPDATE.
			// The flag is only stored here; the isNewNews field is not assigned.
			if (savedLastUpdate != newLastUpdate) {
				GvNewsDataManager.shared().saveIntData(bannerAddressId+"isNewNews", 1);
				GvNewsDataManager.shared().saveIntData(bannerAddressId + "LAST_UPDATE", newLastUpdate);
			}
			
			GvUtils.log("");
			GvUtils.log("|GvBannerAddress id : " + bannerAddressId);
			GvUtils.log("|GvBannerAddress savedLastUpdate : " + savedLastUpdate);
			GvUtils.log("|GvBannerAddress newLastUpdate : " + newLastUpdate);
			GvUtils.log("|GvBannerAddress bannerType : " + bannerType);
			GvUtils.log("");
			
			JSONArray bannersArray 		= addressObject.getJSONArray("BANNERS");
			
			numberOfBanner 				= bannersArray.length();
			bannerIdString 				= new String[numberOfBanner];
			bannerIdObjMap 				= new HashMap<String, GvBannerId>();

			for (int i = 0; i < numberOfBanner; i++) {
				JSONObject idObject 	= bannersArray.getJSONObject(i);
				bannerIdString[i] 		= idObject.getString("BANNER_ID");
				// A repeated BANNER_ID replaces the earlier map entry, while both copies of the id
				// stay in the array.
				bannerIdObjMap.put(bannerIdString[i], new GvBannerId(bannerType, idObject));
			}
			
			sortBannerIdByPriority();

		} catch (NumberFormatException e) {
			autoRollingPeriod = 0;
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bubble sort over bannerIdString, lowest priority first; on equal priority, the id that
	 * compares greater goes first. Each comparison adds 100 to a banner whose volumeCount is 0 and
	 * sets to 0 a banner whose pushResponseCode equals getGvNewsParam, so priorities change during
	 * the sort. Example: for [A priority 2 with volume 3, B priority 1 with volume 0], B becomes
	 * 101 and A stays first.
	 */
	public void sortBannerIdByPriority() {
		String opt_first = GvProfileData.getGvNewsParam();
		
		// With zero or one banner, limit is at most 0 and neither loop runs.
		int limit 		= numberOfBanner - 1;

		for (int i = 0; i < limit; i++) {
			for (int j = 0; j < (limit) - i; j++) {
				GvBannerId p = bannerIdObjMap.get(bannerIdString[j]);
				GvBannerId p2 = bannerIdObjMap.get(bannerIdString[j + 1]);
				
				if(p.volumeCount==0) p.priority+=100;
				if(p2.volumeCount==0) p2.priority+=100;
				
				if(opt_first!=null) {
					if(p.pushResponseCode.equals(opt_first))
						p.priority=0;
					if(p2.pushResponseCode.equals(opt_first))
						p2.priority=0;
				}

				int p0Priority = p.priority;
				int p1Priority = p2.priority;

				GvUtils.log("");
				GvUtils.log("| sortBannerIdByPriority");
				GvUtils.log("| bannerIdString[j]=" + bannerIdString[j]);
				GvUtils.log("| idObj.priority :" + p.priority);
				GvUtils.log("| bannerIdString[j+1]=" + bannerIdString[j + 1]);
				GvUtils.log("| idObj2.priority :" + p2.priority);
				GvUtils.log("");

				if (p0Priority > p1Priority) {
					String temp = bannerIdString[j];
					bannerIdString[j] = bannerIdString[j + 1];
					bannerIdString[j + 1] = temp;
				} else if (p0Priority == p1Priority) {
					if (bannerIdString[j].compareTo(bannerIdString[j + 1]) < 0) {
						String temp = bannerIdString[j];
						bannerIdString[j] = bannerIdString[j + 1];
						bannerIdString[j + 1] = temp;
					}
				}
			}
		}
		
		GvUtils.log("");
		GvUtils.log("sortBannerIdByPriority");
		
		for (int k = 0; k < numberOfBanner; k++) {
			GvUtils.log("priorityList[idx]: " + bannerIdString[k]);
		}
		
		GvUtils.log("");
	}

	public void release() {
		for (int i = 0; i < numberOfBanner; i++) {
			GvBannerId idObj = bannerIdObjMap.get(bannerIdString[i]);
			idObj.release();
		}
		bannerIdObjMap.clear();
		bannerIdObjMap = null;
	}
}
