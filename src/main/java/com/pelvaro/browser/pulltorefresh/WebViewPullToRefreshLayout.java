package com.pelvaro.browser.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh around the page. A pull starts only after the page reported that it was
 * pulled down past its top during the current touch (the WebView does not tell its scroll
 * position in the way the layout asks for it).
 */
public class WebViewPullToRefreshLayout extends SwipeRefreshLayout implements WebViewOverScrollListener {
    private boolean mOverScrolledAtTop;

    public WebViewPullToRefreshLayout(Context context) {
        super(context);
    }

    public WebViewPullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onWebViewOverScroll() {
        mOverScrolledAtTop = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mOverScrolledAtTop = false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canChildScrollUp() {
        return !mOverScrolledAtTop || super.canChildScrollUp();
    }
}
