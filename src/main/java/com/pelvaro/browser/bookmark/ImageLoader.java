/*
 * Decodes bookmark thumbnails on a dedicated background thread that runs its own Looper. run
 * prepares the looper and creates the handler, queueImageLoad posts one decode task per image to
 * that handler, and each finished bitmap goes to the grid fragment's handleImageLoaded, which
 * moves it to the main thread. stopThread posts a task that quits the looper. Thumbnails are
 * scaled to mImageWidth wide and three quarters of that high, so updateWidth must be called before
 * images are queued.
 */
package com.pelvaro.browser.bookmark;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pelvaro.Log;
import com.pelvaro.browser.R;

public class ImageLoader implements Runnable {
    private static final String TAG = "ImageLoader";
    /**
     * Created on the loader thread inside run, so it stays null until that thread has started;
     * queueImageLoad drops requests until then.
     */
    private Handler handler;
    Activity mActivity;
    
    public interface ImageLoadListener {
        void handleImageLoaded(final ImageView iv, final Bitmap bm, final long id);
    }
    private CustomGridFragment mCustomGridFragment;
    int mImageWidth;
    
    public ImageLoader(CustomGridFragment customGridFragment) {
        mCustomGridFragment = customGridFragment;
        // Taken from the fragment at construction, so the fragment must already be attached to its
        // activity.
        mActivity = mCustomGridFragment.getActivity();
    }

    /**
     * Stops this thread
     */
    public synchronized void stopThread() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Thread loop quitting by request");
                /* post a runnable to quit() so that this runnable is not the one that is running now.
                 * Quit may remove pending tasks like any image load tasks that are queued.
                 */
                Looper.myLooper().quit();
            }
        });
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            handler = new Handler();
            // Blocks here, running posted tasks, until the looper is quit.
            Looper.loop();
        } catch (Throwable t) {
            Log.e(TAG, "ImageLoader halted due to a error: ", t);
        }
    }

    public static Bitmap decodeSampledBitmap(byte[] b, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(b, 0, b.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(b, 0, b.length, options);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The ratio follows the shorter side: an 800 by 600 image requested at 200 by 150 gives
        // round(600 / 150) = 4, while an image no larger than the request on either side keeps 1.
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }
    
    /**
     * Sample options are worked out only for the first real image and for the first default image,
     * then reused for every later decode of the same kind.
     */
    boolean calImageOption = true;
    boolean calDefaultImageOption = true;
    BitmapFactory.Options mImageOptions;
    BitmapFactory.Options mDefaultOptions;
    public synchronized void queueImageLoad(final byte[] image, final long id,final ImageView imageView) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Locking the view serializes work that touches the same ImageView.
                        synchronized (imageView) {
                            Bitmap bm;
                            if (calImageOption && image != null) {
                                calImageOption = false;
                                mImageOptions = getOptions(image, mImageWidth,
                                        (int) (mImageWidth * 0.75));
                            }
                            if (calDefaultImageOption && image == null) {
                                calDefaultImageOption = false;
                                mDefaultOptions = getOptions(R.drawable.browser_thumbnail,
                                        mImageWidth, (int) (mImageWidth * 0.75), mActivity);
                            }
                            if(image != null){
                                bm = BitmapFactory.decodeByteArray(
                                    image, 0, image.length, mImageOptions);
                            } else {
                                bm = BitmapFactory.decodeResource(
                                        citrix.android.app.Activity.getResources(mActivity), R.drawable.browser_thumbnail, mDefaultOptions);
                                
                            }
                             
                            // Whatever the sampled size, the result is scaled to exactly
                            // mImageWidth by 0.75 of it, for example 200 by 150.
                            bm = Bitmap.createScaledBitmap(bm, mImageWidth, (int) (mImageWidth * 0.75), true);                 
                            signalUI(imageView, bm, id);
                        }
                    } catch (Exception e) {
                        // A failed decode is logged and that thumbnail is skipped; the thread
                        // keeps running.
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
        } else {
        	Log.d(TAG, "Shoudn't be here");
        }

    }
    public static BitmapFactory.Options getOptions(
            byte[] b, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(b, 0, b.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return options;
    }
    public static BitmapFactory.Options getOptions(
            int resourceDefaultImage, int reqWidth, int reqHeight,Activity activity) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(
                citrix.android.app.Activity.getResources(activity), resourceDefaultImage, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return options;
    }
    /**
     * Signal the UI that the image load is completed and provide the image view
     * that the Activity can display
     * 
     * @param imageView
     * @param bm
     * @param id
     */
    void signalUI(ImageView imageView, Bitmap bm, long id) {
        // Does nothing if there is no fragment to receive the bitmap.
        if (mCustomGridFragment != null) {
            mCustomGridFragment.handleImageLoaded(imageView, bm, id);
        }
    }
    
    public void updateWidth(int width){
        mImageWidth = width;
    }
}
