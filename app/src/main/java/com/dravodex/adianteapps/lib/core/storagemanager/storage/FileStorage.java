/*
 * Wraps the app's private internal file storage, reached through Configuration's context. It opens
 * files, writes streams or bitmaps as PNG, deletes files, checks whether a file exists and builds
 * random file names. Names are plain file names in the app's private files area.
 */
package com.dravodex.adianteapps.lib.core.storagemanager.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FileStorage {
	public static class FileStorageException extends Exception {
		private static final long serialVersionUID = -2014346176638905560L;

		public FileStorageException() { super(); }
		public FileStorageException(Throwable t) { super(t); }
	}
	
	/**
	 * Swallows every failure and returns null, including when the file does not exist. A non-null
	 * stream must be closed by the caller.
	 */
	public static FileInputStream get(String fileName) {
		FileInputStream in = null;
		try {
			in = Configuration.getContext().openFileInput(fileName);
		} catch (Throwable t) {}
		return in;
	}
	
	/**
	 * Overwrites any existing file of that name. The given input stream is always closed here,
	 * even when opening or writing fails.
	 */
	public static void put(String fileName, InputStream in) throws FileStorageException {
		final int BUFFER_SIZE = 8192;
		FileOutputStream out = null;
		try {
			out = Configuration.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			int n;
			byte[] buffer = new byte[BUFFER_SIZE];
			// Copies in chunks of up to 8192 bytes until read reports no more data.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			throw new FileStorageException(e);
		} catch (IOException e) {
			throw new FileStorageException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing file", e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing input stream", e);
				}
			}
		}
	}
	
	public static void put(String fileName, Bitmap bitmap) throws FileStorageException {
		FileOutputStream out = null;
		try {
			out = Configuration.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			throw new FileStorageException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("AdianteApps", "Error closing file", e);
				}
			}
		}
	}
	
	/**
	 * Returns false when no file was deleted, for example when none of that name existed.
	 */
	public static boolean delete(String fileName) {
		return Configuration.getContext().deleteFile(fileName);
	}
	
	/**
	 * A file counts as existing only if it can be opened for reading. Any open failure is treated
	 * as absent.
	 */
	public static boolean exists(String fileName) {
		FileInputStream in = get(fileName);
		if (in == null) {
			return false;
		}
		try {
			in.close();
		} catch (IOException e) {
			Log.e("AdianteApps", "Error closing file", e);
		}
		return true;
	}
	
	public static String randomFileName(String suffix) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
		// Combines the current time to the millisecond with a random long, so two calls within the
		// same millisecond still differ. The mix is then hashed with MD5Helper.md5.
		String randomSequence = simpleDateFormat.format(new Date()) + Long.toString(new Random().nextLong());
		String result = MD5Helper.md5(randomSequence);
		if (suffix != null) {
			// The suffix, such as a file extension, is appended to the hash unchanged.
			result += suffix;
		}
		return result;
	}
}
