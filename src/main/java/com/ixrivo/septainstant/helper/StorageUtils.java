/*
 * Measures free space on the data and download cache partitions with StatFs and checks both
 * against a required megabyte count. It also resolves a database file path from a context.
 */
package com.ixrivo.septainstant.helper;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

	private static long getDownloadCacheFreeBytes() {
		// Stays -1 when StatFs fails; integer division later turns this into 0 MB.
		long bytesAvailable = -1L;
		try {
			File downloadCacheDir = Environment.getDownloadCacheDirectory();
			StatFs stats = new StatFs(downloadCacheDir.getPath());
			// Casting to long before multiplying keeps block count times block size from
			// overflowing int.
			bytesAvailable = (long) stats.getAvailableBlocks()
					* (long) stats.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytesAvailable;
	}

	public static File getDatabaseFile(Context context, String dbName) {
		File databaseFile = null;
		// A null context gives a null file.
		if (context != null) {
			databaseFile = context.getDatabasePath(dbName);
		}
		return databaseFile;
	}

	public static boolean hasEnoughSpace(long requiredMB) {
		// Starts true, so an exception in the check reports enough space.
		boolean hasEnoughSpace = true;
		try {
			long availableSpaceInDataDirectory = getDataFreeMb();
			long availableSpaceInDownloadCacheDirectory = getDownloadCacheFreeMb();

			// Uses <=, so 100 MB free with 100 required fails; a failed StatFs reads as 0 MB and
			// fails too.
			if (availableSpaceInDataDirectory <= requiredMB
					|| availableSpaceInDownloadCacheDirectory <= requiredMB) {
				hasEnoughSpace = false;
			}

		} catch (Exception e) {

		}
		return hasEnoughSpace;
	}

	private static long getDownloadCacheFreeMb() {
		long size = getDownloadCacheFreeBytes();
		// Integer division drops partial megabytes, e.g. 1572864 bytes gives 1.
		long sizeMB = size / (1024 * 1024);
		return sizeMB;
	}

	private static long getDataFreeBytes() {
		long bytesAvailable = -1L;
		try {
			File dataDir = Environment.getDataDirectory();
			StatFs stats = new StatFs(dataDir.getPath());
			bytesAvailable = (long) stats.getAvailableBlocks()
					* (long) stats.getBlockSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytesAvailable;

	}

	private static long getDataFreeMb() {
		long size = getDataFreeBytes();
		long sizeMB = size / (1024 * 1024);
		return sizeMB;
	}
}
