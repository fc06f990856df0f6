/*
 * Gives a preference activity an AppCompat action bar by routing content views, menu inflation,
 * title changes and lifecycle calls through one AppCompatDelegate created on first use. On create,
 * the delegate's view factory and onCreate run before the superclass. Post-create, post-resume,
 * start, stop, destroy and configuration changes reach the delegate after the superclass has
 * handled them.
 */
package com.pelvaro.browser.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity (with the wrapper's hooks) that has an AppCompat action bar, through an
 * AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends draleVel.android.preference.PreferenceActivity {

    private AppCompatDelegate mDelegate;

    @Override
    protected void ctx_onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before anything is inflated, which is why this
        // precedes super.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.ctx_onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The layout is set through the delegate so it is placed under the delegate's decor with
        // the action bar. Setting it on the activity directly would skip that.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the action bar's title in step with the activity's title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        getDelegate().onStart();
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        getDelegate().onStop();
    }

    @Override
    protected void ctx_onDestroy() {
        super.ctx_onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Goes to the delegate so the action bar's menu is rebuilt.
        getDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // Created lazily, so every caller, even one running before ctx_onCreate, gets the same
            // delegate.
            mDelegate = AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
