/*
 * Returns the phone number saved in the GvDataManager preferences and, when none is saved, falls
 * back to the inherited getPhoneNumber.
 */
package com.rentevo.nexus2.xml;

import android.content.Context;

import com.rentevo.lib.manager.GvDataManager;
import com.rentevo.lib.utils.GvUtils;

public class NexusUtils extends GvUtils
{
	public static String getSavedPhoneNumber(Context context)
	{
		String number = context.getSharedPreferences(GvDataManager.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(GvDataManager.STR_PHONE_NUMBER, null);
		
		return number != null ? number : getPhoneNumber(context);
	}
}
