package com.pelvaro.browser.bookmark;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelvaro.browser.R;
import com.pelvaro.util.Util;

/**
 * Bookmark thumbnail grid. Images are decoded on ImageLoader's own thread and applied to their
 * views on the main thread.
 */
public class CustomGridFragment extends Fragment implements 
	ImageLoader.ImageLoadListener{

	private GridView mGridView;
	private ImageLoader mImageLoader;
    private Handler mHandler;
    public static final int ImageWidth = 200;
    public static final int ImageHeight = 150;
    
    ThumbnailAdapter mAdapter;
    private Bookmark mActivity;
    private int mCurrentImageWidth;
    private static final float leftPadding = 15;
	private static float middlePadding = leftPadding;
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mGridView is assigned in onCreateView, which runs before this callback.
        registerForContextMenu(mGridView);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {        
    	
    	// Retain this fragment across configuration changes
        setRetainInstance(true);

	    View v = inflater.inflate(R.layout.gridview, container, false);
	    mGridView = (GridView) citrix.android.view.View.findViewById(v,R.id.gridView1);
        // Must run before the adapter and the loader are given mCurrentImageWidth.
        updateGridViewColumn();
        String[] from = new String[] {"label"};
	    int[] to = new int[] {R.id.label};
	    mAdapter = new ThumbnailAdapter(this,
	            R.layout.thumbnailview, null, from,  to,mCurrentImageWidth);
	    mImageLoader.updateWidth(mCurrentImageWidth);
	    mGridView.setAdapter(mAdapter);    
    	
	    return v;
    }
    
    /**
     * Create a bookmarks fragment
     * @param bs The state
     */
    @Override
    public void onCreate(Bundle bs) {
        super.onCreate(bs);
        mHandler = new Handler();
        mActivity = (Bookmark) getActivity();
        mImageLoader = new ImageLoader(this);
        // The loader's handler only exists once this thread has started looping; earlier
        // queueImageLoad calls are dropped.
        new Thread(mImageLoader).start();
    }
    
    /**
     * Example: a 1080 px screen with 315 px thumbnails and a padding of 15. widthDisplay = 1050
     * and columns = 1065/330 = 3.2, so 3 columns. Width becomes (1050 - 30)/3 = 340, and the
     * padding becomes (1080 - 1020)/4 = 15. When the quotient is whole, the previous image width
     * is kept.
     */
    public void updateGridViewColumn() {    	
    	int displayWidth = Util.getScreenWidth(mActivity); 
    	float widthDisplay = displayWidth - 2 * leftPadding;
    	Float gridColumn = (middlePadding + widthDisplay) / 
    			(middlePadding + 
    			getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
    	
    	int intColumn = gridColumn.intValue();
    	if(((float)intColumn - gridColumn) != 0){
    		widthDisplay =  widthDisplay - middlePadding * (intColumn - 1);
    		// CalCulating the Image Width
        	mCurrentImageWidth = (int) (widthDisplay / intColumn);
    	}
    	// Spread the remaining width evenly around the columns
    	int remainingWidth = displayWidth - intColumn * mCurrentImageWidth;
    	// Integer division. middlePadding is static, so the result feeds the column count of the
    	// next call, including calls from other instances.
    	middlePadding = remainingWidth / (intColumn + 1);
    	mGridView.setPadding((int)middlePadding, 0, (int)middlePadding, 0);
    	mGridView.setColumnWidth(mCurrentImageWidth);
    	
    }

    public ThumbnailAdapter getAdapter() {
        return mAdapter;
    }
    
    @Override
    public void onDestroyView() {
        // Ends the loader thread's looper together with the views it draws into.
        mImageLoader.stopThread();
        super.onDestroyView();
    }
	
    /**
     * Handle the loading of an image by updating the image view on the main thread.
     *
     * @param iv the ImageView to be updated with the bitmap
     * @param bm the loaded bitmap
     * @param id the id of the bookmark
     */
	@Override
	public void handleImageLoaded(final ImageView iv, final Bitmap bm, final long id) {
	    // Called on the loader thread. Views may only be touched on the main thread, through the
	    // handler created in onCreate.
	    mHandler.post(new Runnable() {
            @Override
            public void run() {
                iv.setImageBitmap(bm);
                iv.setBackgroundResource(R.drawable.border_thumb_bookmarks_widget_holo);
                // lets adjust the bounds of the image view  based on the image
                iv.setAdjustViewBounds(true);
                iv.setOnClickListener(mAdapter);
                iv.setOnLongClickListener(mAdapter);
                // Associate the iv with the bookmark id
                iv.setId((int)id);
            }
        });
	}
	
	public ImageLoader getImageLoader() {
	    return mImageLoader;
	}
}
