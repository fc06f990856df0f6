/*
 * Shows the saved favorites as either a grid or a list fragment, chosen by the show option held on
 * the application object. The title, page URL and favicon passed in the launching intent are
 * stored on creation and again on each new intent, and are exposed to the fragments through
 * getters. Start and stop raise and lower a shared ActivityStateManager counter. Back navigation
 * pops the fragment back stack and opens WebViewActivity once the stack reads empty, while favicon
 * size is computed once per process from screen density and cached statically.
 */
package com.pelvaro.browser.bookmark;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import draleVel.androidx.appcompat.app.AppCompatActivity;

import citrix.android.app.Activity;

import com.pelvaro.browser.ActivityStateManager;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.WebViewCommon;

public class Bookmark extends AppCompatActivity {
    
	final String TAG = Bookmark.class.getName();
	private String mTitle, mWebviewUrl;
	private byte[] mFavicon;
    private CustomListFragment mListFragment;	
    String mCurFilter;	
    private CustomGridFragment mGridFragment;
    private FragmentManager mFragmentManager;
    /**
     * Holds -1 until the first call to getFaviconSize, then the cached pixel size shared by every
     * instance.
     */
    private static int mFaviconSize = -1;
    private String showOption;
    
    Bookmark mCtx;
    
	@Override
	protected void ctx_onCreate(Bundle savedInstanceState) {
	    super.ctx_onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_ACTION_BAR);
	    WebViewCommon.drawActionBarTitle(this, R.string.strFavorites, false);
	    
	    mCtx = this;
        
        getIntentParameters(getIntent());
        setContentView(R.layout.bookmarkfragment);
        
        MobileBrowserApplication app = (MobileBrowserApplication)Activity.getApplicationContext(this);
        showOption = app.getShowOption();
      
        // To initialize FragmentManager
        mFragmentManager = getFragmentManager();
        
        // Check if FragmentList Already created or not, Create GridView/ListView
        if (mFragmentManager.findFragmentById(R.id.fragment_content) == null) {
        	// FragmentList Not created, new GridView/ListView creation
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if("thumbnail".equals(showOption)){
            	mGridFragment = new CustomGridFragment();
            	ft.add(R.id.fragment_content, mGridFragment);
                ft.commit();
            } else {
            	mListFragment = new CustomListFragment();
            	// The list starts at level 0, the top of the favorites tree.
            	mListFragment.setRootLevel(0);
            	ft.add(R.id.fragment_content, mListFragment);
                ft.commit();
            }
        } else if (mFragmentManager.findFragmentById(R.id.fragment_content) instanceof CustomGridFragment) {
            mGridFragment = (CustomGridFragment) mFragmentManager.findFragmentById(R.id.fragment_content);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Grid column count is recalculated on rotation or size change; the list view needs no
		// such update.
		if("thumbnail".equals(showOption)) {
            mGridFragment.updateGridViewColumn();
        }
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
        setIntent(intent);
        getIntentParameters(intent);
        if("thumbnail".equals(showOption)) {
            mGridFragment.updateGridViewColumn();
        }
        // The list is reloaded only when a filter string is present.
        if(mCurFilter != null){
            mListFragment.restartLoader(mCurFilter);
        }
    }
	
	@Override
    public void ctx_onBackPressed()
    {
    	// This replaces the default back handling, since the superclass handler is not called.
    	FragmentManager fm = getFragmentManager();
    	fm.popBackStack();
    	int idxfm = fm.getBackStackEntryCount();
    	// A count of zero is taken to mean no fragment level remains to go back to, so the browser
    	// view is opened instead.
    	if(idxfm == 0)
    	{
            Activity.startActivity(this, citrix.android.content.Intent.createObject(this,WebViewActivity.class));
    	}
    }
	
	@Override
	protected void ctx_onStop() {
		super.ctx_onStop();
		 MobileBrowserApplication app = 
				 (MobileBrowserApplication)Activity.getApplicationContext(this);
		// The current option is written back so the next favorites screen opens in the same view
		// mode.
		app.setShowOption(showOption);
		// Paired with the increment in ctx_onStart, so each visible period adds exactly one to the
		// shared count.
		ActivityStateManager.getInstance(this, 0).decrement();
	}

	@Override
	protected void ctx_onStart() {
		super.ctx_onStart();
		ActivityStateManager.getInstance(this, 0).increment();
	}
    /**
     * Extract the passed in parameters and store them in private variables.
     * @param intent  The intent containing various parameters
     */
	private void getIntentParameters(Intent intent) {
		mTitle = citrix.android.content.Intent.getStringExtra(intent, "title");
		mWebviewUrl = citrix.android.content.Intent.getStringExtra(intent, "webview_url");
		mFavicon = citrix.android.content.Intent.getByteArrayExtra(intent, "favicon");
	}
	
	public String getUrlTitle() {
		return mTitle;
	}
	
	public String getWebviewUrl() {
		return mWebviewUrl;
	}
	
	public byte[] getFavicon() {
		return mFavicon;
	}
	
	/** Return the size of favicons used in the ListView. This size depends on the screen density. */
	public static int getFaviconSize(android.app.Activity activity) {
	    // -1 marks "not yet computed"; the first caller's display metrics decide the size for all
	    // later calls.
	    if (mFaviconSize == -1) {
        	DisplayMetrics metrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            // For example, a medium-density screen yields 16 px and a high-density one 24 px; any
            // density not listed, including those above extra-high, falls back to 32 px.
            switch(metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            	mFaviconSize = 12;
            	break;
            case DisplayMetrics.DENSITY_MEDIUM:
            	mFaviconSize = 16;
            	break;
            case DisplayMetrics.DENSITY_HIGH:
            	mFaviconSize = 24;
            	break;
            case DisplayMetrics.DENSITY_XHIGH:
            	mFaviconSize = 32;
            	break;
            default:
            	mFaviconSize = 32;
            	break;
            }
	    }
	    return mFaviconSize;
	}
	

	
}
