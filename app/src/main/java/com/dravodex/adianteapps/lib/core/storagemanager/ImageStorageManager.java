package com.dravodex.adianteapps.lib.core.storagemanager;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;
import com.dravodex.adianteapps.lib.core.helper.MD5Helper;
import com.dravodex.adianteapps.lib.core.network.proxy.WebClient;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Download, cache, decode, resize, etc images
 */
public class ImageStorageManager {

    /**
     * Enum to define the priority of an image when downloading images.
     */
    public enum ImageStorageManagerPriority {
        DontDareRemoveMe, RemoveOthersIfPossible, RemoveMeWhenRequired
    }

    public interface GetBitmapListener {
        public ImageView onOk(int token, String url);

        public void onError(int token, String url);
    }

    // *********************************************************************************************
    // Implementation
    // *********************************************************************************************

    /**
     * Use 1/8th of available memory for this memory cache.
     */
    private static BitmapCache bitmapCache = new BitmapCache((int)Runtime.getRuntime().maxMemory() / 8);

    /**
     * List of images being downloaded and a list of logic caller interested in that image.
     * 
     * NOTE: to ensure the order of the things, always synchronize on the same object when using the list (currently this list is used to
     * decide if a task should be executed or not)
     */
    private static HashMap<ImageDefinition, List<GetBitmapSubscriber>> currentDownloads = new HashMap<ImageStorageManager.ImageDefinition, List<GetBitmapSubscriber>>();

    /**
     * Syncronous getBitmap. This one is expensive and should only be used in background threads.
     */
    public static Bitmap syncGetBitmap(String imageUrl) {
        return syncGetBitmap(imageUrl, 1);
    }

    /**
     * Syncronous getBitmap. This one is expensive and should only be used in background threads.
     */
    public static Bitmap syncGetBitmap(String imageUrl, int requestedDownSample) {
        ImageDefinition imageDefinition;
        Bitmap result;
        FileInputStream fileInputStream = null;

        try {
            // Define image being downloaded
            imageDefinition = new ImageDefinition();
            imageDefinition.url = imageUrl;
            imageDefinition.requestedDownSample = requestedDownSample;

            // First try memory cache. If we found the bitmap, return it. Each downsample factor
            // has its own entry.
            synchronized (bitmapCache) {
                result = bitmapCache.get(imageDefinition.getFileName() + "_" + requestedDownSample);
            }
            if (result != null) {
                return result;
            }

            fileInputStream = FileStorage.get(imageDefinition.getFileName());
            if (fileInputStream == null) {
                // A URL that has not been downloaded yet gives null. This method never downloads.
                return null;
            }

            // Decode the result
            result = decodeFileInputStream(imageDefinition, fileInputStream);

            // Add the item to the memory cache if we have one and exit
            if (result != null) {
                synchronized (bitmapCache) {
                    bitmapCache.put(imageDefinition.getFileName() + "_" + requestedDownSample, result);
                }
            }

            return result;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable e) {
                    // Ignore exception closing a stream
                }
            }
        }
    }

    /**
     * Async getBitmap. Delivers a limited size copy of the image
     * 
     * @param imageUrl URL of the image
     * @param priority Priority of the image
     * @param listener Caller listener
     * @return Token passed back to the caller when either onError or onOk are called
     */
    public static int asyncGetBitmap(String imageUrl, ImageStorageManagerPriority priority, GetBitmapListener listener) {
        return asyncGetBitmap(imageUrl, priority, 1, listener);
    }

    /**
     * Async getBitmap. Delivers a limited size copy of the image
     * 
     * @param imageUrl URL of the image
     * @param priority Priority of the image
     * @param requestedDownSample Size factor, in integer value. The original size of the image divided by this value will be the size of the returned image
     * @param listener Caller listener
     *            
     * @return Token passed back to the caller when either onError or onOk are called
     */
    public static int asyncGetBitmap(String imageUrl, ImageStorageManagerPriority priority, int requestedDownSample, GetBitmapListener listener) {
        // The listener is required because every result is delivered only through it.
        if (listener == null) {
            throw new RuntimeException("getBitmapListener cannot be null");
        }

        // Define image being downloaded
        ImageDefinition imageDefinition = new ImageDefinition();
        imageDefinition.url = imageUrl;
        imageDefinition.requestedDownSample = requestedDownSample;

        return asyncGetBitmapSubscribe(imageDefinition, listener);
    }

    /**
     * Release resources used by this imageView
     */
    public static void recycleImageView(ImageView imageView) {
        BitmapDrawable bitmapDrawable;
        Bitmap bitmap;

        // This assumes the view holds a BitmapDrawable; any other drawable fails the cast. The
        // view is cleared before recycling so it never draws a recycled bitmap.
        bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
        if (bitmapDrawable != null) {
            bitmap = bitmapDrawable.getBitmap();
        } else {
            bitmap = null;
        }
        imageView.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    // *********************************************************************************************
    // Private Implementation
    // *********************************************************************************************

    private static int asyncGetBitmapSubscribe(ImageDefinition imageDefinition, GetBitmapListener getBitmapListener) {
        List<GetBitmapSubscriber> subscribers;
        GetBitmapIn getBitmapIn;
        boolean scheduleDownload;
        GetBitmapSubscriber subscriber;

        // Create object to be added to a subscriber list
        subscriber = new GetBitmapSubscriber();
        // Tokens are random and are not checked for uniqueness, so two pending requests can get
        // the same token.
        subscriber.externalToken = new Random().nextInt();
        subscriber.getBitmapListener = getBitmapListener;

        scheduleDownload = false;

        // Subscribe this caller to the list of people interested in this image
        synchronized (currentDownloads) {
            // A missing list means no task is loading this image, so this caller schedules one. A
            // non-null list means a task is running and will deliver to every subscriber added
            // here before it removes the list.
            subscribers = currentDownloads.get(imageDefinition);
            if (subscribers == null) {
                subscribers = new ArrayList<ImageStorageManager.GetBitmapSubscriber>();
                scheduleDownload = true;
            }
            subscribers.add(subscriber);
            currentDownloads.put(imageDefinition, subscribers);
        }

        // If the list was just created in the previous step (no task is loading the image yet), schedule the task
        if (scheduleDownload) {
            getBitmapIn = new GetBitmapIn();
            getBitmapIn.imageDefinition = imageDefinition;

            new GetBitmapTask().executeAsync(getBitmapIn);
        }

        return subscriber.externalToken;
    }

    // ---------------------------------------------------------------------------------------------

    private static Bitmap decodeFileInputStream(ImageDefinition imageDefinition, FileInputStream fileInputStream) {
        BitmapFactory.Options options;
        Bitmap result;
        int downSample;
        int maxSampleSize;

        result = null;

        // Try the requested downsample first and up to 3 larger ones
        downSample = imageDefinition.requestedDownSample;
        // Up to four attempts are made, each with a larger inSampleSize. For a requested factor of
        // 2, decoding tries 2, 3, 4 and 5 before giving up and returning null.
        maxSampleSize = imageDefinition.requestedDownSample + 3;

        for (int sampleSize = downSample; sampleSize <= maxSampleSize; sampleSize++) {
            try {
                // Log an user friendly error
                if (sampleSize > imageDefinition.requestedDownSample) {
                    Log.e("DemoLib", String.format("ImageStorageManager: Retrying image load with downSample=%d, (%s)", sampleSize, imageDefinition.url));
                }

                // Try to decode the stream as a bitmap
                if (sampleSize == 1) {
                    result = BitmapFactory.decodeStream(fileInputStream);
                } else {
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    result = BitmapFactory.decodeStream(fileInputStream, null, options);
                }
            } catch (OutOfMemoryError e) {

                // Reopen Stream and retry
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable t) {
                        // Ignore this exceptio
                    }
                }
                fileInputStream = FileStorage.get(imageDefinition.getFileName());

                // Ajustar status
                result = null;

                // Disparar estado y salir
                if (fileInputStream == null) {
                    throw e;
                }
            }

            // Verificar resultado
            if (result != null) {
                break;
            }
        }

        // The stream is closed here, with or without a bitmap, even when the caller passed it in,
        // including a stream that replaced the caller's one after a retry. Callers that also close
        // their own reference only close an already closed stream.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (Throwable t) {
                // Ignore this exceptio
            }
        }

        if (result == null) {
            return null;
        }

        // Ensure the resulting bitmap is the same size as the one specified
        // in incoming parameters
        result.setDensity(Configuration.getScreenDpi());

        return result;
    }

    // *********************************************************************************************
    // Support Classes AsyncTask
    // *********************************************************************************************

    /*
     * Identifies a requested image; used as key of the current downloads
     */
    private static class ImageDefinition {

        /** URL of the image */
        String url;

        /** Final image dimensions */
        int width;
        int height;

        /** Requested downsample factor */
        int requestedDownSample;

        public ImageDefinition() {
            url = null;
            width = 0;
            height = 0;
            requestedDownSample = 1;
        }

        @Override
        public boolean equals(Object otherObject) {
            ImageDefinition other;

            if (otherObject == null) {
                return false;
            }

            if (!otherObject.getClass().equals(getClass())) {
                return false;
            }

            other = (ImageDefinition) otherObject;

            if (url == null) {
                if (other.url != null) {
                    return false;
                }
            } else {
                if (!url.equals(other.url)) {
                    return false;
                }
            }

            if (width != other.width) {
                return false;
            }

            if (height != other.height) {
                return false;
            }

            if (requestedDownSample != other.requestedDownSample) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // The hash joins the fields into one string, so it only has to agree with equals:
            // equal definitions always give the same string. Different definitions can collide,
            // for example url "a1" with width 2 and url "a" with width 12, which equals then tells
            // apart.
            return (url + width + height + requestedDownSample).hashCode();
        }

        public String getFileName() {
            // The file name ignores requestedDownSample: all downsample factors for one URL
            // share the same stored file.
            return MD5Helper.md5(url) + "_" + width + "_" + height;
        }

    }

    // *********************************************************************************************
    // Loads or downloads an image and delivers it to its subscribers
    // *********************************************************************************************
    private static class GetBitmapTask extends CustomAsyncTask<GetBitmapIn, GetBitmapOut> {
        /**
         * The list of finished subscribers is needed to allow the error method to report the error using the finishedSubscribers list
         */
        private List<GetBitmapSubscriber> finishedSubscribers = null;

        @Override
        protected GetBitmapOut executeInBackground(GetBitmapIn getBitmapIn) throws Throwable {
            FileInputStream fileInputStream;

            // First try, see if we can open the stream
            fileInputStream = FileStorage.get(getBitmapIn.imageDefinition.getFileName());
            if (fileInputStream != null) {
                return generateGetBitmapOut(getBitmapIn, fileInputStream);
            }

            // Wasnt able to open the file
            downloadImage(getBitmapIn.imageDefinition);

            fileInputStream = FileStorage.get(getBitmapIn.imageDefinition.getFileName());
            if (fileInputStream == null) {
                throw new RuntimeException("ImageStorageManager: Image file SHOULD be stored, but it is NOT: " + getBitmapIn.imageDefinition.url);
            }

            return generateGetBitmapOut(getBitmapIn, fileInputStream);
        }

        @Override
        protected void onError(int id, GetBitmapIn getBitmapIn, Throwable throwable) {
            List<GetBitmapSubscriber> currentSubscribers;

            // If the failure happened before generateGetBitmapOut removed the entry, the
            // subscribers are still in currentDownloads and are removed here, so later requests
            // for this image start a fresh task instead of waiting on a dead one.
            if (finishedSubscribers == null) {
                synchronized (currentDownloads) {
                    currentSubscribers = currentDownloads.remove(getBitmapIn.imageDefinition);
                }
            } else {
                currentSubscribers = finishedSubscribers;
            }

            if (currentSubscribers == null || currentSubscribers.size() == 0) {
                Log.e("DemoLib", "ImageStorageManager: no subscribers to report ERROR");
                return;
            }

            Log.e("DemoLib", "ImageStorageManager: could NOT retrieve image " + getBitmapIn.imageDefinition.url);

            for (GetBitmapSubscriber subscriber : currentSubscribers) {
                subscriber.getBitmapListener.onError(subscriber.externalToken, getBitmapIn.imageDefinition.url);
            }
        }

        @Override
        protected void onOk(int id, GetBitmapIn getBitmapIn, GetBitmapOut getBitmapOut) {
            if (finishedSubscribers == null || finishedSubscribers.size() == 0) {
                Log.e("DemoLib", "ImageStorageManager: no subscribers to deliver image");
                return;
            }

            // For each one of the callers, ask its listener for the target imageView and deliver the bitmap
            for (GetBitmapSubscriber subscriber : finishedSubscribers) {
                ImageView imageView;
                imageView = subscriber.getBitmapListener.onOk(subscriber.externalToken, getBitmapIn.imageDefinition.url);

                // In this mode each subscriber got its own decoded copy in the background. A
                // subscriber that no longer wants the image has its copy recycled right away so
                // the memory is not held.
                if (getBitmapIn.generateCopiesForAllSubscribers) {

                    if (imageView == null) {
                        // The caller is not interested in this image anymore
                        // remove bitmap from subscriber and prevent memory leak
                        if (subscriber.bitmap != null) {
                            subscriber.bitmap.recycle();
                            subscriber.bitmap = null;
                        }
                    } else {
                        // Decoding process in background failed
                        if (subscriber.bitmap == null) {                            
                            Log.e("DemoLib", "ImageStorageManager: exception decoding bitmap for image " + getBitmapIn.imageDefinition.url);
                            subscriber.getBitmapListener.onError(subscriber.externalToken, getBitmapIn.imageDefinition.url); 
                        } else {
                            // Assign this subscriber's copy of the bitmap
                            deliverBitmapToImageView(imageView, subscriber.bitmap);
                        }
                    }
                } else {
                    if (imageView == null) {
                        continue;
                    }
                    
                    // The background bitmap goes to the first subscriber that returns a view. It
                    // is then cleared so it is never shared or recycled while shown. Later
                    // subscribers decode their own copy here, on the thread that runs onOk.
                    if (getBitmapOut.bitmap != null) {
                        // Push original image into imageView
                        deliverBitmapToImageView(imageView, getBitmapOut.bitmap);
                        getBitmapOut.bitmap = null;
                    } else {
                        try {
                            // Decode a new copy for this subscriber
                            Bitmap bitmap = decodeFileInputStream(getBitmapIn.imageDefinition, FileStorage.get(getBitmapIn.imageDefinition.getFileName()));
                            if (bitmap == null) {
                                throw new RuntimeException("ImageStorageManager: no bitmap decoded");
                            }
                            deliverBitmapToImageView(imageView, bitmap);
                        } catch (Throwable e) {
                            Log.e("DemoLib", "ImageStorageManager: exception decoding copy for image " + getBitmapIn.imageDefinition.url);
                            subscriber.getBitmapListener.onError(subscriber.externalToken, getBitmapIn.imageDefinition.url);
                        }
                    }
                }

            }

            // Recycle bitmap if we have one
            if (getBitmapOut.bitmap != null) {
                getBitmapOut.bitmap.recycle();
                getBitmapOut.bitmap = null;
            }
        }

        // *****************************************************************************************
        // *****************************************************************************************

        /**
         * Download image into private storage
         */
        private void downloadImage(ImageDefinition imageDefinition) throws Throwable {
            WebClient webClient;
            InputStream inputStream;

            try {
                // Download and store in the local file storage
                webClient = WebClient.getInstance();
                inputStream = webClient.get(imageDefinition.url, null);
                FileStorage.put(imageDefinition.getFileName(), inputStream);
            } catch (WebClient.WebClientException e) {
                Log.e("DemoLib", "ImageStorageManager: Error downloading image: " + imageDefinition.url, e);
                throw e;
            } catch (FileStorage.FileStorageException e) {
                Log.e("DemoLib", "ImageStorageManager: Error storing image: " + imageDefinition.url, e);
                throw e;
            }
        }

        /**
         * Generate the resulting GetBitmapOut object from this params
         * 
         * @param getBitmapIn
         *            Parameters of the image
         * @param fileInputStream
         *            Stream of the stored image, always closed here
         * @return Result with the decoded bitmap
         */
        private GetBitmapOut generateGetBitmapOut(GetBitmapIn getBitmapIn, FileInputStream fileInputStream) {
            GetBitmapOut result;
            boolean firstCall;

            // Always close the stream
            try {

                // Remove this list from our hashmap
                synchronized (currentDownloads) {
                    // Taking the subscriber list out under the lock ends the in-flight entry: a
                    // request for the same image arriving after this point gets a new list and
                    // schedules its own task instead of joining this one. The list is kept in a
                    // field so onError can still reach these callers if decoding throws later.
                    this.finishedSubscribers = currentDownloads.remove(getBitmapIn.imageDefinition);
                }

                // An empty or missing list here means another task already claimed these
                // subscribers. Throwing sends the task to onError, which finds finishedSubscribers
                // empty and only logs.
                if (finishedSubscribers == null || finishedSubscribers.size() == 0) {
                    throw new RuntimeException("ImageStorageManager: imageDefinition has NO subscribers");
                }

                result = new GetBitmapOut();

                // Create a copy for each subscriber?
                if (getBitmapIn.generateCopiesForAllSubscribers) {
                    firstCall = true;
                    // Only the first copy can use the stream that is already open. Each later copy
                    // reopens the file because the previous decode consumed and closed its stream.
                    for (GetBitmapSubscriber subscriber : finishedSubscribers) {
                        if (firstCall) {
                            firstCall = false;
                            subscriber.bitmap = decodeFileInputStream(getBitmapIn.imageDefinition, fileInputStream);
                        } else {
                            subscriber.bitmap = decodeFileInputStream(getBitmapIn.imageDefinition, FileStorage.get(getBitmapIn.imageDefinition.getFileName()));
                        }
                    }
                } else { // or only one bitmap
                    result.bitmap = decodeFileInputStream(getBitmapIn.imageDefinition, fileInputStream);
                }

            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Throwable e) {
                        // Ignore this exception
                    }
                }
            }

            return result;
        }

        /**
         * Assign bitmap to destination imageView and play a fade in animation if it is not visible yet
         * 
         * @param imageView
         *            ImageView where the bitmap will be displayed
         * @param bitmap
         *            Bitmap to show
         */
        private void deliverBitmapToImageView(final ImageView imageView, Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);

            // Only a hidden view fades in, and it is made visible when the animation starts. A
            // view that is already visible is updated without animation, so repeated loads do not
            // flicker.
            if (imageView.getVisibility() != View.VISIBLE) {
                Animation fadeIn;

                fadeIn = AnimationUtils.loadAnimation(imageView.getContext(), android.R.anim.fade_in);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Mark as visible for future requests
                        imageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(fadeIn);
            }
        }
    }

    private static class BitmapCache extends LruCache<String, Bitmap> {

        public BitmapCache(int maxSize) {
            super(maxSize);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in bytes rather than number of items.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return value.getByteCount();
            }

            return value.getRowBytes() * value.getHeight();
        }

    }

    private static class GetBitmapIn {
        /** Parameters of the images to download */
        ImageDefinition imageDefinition;
        /**
         * Nothing in this class sets this to true, so tasks use the single-bitmap path unless the
         * flag is changed.
         */
        boolean generateCopiesForAllSubscribers = false;
    }

    private static class GetBitmapOut {
        /** Decoded image, delivered to the first interested subscriber */
        Bitmap bitmap = null;
    }

    private static class GetBitmapSubscriber {
        /** id that will be used when making calls to listener */
        int externalToken;

        GetBitmapListener getBitmapListener;

        /** Decoded copy of the image for this subscriber */
        Bitmap bitmap = null;
    }

}
