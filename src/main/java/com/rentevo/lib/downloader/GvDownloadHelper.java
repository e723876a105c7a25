/*
 * Manages the game's expansion file. It checks whether the file already exists complete in
 * external or internal app storage, starts GvDownloaderActivity when the file is missing or its
 * size differs, and reads bundled files either from an opened zip or from the app assets. shared()
 * gives one lazily created instance, and its public fields carry state between calls:
 * downloadAdditionalFile sets isSdCardMounted and expansionStorageLocation before
 * getExistExpansionFileLocation and getFilePath read them. The cc* readers share one static stream
 * and module name, so only one file can be open at a time, and calls must go open, size, data,
 * close, as readFileFromExpansion does.
 */
package com.rentevo.lib.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import com.rentevo.lib.GvActivity;
import com.rentevo.lib.utils.GvUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GvDownloadHelper {

	private static GvDownloadHelper _instance = null;
	/**
	 * Refreshed at the start of downloadAdditionalFile. getExistExpansionFileLocation skips
	 * external storage while this is false, which is also its initial value.
	 */
	public boolean isSdCardMounted;
	/**
	 * Base directory where the file was found, without the expansion folder; null when it was
	 * found nowhere.
	 */
	public String expansionStorageLocation;
	/**
	 * Set by getExistExpansionFileLocation to one of the three storage constants below.
	 */
	public int locationId;

	public static final int EXTERNAL_STORAGE = 1;
	public static final int INTERNAL_STORAGE = 2;
	public static final int NONE_STORAGE = 0;

	public static final String EXPANSION_FOLDER = File.separator +"expansion";
	public static final String DLC_FOLDER = File.separator +"dlc";


	public static final String KEY_DOWNLOAD_URL = "download_url";
	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_FILE_PAHT = "file_path";
	public static final String KEY_STORAGE_PATH = "storage_path";
	public static final String KEY_FILE_SIZE = "file_size";
	/**
	 * Set by setExtZipPathName; while it is null, every read falls back to the app assets.
	 */
	private static GvZipResource mExZipResource = null;
	private static InputStream assetInputStream = null;
	/**
	 * Non-empty only while a file is open from the zip; an empty name means the open stream, if
	 * any, is an asset.
	 */
	private static String ExZipModuleName = "";	


	/**
	 * Returns -1 for a missing file, which callers treat as not found; an existing empty file
	 * gives 0.
	 */
	private long getFileSize(Context con, String filePath){

		File file = new File(filePath);

		if(file.exists())	
			return file.length();
		else 
			return -1;
	}

	public static GvDownloadHelper shared(){
		if (_instance == null){
			_instance = new GvDownloadHelper();
		}

		return _instance;
	}
	private void startDownloadActivity(Activity activity,String url, String fileName, long fileSize){

		Intent intent = new Intent(activity, GvDownloaderActivity.class);	
		intent.putExtra(KEY_DOWNLOAD_URL, url);
		intent.putExtra(KEY_FILE_NAME, fileName);
		if(expansionStorageLocation==null){			
			intent.putExtra(KEY_FILE_PAHT, "null");
		}else{
			intent.putExtra(KEY_FILE_PAHT, getFilePath());
		}
		intent.putExtra(KEY_FILE_SIZE, fileSize);	
		// GvDrmActivity checks this request code (33339) in onActivityResult. A missing location
		// is passed as the string "null".
		activity.startActivityForResult(intent, GvActivity.REQUEST_EXTEND_DOWNLOAD);
	}

	public boolean deleteFolder(Context context, String folderName){

		// Looks in external app storage first and tries internal only when the external folder is
		// absent. If neither exists there is nothing to delete, and the result is true.
		File delDir = new File(getExternalFileDir(context)+folderName);
		if(!delDir.exists()){
			delDir = new File(getInteralFileDir(context)+folderName);
			if(!delDir.exists()){
				return true; 
			}
		}	

		File[] files = delDir.listFiles();
		int i , len;

		len = files.length;

		if(len > 0){
			for(i = 0; i<len; i++){
				// Only plain files are removed; a subfolder stays, which keeps the folder from
				// being deleted and makes the result false.
				if(files[i].isFile()){
					files[i].delete();				
				}			
			}		
		}

		GvUtils.log(" deleteFolder = "+folderName);

		// delete the now empty folder
		delDir.delete();	
		if(delDir.exists())
			return false;
		else
			return true;
	}

	public boolean  downloadAdditionalFile(Activity activity, String url, String fileName, long fileSize){

		boolean result = false;
		// Refreshed before the lookup because getExistExpansionFileLocation reads it.
		isSdCardMounted = isExternalStroageMouted();

		// Get the file location
		expansionStorageLocation = getExistExpansionFileLocation(activity, fileName);
		GvUtils.log("+---------------------------");	
		GvUtils.log("|downloadAdditionalFile ");
		GvUtils.log("|isSdCardMounted " + isSdCardMounted);
		GvUtils.log("|extendsFileLocation "+ expansionStorageLocation);
		GvUtils.log("+---------------------------");

		if(expansionStorageLocation != null){

			// compare the existing file with the expected size
			String filePath = getFilePath() + File.separator + fileName;		
			long fileSizeOld = getFileSize(activity, filePath);
			// Compares the expected size with the size on disk. Example with 1000 expected: 1200
			// on disk deletes the folder and starts over, 600 starts the downloader again to
			// resume, and exactly 1000 returns true so the caller can launch at once.
			if(fileSize < fileSizeOld){		
				GvUtils.log("+---------------------------");
				GvUtils.log("|downloadAdditionalFile Reset & Start");
				GvUtils.log("+---------------------------");

				// delete expansion folder & start
				deleteFolder(activity, EXPANSION_FOLDER);

				startDownloadActivity(activity, url, fileName, fileSize);					

			}else if(fileSize > fileSizeOld){
				GvUtils.log("+---------------------------");
				GvUtils.log("|downloadAdditionalFile Resume");
				GvUtils.log("+---------------------------");


				// resume
				startDownloadActivity(activity, url, fileName, fileSize);


			}else{
				GvUtils.log("+---------------------------");
				GvUtils.log("|downloadAdditionalFile Complete file is Existed");
				GvUtils.log("+---------------------------");

				result = true;
			}		

		}else{
			locationId = NONE_STORAGE;
			//New Start
			GvUtils.log("+---------------------------");
			GvUtils.log("|downloadAdditionalFile New Start");
			GvUtils.log("+---------------------------");
			
			// Clears the expansion folder, if one exists, before a fresh download.
			deleteFolder(activity, EXPANSION_FOLDER);
			startDownloadActivity(activity, url, fileName, fileSize);		
		}

		// True only in the complete-file case; in every other case the downloader was started, and
		// its result arrives through onActivityResult of the calling activity.
		return result;
	}

	public AssetFileDescriptor getAssetFileDescriptor(Context context, String pFileName) {
		if (mExZipResource != null) {
			// Returns null when no zip has been opened.
			return mExZipResource.getAssetFileDescriptor(pFileName);
		}
		return null;
	}

	public long getAvailableExteranlMemorySize(){
		long available ;

		if(isExternalStroageMouted() == false)
			return -1;
		File path = Environment.getExternalStorageDirectory();

		if(path != null){
			StatFs stat = new StatFs(path.getPath());
			// Keeps 4 blocks back as a margin. Example: 1000 free blocks of 4096 bytes give
			// 996*4096 = 4,079,616. Returns -1 when external storage is not mounted.
			available = ((long) stat.getAvailableBlocks()-4) * (long) stat.getBlockSize();	
		}else{
			available = -1;
		}

		return available;
	}

	public long getAvailableInternalMemorySize(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return ((long) stat.getAvailableBlocks()-4) * (long) stat.getBlockSize();
	}	
	
	public String getExistExpansionFileLocation(Context context, String fileName){
		
		String fileDir = getExternalFileDir(context);
		String fileDirWithFileName = new StringBuilder().append(EXPANSION_FOLDER).append(File.separator).append(fileName).toString();
		
		locationId = EXTERNAL_STORAGE;
		
		// External storage is used only when it is mounted and the file exists there; otherwise
		// internal storage is checked, and if the file is absent there too, the result is null
		// with NONE_STORAGE.
		if(!isSdCardMounted || (getFileSize(context,new StringBuilder().append(fileDir).append(fileDirWithFileName).toString()) < 0 ) )
		{			
			fileDir = getInteralFileDir(context);
			locationId = INTERNAL_STORAGE;
	
			if(getFileSize(context,new StringBuilder().append(fileDir).append(fileDirWithFileName).toString()) < 0 )
			{						
				fileDir = null;	
				locationId = NONE_STORAGE;
			}
		}
		
		return fileDir;
	}

	
	public String getExternalFileDir(Context context){
		File ExtScopeDirFile = context.getExternalFilesDir(null);
		if(ExtScopeDirFile != null)		
			return ExtScopeDirFile.toString();
		else
			return null;
	}
	
	public String getFilePath(){
		// Appends the expansion folder to the base found by the last lookup, so it stays null
		// until a lookup has found the file.
		if(expansionStorageLocation == null) return null;
		else
			return expansionStorageLocation + EXPANSION_FOLDER;
	}
	public String getInteralFileDir(Context context){
		return context.getFilesDir().getAbsolutePath();
	}

	public String getTimeString(long duration)
	{
		SimpleDateFormat df;
		// Uses HH:mm above one hour and mm:ss otherwise, in UTC so that the device's zone does not
		// shift it. Example: 90,000 ms gives "01:30".
		if(duration > 3600000){
			df = new SimpleDateFormat("HH:mm", Locale.getDefault());		
		} else {
			df = new SimpleDateFormat("mm:ss", Locale.getDefault());		
		}		
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date(duration));
	}

	public long getTotalExteranlMemorySize(){

		long total ;
		if(isExternalStroageMouted() == false)
			return -1;
		File path = Environment.getExternalStorageDirectory();
		if(path != null){
			StatFs stat = new StatFs(path.getPath());
			total = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
		}else{
			total = -1;
		}		
		return total;
	}	
	public long getTotalInternalMemorySize(){
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return ((long) stat.getBlockCount() * (long) stat.getBlockSize());
	}
	public boolean isExternalStroageMouted(){

		return (Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)); 
	}

	public int isNetAvailable(Context context){

		ConnectivityManager connectivityManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active   = connectivityManager.getActiveNetworkInfo();

		if(active != null && active.isConnected())
		{
			// Returns the ConnectivityManager network type of the active connection, or -1 when
			// none is connected.
			return active.getType();
		}
		else
		{
			return -1;
		}
	}	


	public int makeFolder(Context context, String _makepath, String path){
		int result = -1;

		GvUtils.log("makeFolder > _makepath = "+_makepath);
		GvUtils.log("makeFolder > path = "+path);

		// path is appended without a separator for the existence check, so it is expected to start
		// with one, as EXPANSION_FOLDER and DLC_FOLDER do.
		File file = new File(_makepath +path);

		if(file.exists()){
			result = -1;
		}
		else{

			GvUtils.log("makeFolder2 > path = "+_makepath+path);
			file = new File(_makepath, path);

			file.mkdirs();
			// Returns -1 when the path already exists and 1 once mkdirs has been called.
			result = 1;
		}
		return result;
	}

	public byte[] readFileFromExpansion(Context ctx, String filePath){
		byte[] result = null;
		// Returns null when the file opens in neither the zip nor the assets, or when the data
		// read comes back null.
		if(ccOpenFileFromExpansion(ctx, filePath))
		{
			int size = ccGetFileSizeFromExpansion();		
			result = ccGetFileDataFromExpansion(size);	
			ccCloseFileFromExpansion();
		}		
		return result;

	}

	public boolean ccOpenFileFromExpansion(Context ctx, String fileName){ 
		
		// Closes any file left open, since all reads share one stream.
		ccCloseFileFromExpansion();
		GvUtils.log("JniHelper# ccOpenAssetFile("+fileName+")");

		// The zip is tried first, so a zip entry hides an asset with the same name.
		if(mExZipResource != null){
			try{
				assetInputStream = mExZipResource.getInputStream(fileName);
				if (assetInputStream != null) {
					ExZipModuleName = fileName;
					return true;
				}
			}catch(IOException e){
				ExZipModuleName = "";
			}
		}

		// An empty name marks the stream as coming from the assets.
		ExZipModuleName = "";		
		AssetManager am=ctx.getAssets();

		GvUtils.log("JniHelper# ccOpenAssetFile("+fileName+"): asset="+am);
		
		try{			
			assetInputStream = am.open(fileName);
			if (assetInputStream == null){ 
				return false;
			}
			
		}catch(IOException e){

			try{
				if (assetInputStream != null) {
					assetInputStream.close();
				}
			}catch(IOException ie){
				return false;
			}
			return false;
		}

		return true;
	}


	public int ccGetFileSizeFromExpansion(){
		if (assetInputStream == null)return 0;

		int size = 0;
		GvUtils.log("JniHelper# ccGetAssetFileSize size="+ExZipModuleName.length()+" "+ExZipModuleName);

		if(ExZipModuleName.length() > 0){
			try {
				// For zip entries, the size comes from available() on a fresh stream, which leaves
				// the open stream untouched.
				InputStream sizeStream = mExZipResource.getInputStream(ExZipModuleName);
				size = sizeStream.available(); 
				sizeStream.close();
			} catch (IOException e) {  
			}
		} else {		
			try {
				size = assetInputStream.available(); 
				// reset is called after available, so the later data read begins where the stream
				// was.
				assetInputStream.reset();

			} catch (IOException e) {   
				size = 0;
			} 
		}
		return size;
	}

	/**
	 * Both branches return only a complete read. A pSize of 0 or less asks the asset stream for its size.
	 */
	public byte[] ccGetFileDataFromExpansion(int pSize){ 
		int size = pSize;

		byte[] result = null;

		long lTime = System.currentTimeMillis();    
		GvUtils.log("JniHelper# ccGetAssetFileData size="+ExZipModuleName.length()+" "+ExZipModuleName);

		if(ExZipModuleName.length() > 0){
			try {
				// The zip branch reads from a new stream and must fill exactly size bytes;
				// readFully throws on a short entry, which leaves result null.
				InputStream inputStream = mExZipResource.getInputStream(ExZipModuleName);

				byte[] buffer = new byte[size]; 
				new java.io.DataInputStream(inputStream).readFully(buffer);
				inputStream.close();

				lTime = System.currentTimeMillis() - lTime;    
				GvUtils.log("JniHelper# ccGetAssetFileData lTime from Exernal = "+lTime);
				result = buffer;

			}  catch (IOException e) {  
				GvUtils.log("JniHelper# ccGetAssetFileData Exception");
			}  
		} else {		
			try {
				if (size <= 0) {
					size = assetInputStream.available(); 
					assetInputStream.reset();
				}

				byte[] buffer = new byte[size];
				// A single read call; if it returns fewer bytes than size, the data is dropped.
				int readLen = assetInputStream.read(buffer, 0, size);   
				GvUtils.log("JniHelper# ccGetAssetFileData readLen="+readLen);

				lTime = System.currentTimeMillis() - lTime;    
				GvUtils.log("JniHelper# ccGetAssetFileData lTime from Asset = "+lTime);

				// only a complete read is returned
				if (readLen != -1 && readLen == size){ 
					result = buffer;
				}

			}  catch (IOException e) {   
				GvUtils.log("JniHelper# ccGetAssetFileData Exception");
			} 
		}
		return result;
	}

	public void ccCloseFileFromExpansion() {
		ExZipModuleName = "";	
		if (assetInputStream != null) {		
			try {
				assetInputStream.close();		
				// Cleared only after close succeeds.
				assetInputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setExtZipPathName(String PathName){
		GvUtils.log("JniHelper#  setExZipName ="+PathName);
		try {		
			// On failure the zip is dropped, so later opens use the assets only.
			mExZipResource = new GvZipResource(PathName); 
		} catch (IOException e) {
			mExZipResource = null;
		}
	}

}
