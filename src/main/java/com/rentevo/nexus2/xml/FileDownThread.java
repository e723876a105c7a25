/*
 * Downloads a file from a URL on a background thread into a folder on external or internal
 * storage, optionally unzips it, and reports the outcome by storing a byte count or error code in
 * NexusUtils.mFileDownRet. run picks the storage location by comparing free space against a
 * required amount, creates the target folder, streams the body in 2048-byte chunks, and deletes
 * the partial file on failure. pauseWork and resumeWork change a request flag under the thread's
 * monitor; a pause aborts the copy loop instead of suspending it.
 */
package com.rentevo.nexus2.xml;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownThread extends Thread {
    private String mFileUrl;
    private String mFilePath;
    private String mFileName;
    /**
     * Expected size in bytes, used only to work out how much free space is required; 0 means the
     * size is unknown.
     */
    private int mFileSize;

    private final static int NORMAL = 0;
    private final static int PAUSE = 1;
    private final static int RESUME = 2;
    /**
     * Guarded by this thread object's monitor; starts at NORMAL and becomes RESUME only from
     * PAUSE.
     */
    private int request = NORMAL;


    public FileDownThread(String fileUrl, String filePath, String fileName, int fileSize) {
        mFileUrl = fileUrl;
        mFilePath = filePath;
        mFileName = fileName;
        mFileSize = fileSize;

    }

    /**
     * Reports whether the pause flag is currently set; nothing in the body throws despite the
     * declared exception.
     */
    private boolean GetPauseRequest() throws InterruptedException {
        synchronized (this) {
            if (request == PAUSE) {
                return true;
            }
            return false;
        }
    }


    // Aborts the running download by throwing once a pause has been requested.
    private void waitIfPauseRequest() throws InterruptedException {

        synchronized (this) {
            if (request == PAUSE) {
                throw new InterruptedException();
            }
        }
    }


    public synchronized void pauseWork() {

        Log.d("#Native#",
                "FileDownThread.java > pauseWork()");
        request = PAUSE;
        notify();
    }


    /**
     * A resume without a prior pause changes nothing. Resuming does not restart an aborted copy;
     * it only clears the flag so the final check in run does not turn the result into ERROR_FAIL.
     */
    public synchronized void resumeWork() {
        Log.d("#Native#",
                "FileDownThread.java > resumeWork()");

        if (request == PAUSE) {
            Log.d("#Native#",
                    "FileDownThread.java > resumeWork() > RESUME");
            request = RESUME;
            notify();
        }
    }


    @Override
    public void run() {
        Log.d("#Native#",
                "FileDownThread.java > GetFileFormHttp() Begin");

        Log.d("#Native#",
                "FileDownThread.java > GetFileFormHttp"
                        + "( " + mFileUrl.toString() + ", " + mFilePath.toString() + ", "
                        + mFileName.toString() + ", " + mFileSize + " )");


        int nExternalStorage = 0;

        String path = "";
        boolean bExternalStorage = false;

        // Required space is 2048000 bytes when the size is unknown, otherwise three times the
        // size, e.g. a 500000-byte file needs more than 1500000 free bytes.
        if (mFileSize == 0) {
            nExternalStorage = 2048000;
        } else {
            nExternalStorage = mFileSize * 3;
        }

        // External storage wins only when its free space is strictly greater than required;
        // otherwise internal storage is used, and if it has less than required the thread reports
        // -1 and exits before creating any folder or file.
        if (NexusUtils.getExteranlMemoryAvailableSize() > nExternalStorage) {
            path = "/sdcard/rentevo/";
            bExternalStorage = true;
        } else {

            if (NexusUtils.getAvailableInternalMemorySize() < nExternalStorage){
                NexusUtils.mFileDownRet = -1;
                return;
            }

            path = NexusUtils.GetAbsolutPath();
        }

        Log.d("#Native#",
                "FileDownThread.java > path = " + path);

        // matches needs the whole name to fit the pattern, so a name such as a.zip counts while
        // a.zip.tmp does not.
        boolean bZipFile = mFileName.matches(".*.zip");

        int nCreatFolder = -1;

        nCreatFolder = NexusUtils.makeFolder(bExternalStorage, mFilePath);

        // Only zip downloads stop on a folder failure: an existing non-empty file yields
        // ERROR_FAIL, otherwise ERROR_MAKEFOLDER_FAIL; other files proceed regardless.
        if (bZipFile == true && nCreatFolder < 0) {
            File fileCheck = new File(path + mFilePath + mFileName);
            if (fileCheck.exists() && fileCheck.length() > 0) {
                NexusUtils.mFileDownRet = NexusUtils.ERROR_FAIL;
            } else {
                NexusUtils.mFileDownRet = NexusUtils.ERROR_MAKEFOLDER_FAIL;
            }
        } else {
            int numWritten = 0;

            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(mFileUrl);
                Log.d("#Native#",
                        "FileDownThread.java > Path = " + path + mFilePath
                                + mFileName);
                // The output file is created before connecting, so a connection failure still
                // leaves a file behind, which the catch blocks delete.
                output = new BufferedOutputStream(
                        new FileOutputStream(path + mFilePath + mFileName));


                URLConnection connection = url.openConnection();

                input = connection.getInputStream();


                // The length can be -1 when the server sends none; it is only compared for logging
                // and never changes the result.
                int lenghtOfFile = connection.getContentLength();
                byte data[] = new byte[1024 * 2];
                int count;


                while ((count = input.read(data)) != -1) {

                    // The check runs after a chunk is read and before it is written, so the chunk
                    // read when a pause arrives is discarded.
                    waitIfPauseRequest();
                    output.write(data, 0, count);
                    numWritten += count;

                }

                Log.d("#Native#",
                        "FileDownThread.java > while end");


                if (lenghtOfFile != numWritten) {
                    Log
                            .e("#FileSize#",
                                    "FileDownThread.java > lenghtOfFile != numWritten");
                    Log
                            .e("#FileSize#", ">>>>> lenghtOfFile = "
                                    + String.valueOf(lenghtOfFile));
                    Log.e("#FileSize#", ">>>>> numWritten = "
                            + String.valueOf(numWritten));
                } else {
                    Log.d("#FileSize#",
                            "FileDownThread.java > lenghtOfFile == numWritten");
                    Log.d("#FileSize#", ">>>>> lenghtOfFile = "
                            + String.valueOf(lenghtOfFile));
                    Log.d("#FileSize#", ">>>>> numWritten = "
                            + String.valueOf(numWritten));
                }

                File fileCheck = new File(path + mFilePath + mFileName);

                Log.d(
                        "#FileSize#",
                        "FileDownThread.java > file.length()"
                                + String.valueOf(fileCheck.length()));

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Pause and any other failure share the same cleanup: the partial file is removed
                // and the byte count is replaced by an error code.
                File fileDelete = new File(path + mFilePath + mFileName);
                if (fileDelete.exists()) {
                    fileDelete.delete();
                }

                numWritten = NexusUtils.ERROR_DOWNLOAD_FAIL;
            } catch (Exception e) {
                e.printStackTrace();
                File fileDelete = new File(path + mFilePath + mFileName);
                if (fileDelete.exists()) {
                    fileDelete.delete();
                }

                numWritten = NexusUtils.ERROR_DOWNLOAD_FAIL;
            } finally {

                // A failure while closing also marks the download as failed, but the file on disk
                // is kept.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    numWritten = NexusUtils.ERROR_DOWNLOAD_FAIL;
                }
            }

            // A zero-byte download is never unzipped, since numWritten must be positive.
            if (true == bZipFile && numWritten > 0) {
                Log
                        .d("#Native#",
                                "FileDownThread.java > bZipFile = " + path + mFilePath + mFileName);
                if (NexusUtils.unZip(mFileName, mFilePath) == false) {
                    numWritten = NexusUtils.ERROR_UNZIP_FAIL;
                }
            }


            Log.d("#Native#",
                    "FileDownThread.java > numWritten = " + numWritten);


            try {
                // A pause that arrives after the copy loop has finished still forces the result to
                // ERROR_FAIL.
                if (GetPauseRequest()) {
                    numWritten = NexusUtils.ERROR_FAIL;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            NexusUtils.mFileDownRet = numWritten;

        }
    }


}
