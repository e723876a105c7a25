/*
 * doInBackground builds a form body from the connect values, the password and any pending
 * impression log, and posts it. It parses the reply as JSON and hands it to GvBannerManager while
 * still on the worker thread; onPostExecute then runs on the UI thread. Any exception returns
 * null, which leaves the display flag untouched and keeps the impression log for the next post.
 */
package com.rentevo.lib.news;

import android.net.Uri;
import android.os.AsyncTask;

import com.rentevo.lib.utils.GvUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts the connect values and the saved impression log to the news server, and hands the banner
 * data it answers to GvBannerManager (banner images download here, off the UI thread). Then the
 * banners may display.
 */
public class GvNewsNet extends AsyncTask<String, Void, JSONObject>
{
	@Override
	protected JSONObject doInBackground(String... params)
	{
		GvNewsDataManager dm = GvNewsDataManager.shared();
		// Read once up front; the log is cleared below only if one was actually included in this
		// post.
		String sentLog = dm.impressionLog;
		try
		{
			String body = dm.makeClickLogParam() + "&USER_PW=" + Uri.encode(dm.pw);
			if (sentLog != null)
				body += "&IMPRESSION_LOG=" + Uri.encode(sentLog);

			// the address is the hidden data (address, then request); the setting replaces both
			String url = System.getProperty("rentevo.news.url",
					GvNews.getNetAlive(GvNews.ns_data) + GvNews.getNetAlive(GvNews.nsr_data));
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();

			InputStream in = con.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				answer.write(buf, 0, n);
			in.close();
			con.disconnect();

			JSONObject data = new JSONObject(answer.toString("UTF-8"));
			// params[0] serves only to label this log line.
			GvUtils.log("| GvNewsNet " + params[0] + " : " + data.toString());

			// the server has the log now: clear it so makeImpressionLogData writes the next one
			if (sentLog != null)
			{
				dm.saveStringData("totalImpressions", null);
				dm.setImpressionLog(null);
			}

			// Runs before returning, so the banner data is in place by the time onPostExecute
			// marks the banners ready.
			GvBannerManager.shared().initialize(data);
			return data;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject data)
	{
		if (data != null)
			GvNews.readyToDisplay(true);
	}
}
