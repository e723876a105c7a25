/*
 * Opens the zip once to serve entry streams. For descriptors it scans the raw file separately,
 * walking the central directory to find the entry's local header. It then returns a descriptor
 * that starts at the entry's data and spans its stored length.
 */
package com.rentevo.lib.downloader;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.rentevo.lib.utils.GvUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The expansion zip. Entries are read through java.util.zip; an entry stored uncompressed can
 * also be handed out as a descriptor into the zip itself.
 */
public class GvZipResource {

	private String mPath;
	private ZipFile mZipFile;

	public GvZipResource(String path) throws IOException {
		mPath = path;
		mZipFile = new ZipFile(path);
	}

	/**
	 * Returns null for a missing entry.
	 */
	public InputStream getInputStream(String name) throws IOException {
		ZipEntry entry = mZipFile.getEntry(name);
		if(entry == null)
			return null;
		return mZipFile.getInputStream(entry);
	}

	/**
	 * Returns null for a missing or compressed entry.
	 */
	public AssetFileDescriptor getAssetFileDescriptor(String name) {
		ZipEntry entry = mZipFile.getEntry(name);
		if(entry == null || entry.getMethod() != ZipEntry.STORED)
			return null;
		try {
			long offset = getDataOffset(name);
			if(offset < 0)
				return null;
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(mPath), ParcelFileDescriptor.MODE_READ_ONLY);
			// For a STORED entry the compressed size equals the data length, so the descriptor
			// covers exactly the entry's bytes.
			return new AssetFileDescriptor(pfd, offset, entry.getCompressedSize());
		} catch (IOException e) {
			GvUtils.log("GvZipResource# getAssetFileDescriptor Exception " + e);
			return null;
		}
	}

	/**
	 * Finds the entry's local header through the central directory and returns where its data
	 * starts, or -1 when the entry is not listed.
	 */
	private long getDataOffset(String name) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(mPath, "r");
		try {
			// end of central directory record: 22 bytes plus a comment of up to 65535 bytes
			long pos = raf.length() - 22;
			// The search walks backwards one byte at a time and never goes below 0, so a file
			// shorter than the comment limit is scanned down to its start.
			long stop = Math.max(0, pos - 65535);
			while(pos >= stop) {
				raf.seek(pos);
				if(readInt(raf) == 0x06054b50)
					break;
				pos--;
			}
			if(pos < stop)
				return -1;
			// From offset 10 the record holds the total entry count, then the 4-byte directory
			// size, which is skipped, then the directory's start offset.
			raf.seek(pos + 10);
			int count = readShort(raf);
			raf.skipBytes(4);
			// Masked so that a value with the top bit set becomes a positive long offset.
			long cd = readInt(raf) & 0xffffffffL;

			byte[] wanted = name.getBytes("UTF-8");
			for(int i = 0; i < count; i++) {
				// Offset 28 of each central header holds the name, extra and comment lengths.
				// After skipping 8 bytes comes the local header's offset, and the name follows at
				// byte 46.
				raf.seek(cd + 28);
				int nameLen = readShort(raf);
				int extraLen = readShort(raf);
				int commentLen = readShort(raf);
				raf.skipBytes(8);
				long header = readInt(raf) & 0xffffffffL;
				byte[] entryName = new byte[nameLen];
				raf.readFully(entryName);
				if(java.util.Arrays.equals(entryName, wanted)) {
					raf.seek(header + 26);
					// Offset 26 of the local header holds the name and extra lengths. Data begins
					// after the 30-byte fixed part plus both, e.g. 30 + 10 + 4 = 44 bytes past the
					// header.
					return header + 30 + readShort(raf) + readShort(raf);
				}
				cd += 46 + nameLen + extraLen + commentLen;
			}
			return -1;
		} finally {
			raf.close();
		}
	}

	private static int readShort(RandomAccessFile raf) throws IOException {
		// Little-endian, the byte order zip fields use.
		return raf.read() | (raf.read() << 8);
	}

	private static int readInt(RandomAccessFile raf) throws IOException {
		return readShort(raf) | (readShort(raf) << 16);
	}
}
