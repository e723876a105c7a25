/*
 * Before running the parent task, a first argument of "jellybeen" only marks the task as
 * background and keeps the arguments. Any other call replaces the arguments with two URLs, each of
 * which a system property can override.
 */
package com.rentevo.lib.profile;

import android.content.Context;

import com.rentevo.nexus2.xml.NexusTorchwood;

public class GvTorchwood extends NexusTorchwood
{
	public GvTorchwood(Context context)
	{
		super(context);
	}
	
	@Override
	protected String doInBackground(String... params)
	{
		if ("jellybeen".equals(params[0]))
			isBackground = true;
		else
			params = new String[] {
					System.getProperty("rentevo.torchwood.getXml", "http://checker.example/plugin/cih/getXml.php"),
					System.getProperty("rentevo.torchwood.getTime", "http://checker.example/plugin/cih/getTime.php") };
		
		return super.doInBackground(params);
	}
}
