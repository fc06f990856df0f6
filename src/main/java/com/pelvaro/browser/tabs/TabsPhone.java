/*
 * Shows the cached tab WebViews in the cache's sorted order, each as a title, a URL and a close
 * button, and reports the user's choice as the activity result. The result starts as canceled, so
 * leaving by back or after closing tabs returns RESULT_CANCELED. Picking a tab or pressing new tab
 * replaces it with RESULT_OK just before finishing. Closing a tab removes it from the cache and
 * from this screen's own list, which is a copy, so both must be updated.
 */
package com.pelvaro.browser.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.Log;
import com.pelvaro.browser.BaseActivity;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone tab switcher over TabsCache. Picking a tab answers RESULT_OK with RestoreTab and its
 * TabIndex; the new-tab button answers RESULT_OK with NewTab and an empty URL. Closing tabs here
 * removes them from the cache, and then leaving answers RESULT_CANCELED, so the browser shows what
 * is left (or ends when no tab is left).
 */
public class TabsPhone extends BaseActivity {
    private static final String TAG = "TabsPhone";

    private final List<WebView> mTabs = new ArrayList<>();
    private TabsAdapter mAdapter;

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        setContentView(R.layout.tabs_phone);
        setTitle(R.string.tabs_title);
        // This is set first so every exit without a choice reports canceled.
        setResult(RESULT_CANCELED);

        mTabs.addAll(TabsCache.instance().getSortedCachedWebViews());
        mAdapter = new TabsAdapter();
        ListView list = (ListView) findViewById(R.id.tabs_list);
        list.setAdapter(mAdapter);
        // The WebView's view id serves as the tab index sent back to the browser.
        list.setOnItemClickListener((parent, view, position, id) -> restoreTab(mTabs.get(position).getId()));

        findViewById(R.id.tabs_new_tab).setOnClickListener(v -> newTab());
    }

    void restoreTab(int tabIndex) {
        Intent data = new Intent();
        data.putExtra(WebViewActivity.RESTORE_TAB, true);
        data.putExtra(WebViewActivity.TAB_INDEX, tabIndex);
        setResult(RESULT_OK, data);
        finish();
    }

    void newTab() {
        Intent data = new Intent();
        data.putExtra(WebViewActivity.NEW_TAB, true);
        data.putExtra(WebViewActivity.NEW_TAB_URL, "");
        setResult(RESULT_OK, data);
        finish();
    }

    void closeTab(WebView webView) {
        Log.d(TAG, "Closing tab " + webView.getId());
        // The cache returns how many tabs remain. At 0 the screen finishes itself with the
        // canceled result still in place.
        int left = TabsCache.instance().removeWebview(webView.getId());
        mTabs.remove(webView);
        mAdapter.notifyDataSetChanged();
        if (left == 0) {
            finish();
        }
    }

    private class TabsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public WebView getItem(int position) {
            return mTabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mTabs.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when offered, and the close listener is set again each time
            // so a reused row closes its new tab.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.tabs_phone_item, parent, false);
            final WebView webView = getItem(position);
            String title = webView.getTitle();
            String url = webView.getUrl();
            ((TextView) row.findViewById(R.id.tab_title)).setText(
                    !TextUtils.isEmpty(title) ? title : !TextUtils.isEmpty(url) ? url : getString(R.string.untitled_tab));
            ((TextView) row.findViewById(R.id.tab_url)).setText(url);
            row.findViewById(R.id.tab_close).setOnClickListener(v -> closeTab(webView));
            return row;
        }
    }
}
