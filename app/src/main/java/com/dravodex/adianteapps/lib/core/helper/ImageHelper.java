package com.dravodex.adianteapps.lib.core.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Responsible methods to generate rounded image thumbnails.
 */
public class ImageHelper {
    private static final String TAG = "AdianteApps";
    
    /**
     * This method will scale the original image so that its smallest dimension is reduced for a
     * bitmap with the desired size. Then crops the largest dimension of the image to give a square
     * bitmap. Then the image is transformed to a rounded image.
     * <p>
     * Note that the original image will have its smallest dimension increased if its dimension is
     * smaller that the specified size.
     *
     * @return the cropped square rounded image, or null if an error occurred.
     */
    public static Bitmap scaleAndSquare(String filename, int desiredImageSize) {
        // The sampled decode keeps the image at or above roughly the desired size, so the later
        // scale step does most of the exact resizing.
        Bitmap croppedImage = decodeBitmap(filename, desiredImageSize);
        if (croppedImage == null) return null;

        // If at any dimension, the decoded image is less than 10, give up.
        if (croppedImage.getWidth() < 10 || croppedImage.getHeight() < 10) {
            return null;
        }

        // Scale and crop the image to a square.
        croppedImage = scaleAndCropBitmap(croppedImage, desiredImageSize);
        if (croppedImage == null) return null;

        // Process a rounded square thumbnail.
        croppedImage = roundCorners(croppedImage, croppedImage.getWidth() / 8);
        return croppedImage;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size as the input. Pixels outside the rounded
     * rectangle are transparent.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int cornerSize) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The rounded rectangle only acts as a mask. Its colour is opaque but never shows, because
        // SRC_IN below replaces it with the bitmap.
        canvas.drawRoundRect(rectF, cornerSize, cornerSize, paint);
        // SRC_IN keeps source pixels only where the mask is already drawn, so this step must come
        // after drawRoundRect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private static Bitmap decodeBitmap(String filename, int desiredImageSize) {
        // Decode image size
        FileInputStream originalImage1 = FileStorage.get(filename);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(originalImage1, null, o);

        // Find the correct sample size (power of 2) that allows us to reduce the image down to
        // the desired image size.
        int sampleSize = 1;
        // The sample size stays 1 unless a side exceeds the desired size, because BitmapFactory
        // only subsamples downward.
        if (o.outHeight > desiredImageSize || o.outWidth > desiredImageSize) {
            double largestSide = Math.max(o.outHeight, o.outWidth);
            // The exponent is the number of halvings, rounded to the nearest integer. For example,
            // desired 200 with a largest side of 1600 gives 200/1600 = 0.125, which is 3 halvings
            // and sample size 8. A largest side of 1100 gives about 2.46 halvings, rounded to 2,
            // so sample size 4 and a 275 px result.
            sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(desiredImageSize / largestSide) / Math.log(0.5)));
        }

        // Decode with inSampleSize
        try {
            // The first stream was consumed by the bounds-only decode, so the file is opened again
            // for the real decode.
            originalImage1.close();
        } catch (IOException e) {
            Log.e(TAG, "Error decoding image (closing originalImage1)", e);
            return null;
        }
        FileInputStream originalImage2 = FileStorage.get(filename);
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeStream(originalImage2, null, o2);
        try {
            originalImage2.close();
        } catch (IOException e) {
            Log.e(TAG, "Error decoding image (closing originalImage2)", e);
            return null;
        }
        return decoded;
    }

    /**
     * Based on a sampled down bitmap, scales it so that the smallest side has pixel size equals to
     * scaledThumbSize and crops the larger side to cut out the largest rectangular area possible.
     *
     * @param originalBitmap Source image to scale the smallest side to `scaledThumbSize` and then
     *                       cut off extra.
     * @param scaledThumbSize Size of the smallest side on a image.
     * @return Cropped and square image with size scaledThumbSize.
     */
    private static Bitmap scaleAndCropBitmap(Bitmap originalBitmap, int scaledThumbSize) {
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // Scaling by the short side makes the cropped square exactly scaledThumbSize. For example,
        // 300x400 to 200 gives a factor of 0.667, a 300 px square offset 50 px down, and a 200x200
        // result.
        float scaleFactor = scaledThumbSize / (float) Math.min(width, height);

        int offsetWidth = 0;
        int offsetHeight = 0;
        int side = 0;
        if (width > height) {
            side= height;
            offsetWidth = (width - height) / 2;
        } else {
            side = width;
            offsetHeight = (height - width) / 2;
        }
        Matrix transform = new Matrix();
        transform.postScale(scaleFactor, scaleFactor);

        // The offsets centre the square on the longer side. The matrix is applied to that crop,
        // and filtering is enabled.
        return Bitmap.createBitmap(originalBitmap, offsetWidth, offsetHeight, side, side, transform, true);
    }

    public static Bitmap bitmapCropToAspectRatio(Bitmap source, int aspectWidth, int aspectHeight) {
        float desiredAspectRatio = (float) aspectWidth / (float) aspectHeight;
        float bitmapAspectRatio = (float) source.getWidth() / (float) source.getHeight();

        // Ratios within 0.01 count as already matching, and the same instance is returned without
        // copying.
        if (Math.abs(desiredAspectRatio - bitmapAspectRatio) < 0.01f) {
            // Bitmap already have the desired aspect ratio, no need to change.
            return source;
        }

        int resultWidth, resultHeight, resultOffsetX, resultOffsetY;
        if (bitmapAspectRatio > desiredAspectRatio) {
            // Wider than desired. Crop width down to desiredAspectRatio.
            resultWidth = Math.round(source.getHeight() * desiredAspectRatio);
            resultHeight = source.getHeight();

            resultOffsetX = Math.round((source.getWidth() - resultWidth) / 2f);
            resultOffsetY = 0;
        } else {
            // Taller than desired. Crop height down to desiredAspectRatio.
            resultWidth = source.getWidth();
            resultHeight = Math.round(resultWidth / desiredAspectRatio);

            resultOffsetX = 0;
            resultOffsetY = Math.round((source.getHeight() - resultHeight) / 2f);
        }

        // Crop bitmap
        Bitmap result = Bitmap.createBitmap(source, resultOffsetX, resultOffsetY, resultWidth, resultHeight);
        return result;
    }

    public static Bitmap flipHorizontally(Bitmap source) {
        if (source == null)
            return null;

        float px = source.getWidth() / 2.0f;
        float py = source.getHeight() / 2.0f;
        Matrix matrix = new Matrix();
        // Mirroring around the centre keeps the flipped pixels inside the original bounds, so the
        // output size equals the input size.
        matrix.postScale(-1, 1, px, py);
        Bitmap flippedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return flippedBitmap;
    }


}
