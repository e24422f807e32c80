/*
 * Reads raw text resources into a String and finds two Pictures directories on external storage,
 * creating them when needed. The directory methods return null instead of throwing when the
 * location is unavailable or cannot be made.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileHelper {

	public static String readRawTextFile(final Context ctx, final int resId) {
        // Line separators are normalised to '\n', and a trailing '\n' is always added. An
        // IOException returns null. The resource is closed either way.
        final InputStream inputStream = ctx.getResources().openRawResource(resId);

        // No charset is given, so bytes are decoded with the platform default charset.
        final InputStreamReader inputreader = new InputStreamReader(inputStream);
        final BufferedReader buffreader = new BufferedReader(inputreader);
        String line = "";
        final StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                // Ignore this exception
            }
        }
        return text.toString();
    }

	public static File getPicturesExternalStoragePublicDirectory(final Context context) {
		File file = null;

        try {
    		// Uses the public Pictures folder plus a subfolder named by
    		// getApplicationTitleAsDirectory, so Configuration's context must be set.
    		final File tempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), Configuration.getApplicationTitleAsDirectory());

    		// The result of mkdirs is not checked; the exists() test afterwards accepts both a new
    		// directory and one that was already there.
    		tempFile.mkdirs();

    		if (tempFile.exists()) {
    			file = tempFile;
		    }
        } catch (final Throwable e) {
            // Any failure, for example a SecurityException without storage permission, yields
            // null.
            file = null;
        }

		return file;
	}

    public static File getPicturesExternalFilesDir(final Context context) {
        File file = null;

        try {
            // This is the app-specific Pictures directory. getExternalFilesDir returns null when
            // shared storage is not available.
            final File tempFile = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (tempFile == null) {
                return null;
            }

            tempFile.mkdirs();

            if (tempFile.exists()) {
                file = tempFile;
            }
        } catch (final Throwable e) {
            file = null;
        }

        return file;
    }

}
