/*
 * Hosts the offline pages screen: sets the action bar title and layout, adds an
 * ArchivesListFragment to the content container, and reports its start and stop to
 * ActivityStateManager. Back presses pop the fragment back stack and, when the stack count reads
 * zero, start WebViewActivity.
 */
package com.pelvaro.browser.archive;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import draleVel.androidx.appcompat.app.AppCompatActivity;

import citrix.android.app.Activity;

import com.pelvaro.browser.ActivityStateManager;
import com.pelvaro.browser.R;
import com.pelvaro.browser.WebViewActivity;
import com.pelvaro.browser.WebViewCommon;

public class WebArchivesActivity extends AppCompatActivity {

    final String TAG = WebArchivesActivity.class.getName();
    private ArchivesListFragment mListFragment;
    private FragmentManager mFragmentManager;
    String mCurFilter;

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        super.ctx_onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        WebViewCommon.drawActionBarTitle(this, R.string.strOfflinePages, false);
        setContentView(R.layout.archivefragment);
        // Check whether a fragment is already shown, add one if needed.
        mFragmentManager = getFragmentManager();
        Fragment fragment = mFragmentManager.findFragmentById(R.id.archive_fragment_content);

        // A fragment already in the container, as after the activity is recreated, is kept instead
        // of adding a second one; mListFragment is set only when a new one is added here.
        if (fragment == null) {
            // Add a ListFragment when the activity is created
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            // Create a new list instance and add to the fragment
            mListFragment = new ArchivesListFragment();
            ft.add(R.id.archive_fragment_content, mListFragment);
            ft.commit();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void ctx_onNewIntent(Intent intent) {
        super.ctx_onNewIntent(intent);
        setIntent(intent);
        // The loader is restarted only when a filter is held.
        if (mCurFilter != null) {
            mListFragment.restartLoader(mCurFilter);
        }
    }

    @Override
    public void ctx_onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // super is not called, so the default back handling does not run here.
        fm.popBackStack();
        if (fm.getBackStackEntryCount() == 0) {
            Intent intent = citrix.android.content.Intent.createObject(this, WebViewActivity.class);
            Activity.startActivity(this, intent);
        }
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        ActivityStateManager stateManager =ActivityStateManager.getInstance(this, 0);
        // Each stop undoes the increment made in ctx_onStart.
        stateManager.decrement();
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        ActivityStateManager stateManager =ActivityStateManager.getInstance(this, 0);
        stateManager.increment();
    }
}
