/*
 * A lazily created singleton that must be initialized before any storage call, because prefs() and
 * pngFile() use the stored application context. Saved values live in one private preferences file,
 * and banner images are named by banner ID. The connect values and the impression log sit in
 * package-private fields that GvNewsNet reads directly when it posts.
 */
package com.rentevo.lib.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.rentevo.lib.utils.GvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * News values kept in SharedPreferences, banner images kept as <bannerId>.png in the app's files
 * dir, and the connect values of the current session.
 */
public class GvNewsDataManager
{
	private static GvNewsDataManager myInstance;
	private static final String PREFS_NEWS = "newsData";

	private Context context;
	String gameId;
	String id;
	String pw;
	String osType;
	String impressionLog;

	public static GvNewsDataManager shared()
	{
		if (myInstance == null)
		{
			myInstance = new GvNewsDataManager();
		}
		return myInstance;
	}

	public void initialize(Context context, String gameId, String id, String pw, String osType)
	{
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// onto an activity.
		this.context = context.getApplicationContext();
		this.gameId = gameId;
		this.id = id;
		this.pw = pw;
		this.osType = osType;
	}

	private SharedPreferences prefs()
	{
		return context.getSharedPreferences(PREFS_NEWS, Activity.MODE_PRIVATE);
	}

	public int loadIntData(String key)
	{
		// Missing keys read as 0 here and as null in loadStringData.
		return prefs().getInt(key, 0);
	}

	public void saveIntData(String key, int value)
	{
		// commit writes synchronously, so the value is on disk when the call returns.
		prefs().edit().putInt(key, value).commit();
	}

	public String loadStringData(String key)
	{
		return prefs().getString(key, null);
	}

	public void saveStringData(String key, String value)
	{
		prefs().edit().putString(key, value).commit();
	}

	private File pngFile(String bannerId)
	{
		return new File(context.getFilesDir(), bannerId + ".png");
	}

	public int savePngFile(Bitmap bitmap, String bannerId)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(pngFile(bannerId));
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Returns 0 on success and -1 when compression fails or the file cannot be written.
			return ok ? 0 : -1;
		}
		catch (IOException e)
		{
			GvUtils.log("savePngFile " + bannerId + " : " + e);
			return -1;
		}
	}

	public Bitmap loadPngFile(String bannerId)
	{
		// decodeFile yields null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(pngFile(bannerId).getPath());
	}

	public boolean isPngExist(String bannerId)
	{
		return pngFile(bannerId).exists();
	}

	public void removePngFile(String bannerId)
	{
		pngFile(bannerId).delete();
	}

	public void setImpressionLog(String log)
	{
		impressionLog = log;
	}

	/** The click log's query parameters, e.g. GAME_ID=g&USER_ID=u&OS_TYPE=1 */
	public String makeClickLogParam()
	{
		return "GAME_ID=" + Uri.encode(gameId) + "&USER_ID=" + Uri.encode(id) + "&OS_TYPE=" + Uri.encode(osType);
	}
}
