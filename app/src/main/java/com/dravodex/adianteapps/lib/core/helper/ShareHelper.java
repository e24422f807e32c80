/*
 * Builds a map search link from coordinates, and saves a bitmap as a JPEG row in the shared media
 * store so it can be shared by URI. The two static methods are independent and share only the log
 * tag; the storing method reports every failure as a null result instead of throwing.
 */
package com.dravodex.adianteapps.lib.core.helper;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.OutputStream;
import java.util.Locale;

/**
 * Helper methods for sharing functionality.
 */
public class ShareHelper {
    private static final String TAG = "AdianteApps";

    public static String buildGoogleMapsLink(@NonNull String addressAsText, double latitude, double longitude) {
        // Locale.US keeps a dot as the decimal separator, so 1.5 and -2.25 become
        // "1.500000,-2.250000", which is then URI-encoded as one query value.
        return String.format("https://maps.google.com?q=%s", Uri.encode(String.format(Locale.US, "%f,%f", latitude, longitude)));
    }

    /**
     * Puts the Bitmap in content resolver and returns an URI. Returns null if something goes wrong.
     */
    @Nullable
    public static Uri storeAndBuildShareUriForBitmap(Context context, Bitmap savingBitmap) {
        if (context == null || context.getContentResolver() == null || savingBitmap == null)
            return null;

        Uri sendImageUri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The insert creates an empty image row first; its bytes are written through the
            // stream opened next.
            Uri insertedUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream outstream = context.getContentResolver().openOutputStream(insertedUri);
            try {
                savingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
            } finally {
                // Closing in finally releases the stream even when compress throws.
                outstream.close();
            }
            // Set only after the JPEG was fully written and closed, so any earlier failure leaves
            // the result null.
            sendImageUri = insertedUri;

        } catch (Throwable t) {
            Log.e(TAG, "Error inserting image in ContentResolver", t);
        }
        return sendImageUri;
    }
}
