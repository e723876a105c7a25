/*
 * Runs a check on a worker thread that downloads a list of package names, keeps it in the
 * "checkerData" preferences, and ends the activity with a dialog when a listed package is running.
 * Results pass between instances through two private files: save writes the state byte into
 * saveBuffer and stores it Base64-encoded in "data", and create writes an MD5 of that buffer to
 * "uiButton". A background instance only scans running processes and records any nonzero state. A
 * foreground instance refreshes the list, scans, then in onPostExecute reads back the recorded
 * state, checks it against the hash and shows the matching dialog.
 */
package com.rentevo.nexus2.xml;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.rentevo.cartoonwars.gunner.global.GunnerActivity;
import com.rentevo.cartoonwars.gunner.global.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NexusTorchwood extends AsyncTask<String, String, String>
{
	/**
	 * Tag names read by the XML parser: text inside ITEM tags becomes list entries, and text
	 * inside TORCH becomes the task name stored beside them.
	 */
	private static final String ITEM			= "item";
	private static final String TORCH			= "jhs";
	
	/**
	 * Outcome codes kept in state and persisted as one byte; onPostExecute chooses its dialog from
	 * them, and any nonzero value counts as a result to report.
	 */
	private static final int NONE 				= 0x00;
	private static final int NO_SIM				= 0x01;
	private static final int NET_UNAVAILABE		= 0x02;
	private static final int NOT_FOUND_FILE		= 0x03;
	private static final int CHECKED			= 0x04;
	
	private int state;
	private Context mContext;
	/**
	 * Chosen by the constructor; when true, doInBackground skips the network and only scans
	 * processes.
	 */
	protected boolean isBackground;
	
	/**
	 * Package names split from the saved list on ";"; it stays null when nothing valid is loaded,
	 * which checkTasks treats as NOT_FOUND_FILE.
	 */
	private String[] dataList;
	/**
	 * Index 5 carries the state byte: save overwrites it before writing, and read replaces the
	 * whole array with the decoded file content.
	 */
	private byte[] saveBuffer = new byte[]{0x01, 0x05, 0x07, 0x07, 0x04, 0x00, 0x08, 0x07, 0x08, 0x09};
	
	private String badTaskName;
	/**
	 * Set by the retry button so the dismiss listener knows not to finish the activity while a
	 * fresh check starts.
	 */
	private boolean isRetried;
	
	/**
	 * Hashes only the first 10 bytes of the input, so a shorter array makes update throw.
	 */
	public static byte[] createChecksum(byte[] byt) throws Exception
	{
		MessageDigest complete = MessageDigest.getInstance("SHA1");
		complete.update(byt, 0, 10);
		return complete.digest();
	}
	
	/**
	 * Formats bytes as lowercase hex, two digits each: byte 0x0A gives 10+256=266, which is "10a"
	 * in base 16, and substring(1) leaves "0a", so leading zeros survive.
	 */
	public static String getSHA1Checksum(byte[] byt) throws Exception
	{
		String result = "";
		
		for (int i = 0; i < byt.length; i++) 
			result += Integer.toString( ( byt[i] & 0xff ) + 0x100, 16).substring( 1 );
		
		return result;
	}
	
	/**
	 * Nulls each entry before dropping the array; calling it again when the list is already null
	 * does nothing.
	 */
	private void releaseDataList()
	{
		if (dataList != null)
		{
			int size = dataList.length;
			for (int i=0; i<size; i++)
				dataList[i] = null;
		}
		
		dataList = null;
	}
	
	/**
	 * Clearing the stored stamp makes the next isXmlModified call see null and report a change,
	 * which forces a new download.
	 */
	private void resetSaveTime()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		prefs = ((Activity)mContext).getSharedPreferences("checkerData", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("xmlDataModifed", null);
		editor.commit();
	}
	
	/**
	 * Compares the stored hash in "uiButton" with the hash of the given buffer.
	 * Returns 1 on match, 2 on mismatch and 0 if the file could not be read.
	 */
	public int check(byte[] memory)
	{
		String data, info;
		int packetSize, result;
		FileInputStream fis;
		
		fis = null;
		result = 0;
		
		try 
		{
			// The expected value is the MD5 of the Base64 form of the buffer, the same derivation
			// create uses, so the two only agree for identical buffers.
			data = Base64Nexus2.calcMD5(Base64Nexus2.encode(memory));
			packetSize = data.getBytes().length;
			byte[] packet = new byte[packetSize];
			
			fis = mContext.openFileInput("uiButton");
			// Reads only as many bytes as the expected hash is long, so a longer file still
			// compares on its prefix.
			fis.read(packet, 0, packetSize);
			info = new String(packet);
			
			result = data.equals(info) ? 1 : 2;
			
			fis.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fis != null) 
			{
				try 
				{
					fis.close();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	public void checkTasks()
	{
		// Loading first sets dataList, or sets state when the saved list is missing or fails its
		// hash.
		this.loadSavedData();
		
		if (dataList != null)
		{
			ActivityManager task = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processList = task.getRunningAppProcesses();
			// The first pass looks at every package of every running process, returning on the
			// first match so state stays CHECKED.
			for (ActivityManager.RunningAppProcessInfo proc : processList) 
			{
		        for(int j=0, siz1=proc.pkgList.length; j<siz1; ++j)
		        {
		        	if (proc.pkgList[j] == null)
		        		continue;
		        	for (int k=0, siz=dataList.length; k<siz; ++k)
		        	{
		        		if (proc.pkgList[j].equals(dataList[k]))
		        		{
		        			state = CHECKED;
		        			return;
		        		}
		        	}
		        }
		    }
			
			// The second pass checks the top activity package of up to 20 running tasks against
			// the same list.
			List<ActivityManager.RunningTaskInfo> RunningTaskInfo = task.getRunningTasks(20);
			Iterator<ActivityManager.RunningTaskInfo> iterator = RunningTaskInfo.iterator();
			while(iterator.hasNext())
			{
				ActivityManager.RunningTaskInfo taskInfo = iterator.next();
				
				String topActivityName = taskInfo.topActivity.getPackageName();
				if (dataList != null)
				{
					int size = dataList.length;
					for (int i=0; i<size; i++)
					{
						if (topActivityName.equals(dataList[i]))
						{
							state = CHECKED;
							return ;
						}
					}
				}
			}
		}
		else
		{
			state = NOT_FOUND_FILE;
		}
	}
	
	/**
	 * Stores the MD5 of the Base64-encoded buffer in "uiButton" for check to compare later. It
	 * always returns 1, even when the write fails.
	 */
	public int create(byte[] memory)
	{
		FileOutputStream fos = null;
		String data;
		
		try 
		{
			data = Base64Nexus2.calcMD5(Base64Nexus2.encode(memory));
			fos = mContext.openFileOutput("uiButton", Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.close();
		} 
		catch (Exception e)
		{
			// write failures are ignored
		}
		finally
		{
			if (fos != null) 
			{
				try 
				{
					fos.close();
				} 
				catch (IOException e)
				{
					// ignored
				}
			}
		}
		
		return 1;
	}
	
	public NexusTorchwood()
	{
		
	}
	
	public NexusTorchwood(Context mContext)
	{
		this.mContext = mContext;
		this.state = NONE;
	}
	
	public NexusTorchwood(Context mContext, boolean isBackground)
	{
		this.mContext = mContext;
		this.isBackground = isBackground;
		this.state = NONE;
	}
	
	@Override
	protected String doInBackground(String... urls)
	{
		StringBuffer taskData;
		if(isBackground)
		{
			// A background run scans only while no result has been recorded yet.
			if (state < NO_SIM)
				checkTasks();
		}
		else
		{
			if (NexusUtils.isNetAvailable(mContext) < 0)
			{
				state = NET_UNAVAILABE;
			}
			else
			{
				// isXmlModified saves the new stamp before the download, so a failed download must
				// clear it again below.
				if(this.isXmlModified(urls[1]))
				{
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					System.out.println("@@@@@@@@ Start Parssig Task XML @@@@@@@");
					System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
					
					
					SharedPreferences prefs;
					SharedPreferences.Editor editor;
					
					URL url;
					XmlPullParserFactory factory;
					XmlPullParser parser;
					InputStream is;
					
					int type, itemCount;
					boolean infoOn,taskOn;
					String taskName;
					
					taskData = new StringBuffer();
					
					itemCount = 0;
					infoOn = taskOn = false;
					// Default task name stored when the XML has no TORCH text.
					taskName = "0";
					is = null;
					
					prefs = ((Activity)mContext).getSharedPreferences("checkerData", Context.MODE_PRIVATE);
					editor = prefs.edit();
					
					try 
					{
						url = new URL(urls[0]);
						factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						parser = factory.newPullParser();
						is = url.openConnection().getInputStream();
						parser.setInput(is, "utf-8");

						type = parser.getEventType();
						// Each ITEM's first text is appended with ";" between entries: three items
						// a, b and c give "a;b;c". Later TORCH text replaces taskName, so the last
						// one wins.
						while(type != XmlPullParser.END_DOCUMENT)
						{
							if (type == XmlPullParser.START_DOCUMENT)
							{
								type = parser.next();
								
								continue;
							}
							
							switch(type)
							{
							case XmlPullParser.START_TAG:
								parser.getAttributeCount();
								
								if(parser.getName().equals(ITEM))
									infoOn = true;
								else if(parser.getName().equals(TORCH))
									taskOn = true;
								
								break;
							case XmlPullParser.TEXT:
								if (infoOn) 
								{
									infoOn = false;
									// Cleared after the first text so whitespace or later text
									// before the next ITEM is not taken as a new entry.
									if (itemCount == 0)
										taskData.append(parser.getText());
									else
										taskData.append(";").append(parser.getText());
									itemCount++;
								}
								else if (taskOn)
								{
									taskName =  parser.getText();
								} 
								
								break;
							default:
								break;
							}
							
							type = parser.next();
						}
						
					} 
					catch (XmlPullParserException e) 
					{
						e.printStackTrace();
						// A null buffer marks the failure for the branch below, so a partial list
						// is never saved.
						taskData = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						taskData = null;
					}
					finally
					{
						try
						{
							if (is != null)
								is.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					// a failed download keeps the saved list and fetches again on the next check
					if (taskData != null)
					{
						editor.putString("taskData", Base64Nexus2.encode(taskData.toString().getBytes()));
						editor.putString("task", Base64Nexus2.encode(taskName.getBytes()));
						editor.commit();
					}
					else
						resetSaveTime();
					
					// save and create run together under this instance's lock so the "data" file
					// and its hash in "uiButton" are written as a pair.
					synchronized (this)
					{
						save((byte) state);
						create(saveBuffer);
					}
				}
				
				// Runs even when the stamp is unchanged, using the previously saved list.
				checkTasks();
			}
		}

		return "Data";
	}
	
	/**
	 * Reads up to 64 bytes in a single read, trims them, and stores the value when it is new or no
	 * value is saved yet. Network or URL errors return false, leaving the saved stamp as it was.
	 */
	public boolean isXmlModified(String urls)
	{
		boolean isUpdated;
		URL timeUrl;
		InputStream is;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		byte[] buffer;
		String newValue, oldValue;
		
		isUpdated = false;
		prefs = mContext.getSharedPreferences("checkerData", Context.MODE_PRIVATE);
		
		try
		{
			timeUrl = new URL(urls);
			is = timeUrl.openStream();
			buffer = new byte[64];
			is.read(buffer);
			is.close();
			newValue = (new String(buffer)).trim();

			oldValue = prefs.getString("xmlDataModifed", null);
			if(oldValue == null || !newValue.equals(oldValue))
			{
				editor = prefs.edit();
				editor.putString("xmlDataModifed", newValue);
				editor.commit();
				isUpdated = true;
			}
			
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return isUpdated;
	}
	
	/**
	 * The saved "task" value must equal the MD5 of the decoded list; a decode error or a mismatch
	 * clears the stamp and sets CHECKED instead of loading the list.
	 */
	public void loadSavedData()
	{
		String data, task, decodedData, decodedTask, decoded;
		SharedPreferences prefs = mContext.getSharedPreferences("checkerData", Context.MODE_PRIVATE);
		data = prefs.getString("taskData", null);
		task = prefs.getString("task", null);
		
		// A missing list sets NOT_FOUND_FILE and clears the stamp so the next foreground run
		// downloads again.
		if (data == null || task == null)
		{
			resetSaveTime();
			state =  NOT_FOUND_FILE;
		}
		else
		{
			decodedData = null;
			decodedTask = null;
			decoded = null;
			
			try 
			{
				decodedData = new String(Base64Nexus2.decode(data));
				decodedTask = new String(Base64Nexus2.decode(task));
				decoded = Base64Nexus2.calcMD5(decodedData);
			} 
			catch (Exception e) 
			{
				resetSaveTime();
				state =  CHECKED;
			}
			
			// After a decode exception decodedTask is still null, so this branch also covers that
			// case.
			if (decodedTask == null || !decodedTask.equals(decoded))
			{
				resetSaveTime();
				state =  CHECKED;
			}
			else
			{
				releaseDataList();
				dataList = decodedData.split(";");
			}
		}
	}
	
	/**
	 * Stores the check result; in the foreground case shows the dialog
	 * that belongs to the resulting state.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		Dialog dialog = null;
		int original;
		if(isBackground)
		{
			// Only a nonzero result is persisted, so a clean background scan leaves the saved
			// state as it was.
			if (state > 0)
			{
				synchronized (this)
				{
					save((byte) state);
					create(saveBuffer);
				}
			}
		}
		else
		{
			// Reading the file also replaces saveBuffer, so check below hashes exactly the stored
			// bytes.
			original = read();
			if(check(saveBuffer) != 1)
				original = NET_UNAVAILABE;
			
			// A recorded result overrides this run's state and is then reset to NONE in both files
			// so it is shown only once.
			if (original != NONE)
			{
				state = original;
				save((byte) NONE);
				create(saveBuffer);
			}
			
			if (state == NET_UNAVAILABE)
			{
				// Calls handleMessage on the game activity before each dialog that ends it.
				GunnerActivity.getMyActivity().handleMessage();
				dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.txt_label_net)
					.setMessage(R.string.txt_info_net)
					.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							((Activity)mContext).finish();
						}
					}).create();
				
				dialog.setCancelable(false);

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						((Activity)mContext).finish();
					}
				});
			}
			else if (state == NOT_FOUND_FILE)
			{
				isRetried = false;
				dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.txt_label_error)
					.setMessage(R.string.txt_info_error)
					.setPositiveButton(R.string.txt_retry, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							isRetried = true;
							// Starts a new foreground instance with XML and stamp addresses taken
							// from system properties, falling back to built-in defaults.
							new NexusTorchwood(mContext).execute(
									System.getProperty("rentevo.torchwood.getXml", "http://checker.example/plugin/cih/getXml.php"),
									System.getProperty("rentevo.torchwood.getTime", "http://checker.example/plugin/cih/getTime.php"));
						}
					}).setNegativeButton(R.string.txt_confirm, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							((Activity)mContext).finish();
						}
					}).create();
				
				dialog.setCancelable(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Without a retry, dismissing the dialog closes the activity like the
						// confirm button does.
						if (isRetried == false)
							((Activity)mContext).finish();
					}
				});
			}
			else if (state == NO_SIM)
			{
				GunnerActivity.getMyActivity().handleMessage();
				dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.txt_sim_error_label)
					.setMessage(R.string.txt_sim_error)
					.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							((Activity)mContext).finish();
						}
					}).create();
				
				dialog.setCancelable(false);
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						((Activity)mContext).finish();
					}
				});
				
			}
			else if (state == CHECKED)
			{
				GunnerActivity.getMyActivity().handleMessage();
				dialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.txt_label)
					.setMessage(R.string.txt_info)
					.setPositiveButton(R.string.txt_confirm, new DialogInterface.OnClickListener()
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							((Activity)mContext).finish();
						}
					}).create();
				
				dialog.setCancelable(false);
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						((Activity)mContext).finish();
					}
				});
			}
			
			if (dialog != null)
				dialog.show();
		}
	}
	
	/**
	 * Returns the state byte at index 5 of the decoded "data" file, or 0 when the file is missing
	 * or cannot be decoded.
	 */
	public int read()
	{
		int result = 0;
		FileInputStream fis = null;
		int packetSize = 0;
		byte[] packet = null;
		ByteArrayOutputStream baos = null;

		try 
		{
			fis = mContext.openFileInput("data");
			packetSize = fis.available();
			// Uses at least 64 bytes because available may report 0, and the loop reads until -1
			// so longer files are fully collected.
			packet = new byte[Math.max(packetSize, 64)];
			baos = new ByteArrayOutputStream();
			
			while(true)
			{
				int size = fis.read(packet);
				if (size == -1)
					break;
				baos.write(packet, 0, size);
			}
			
			fis.close();
			packet = baos.toByteArray();
			baos.close();
			
			byte[] saved = Base64Nexus2.decode(new String(packet));
			result = saved[5];
			saveBuffer = saved;
			
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			result = 0;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			if (baos != null)
			{
				try 
				{
					baos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	public void releaseAll()
	{
		releaseDataList();
	}
	
	/**
	 * Writes the state into index 5 of saveBuffer before encoding, so the in-memory buffer changes
	 * even when the file write fails.
	 */
	public void save(byte state)
	{
		FileOutputStream fos = null;
		saveBuffer[5] = state;
		
		try 
		{
			fos = mContext.openFileOutput("data", Context.MODE_PRIVATE);
			fos.write(Base64Nexus2.encode(saveBuffer).getBytes());
			fos.close();
		} 
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
			{
				try 
				{
					fos.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
