/*
 * Keeps a static registry from tab id to the title view and close button of each tablet tab bar,
 * so tab code can reach a tab's views by id through static methods. A bar joins with addTabBar,
 * which also stamps the id onto both views, and leaves with removeTabBar or removeAll.
 * updateTabIndexes renumbers the registry to 0..n-1 in ascending key order. TabsCache calls it
 * when it compacts its WebView indexes, which keeps both numberings aligned. The other methods
 * find a bar by id, or by TabsCache's last index, and change its text, icon, colors, visibility or
 * accessibility description; they ignore an unknown id, except getParent.
 */
package com.pelvaro.browser.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import citrix.android.app.Application;

import com.pelvaro.Log;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.common.util.RtlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class TabBarTablet {

    /**
     * Keys are tab ids, equal to the ids set on that bar's mTitle and mCloseTab.
     */
    private static ConcurrentHashMap<Integer, TabBarTablet> sTabBarsCache =
            new ConcurrentHashMap<Integer, TabBarTablet>();
    private TextView mTitle;
    private ImageButton mCloseTab;

    public TabBarTablet(TextView title, ImageButton closeTab) {
        mTitle = title;
        mCloseTab = closeTab;
    }

    public void addTabBar(int id) {
        sTabBarsCache.put(id, this);
        mTitle.setId(id);
        mCloseTab.setId(id);
    }

    public static void removeTabBar(int id) {
        sTabBarsCache.remove(id);
    }

    /**
     * Expects a registered id: for an unknown id get returns null and this call throws
     * NullPointerException.
     */
    public static ViewParent getParent(int id) {
        return sTabBarsCache.get(id).mCloseTab.getParent();
    }

    public static void updateTabIndexes() {
        // Sorting keeps the tab order while renumbering; for example, keys {2, 5, 9} become 0, 1
        // and 2.
        ArrayList<Integer> keyList = new ArrayList<Integer>(sTabBarsCache.keySet());
        Collections.sort(keyList);
        ConcurrentHashMap<Integer, TabBarTablet> tabBarsToCache = new ConcurrentHashMap<Integer, TabBarTablet>();
        int i=0;
        for(int key : keyList){
            TabBarTablet tabBar = sTabBarsCache.get(key);
            // i advances even when a key vanished between keySet and get, so that slot's new
            // number is left unused.
            if(tabBar != null){
                tabBar.mTitle.setId(i);
                tabBar.mCloseTab.setId(i);
                tabBarsToCache.put(i, tabBar);
            }
            i++;
        }
        sTabBarsCache = tabBarsToCache;
    }

    public static void updateFavicon(Drawable drawable, int index) {
        TabBarTablet tabBartablet = sTabBarsCache.get(index);
        if(tabBartablet != null){

            // In right-to-left layouts the icon goes to the right of the title, otherwise to the
            // left, so it sits at the start of the text; 10 pixels of padding separate icon and
            // text.
            if(RtlUtil.isRTL()) {
                tabBartablet.mTitle
                        .setCompoundDrawablesWithIntrinsicBounds(null, null,
                                drawable, null);
            } else {
                tabBartablet.mTitle
                        .setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                                null, null);
            }
            tabBartablet.mTitle.setCompoundDrawablePadding(
                    10);
        }
    }

    public static void updateTitle(int id, String title, boolean isHighlight) {

        TabBarTablet tabBar = sTabBarsCache.get(id);
        if (tabBar != null) {

            tabBar.mTitle.setText(title);
            String contentDescriptionString = "";
            // The selected and unselected strings are format strings that take the title and
            // become the accessibility description.
            if (isHighlight) {
                contentDescriptionString = String.format(
                        Application.getString(WebViewActivity.getBrowserApplication(),
                                R.string.str_tab_selected), title);
            } else {
                contentDescriptionString = String.format(
                        Application.getString(WebViewActivity.getBrowserApplication(),
                                R.string.str_tab_unselected), title);
            }

            tabBar.mTitle.setContentDescription(contentDescriptionString);
        }
    }

    public static void removeAll() {
        sTabBarsCache.clear();
    }

    public static void hideClose() {
        // Acts only on the bar for TabsCache's last index; if no bar is registered under that
        // index, nothing changes.
        TabBarTablet tabBartablet = sTabBarsCache.get(TabsCache.instance().getLastIndex());
        if (tabBartablet != null) {
            tabBartablet.mCloseTab.setVisibility(View.INVISIBLE);
        }
    }

    public static void showClose() {
        TabBarTablet tabBartablet = sTabBarsCache.get(TabsCache.instance().getLastIndex());
        if (tabBartablet != null) {
            tabBartablet.mCloseTab.setVisibility(View.VISIBLE);
        }
    }

    public static void updateTabBackground(Context context, int tabIndex, boolean isHighlight) {
        TabBarTablet tabBartablet = sTabBarsCache.get(tabIndex);
        if (tabBartablet != null) {

            tabBartablet.mCloseTab.setImageResource(R.drawable.ic_close_black_svg);
            tabBartablet.mCloseTab.setBackgroundResource(isHighlight ?
                    R.color.solid_background : R.color.tab_bar_background);
            ((LinearLayout) tabBartablet.mCloseTab.getParent()).setBackgroundResource(
                    isHighlight ? R.color.solid_background : R.color.tab_bar_background);

            int textColor = citrix.android.content.Context.getResources(context).getColor(
                        isHighlight ? R.color.tab_title_selected : R.color.tab_title);
            int stringResId = isHighlight ? R.string.str_tab_selected : R.string.str_tab_unselected;

            tabBartablet.mTitle.setTextColor(textColor);

            String outputString = citrix.android.content.Context.getString(context, stringResId);

            Log.d("Description String", outputString);
            Log.d("Highlight = ", "" + isHighlight);

            // Formats with the title text already on the view, so the description is current only
            // if updateTitle has set the text first.
            tabBartablet.mTitle.setContentDescription(String.format(
                    outputString, tabBartablet.mTitle.getText()));
        }
    }

}
