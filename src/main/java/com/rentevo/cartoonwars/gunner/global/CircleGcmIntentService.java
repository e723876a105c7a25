/*
 * Handles incoming GCM messages: only intents accepted by isRentevoPush get the icon resource id
 * and sound URI added as extras and are passed to generateNotification; all others, and every
 * error, are ignored.
 */
package com.rentevo.cartoonwars.gunner.global;

import android.content.Context;
import android.content.Intent;

import com.rentevo.circle.gcm.GcmBaseIntentService;

public class CircleGcmIntentService extends GcmBaseIntentService {

	private final int	ICON_RES_ID	= R.drawable.icon;
	private final String NOTI_SOUND_URI = "default";

	@Override
	protected void onMessage(Context _context, Intent _intent) {
		if (isRentevoPush(_intent)) {
			_intent.putExtra("iconId", ICON_RES_ID);
			_intent.putExtra("soundUri", NOTI_SOUND_URI);
			
			generateNotification(_context, _intent);
		}
	}

	@Override
	protected void onError(String errorId) {
	}
}
