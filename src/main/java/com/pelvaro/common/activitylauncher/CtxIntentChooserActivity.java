/*
 * Base activity that overrides the start-activity methods and routes each one through
 * CtxIntentChooserActivityLauncher. The launcher either starts the intent at once through the
 * superclass or shows a picker that does so later through a callback. The activity also reads the
 * attachment-option extras of its intent to build the options menu, and keeps a static callback
 * that openWithOtherApps uses to hand the current file elsewhere. It switches to the attachment
 * theme when that callback exists, and counts started and stopped activities in a shared media
 * state manager.
 */
package com.pelvaro.common.activitylauncher;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.pelvaro.common.migration.CtxActivityStateMediaManager;
import com.pelvaro.media.AttachmentOption;
import com.pelvaro.media.R;
import com.pelvaro.media.server.WorxView;
import com.microsoft.intune.mam.client.support.v7.app.MAMAppCompatActivity;

import java.util.ArrayList;

public class CtxIntentChooserActivity extends MAMAppCompatActivity {
    
    /**
     * Read from EXTRA_TEST_MODE; when it is true, openWithOtherApps never hands the file off.
     */
    protected Boolean isTestMode = false;
    
    protected Intent mIntent;
    protected Uri mUri;
    /**
     * Stays null until an intent carries the attachment-options extra.
     */
    private ArrayList<AttachmentOption> mOptions;
    
    /**
     * Static, so all instances share it, and each call to initAttachmentOptionsCallback resets it
     * to null before possibly setting it again.
     */
    public static WorxView.AttachmentOptionsCallback mAttachmentOptionsCallback;
    
    public static final String EXTRA_ATTACHMENT_ID = "com.pelvaro.common.intent.extra.ATTACHMENT_ID";
    public static final String EXTRA_TEST_MODE = "com.pelvaro.common.intent.extra.TEST_MODE";

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        // Runs before super.onMAMCreate, so the theme chosen there is in place before the
        // superclass's creation step runs.
        initAttachmentOptionsCallback();
        super.onMAMCreate(savedInstanceState);
    }

    @Override
    public void onMAMNewIntent(Intent intent) {
        super.onMAMNewIntent(intent);
        // setIntent makes getIntent return the new intent, which initAttachmentOptionsCallback
        // then reads. Invalidating the menu makes onMAMPrepareOptionsMenu rebuild it from the new
        // options.
        setIntent(intent);
        initAttachmentOptionsCallback();
        supportInvalidateOptionsMenu();
    }

    @Override
    public void startActivity(final Intent intent) {
        // The callback runs either at once, when the launcher lets the intent pass, or later, when
        // the picker reports a choice. It calls super so the start does not come back into this
        // override and loop.
        CtxIntentChooserActivityLauncher.startActivity(this, intent, new ResolverFragment.Callback() {
            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivity(intent);
            }
        });
    }

    @Override
    public void startActivity(final Intent intent, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivity(this, intent, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                // options is captured from the outer call, so it reaches the final start even
                // though the callback receives only the intent.
                CtxIntentChooserActivity.super.startActivity(intent, options);

            }
        }, options);
    }

    @Override
    public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode) {
        CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                // child and requestCode are captured the same way, so a picker choice still starts
                // the activity with them.
                CtxIntentChooserActivity.super.startActivityFromChild(child, intent, requestCode);
            }
        });
    }

    @Override
    public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivityFromChild(this, child, intent, requestCode, options, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityFromChild(child, intent, requestCode, options);
            }
        });
    }

    @Override
    public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode) {
        CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityFromFragment(fragment, intent, requestCode);
            }
        });
    }

    @Override
    public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode, final Bundle options) {
        CtxIntentChooserActivityLauncher.startActivityFromFragment(this, fragment, intent, requestCode, options, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityFromFragment(fragment, intent, requestCode, options);
            }
        });
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // requestCode is captured, so after a picker choice the result still comes back to this
        // activity.
        CtxIntentChooserActivityLauncher.startActivityForResult(this, intent, requestCode, new ResolverFragment.Callback() {

            @Override
            public void setIntent(Intent intent) {
                CtxIntentChooserActivity.super.startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    protected void ctx_onStart() {
        super.ctx_onStart();
        // Each start adds one and each stop subtracts one, so the shared counter stays balanced
        // only while these pairs stay matched.
        CtxActivityStateMediaManager.getInstance().increment();
    }

    @Override
    protected void ctx_onStop() {
        super.ctx_onStop();
        CtxActivityStateMediaManager.getInstance().decrement();
    }

    protected void initAttachmentOptionsCallback() {
        mIntent = getIntent();
        mAttachmentOptionsCallback = null;
        isTestMode = citrix.android.content.Intent.getBooleanExtra(mIntent, EXTRA_TEST_MODE, false);
        
        if(null != mIntent) {
            mUri = citrix.android.content.Intent.getData(mIntent);
            // The options extra key is written out as a literal here, not as a constant.
            if(citrix.android.content.Intent.hasExtra(mIntent, "com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS")) {
                mUri = citrix.android.content.Intent.getData(mIntent);
                mOptions = citrix.android.content.Intent.getParcelableArrayListExtra(mIntent, "com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS");
                // The callback comes from the WorxView instance, and the attachment theme is
                // applied only when it is non-null.
                mAttachmentOptionsCallback = WorxView.getInstance(this).getAttachmentOptionsCallback();
                if (mAttachmentOptionsCallback != null) {
                    // use the attachment theme when an options callback is available
                    citrix.android.app.Activity.setTheme(this, R.style.attachment_activity_theme);
                }
            }
        }
    }
    
    @Override
    public boolean onMAMPrepareOptionsMenu( Menu menu ) {
        // The menu is rebuilt each time it is prepared, from mOptions, which may be null.
        AttachmentOption.populateAttachmentOptions(menu, mOptions);
        return super.onMAMPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Every option whose id matches is clicked, not just the first one, and the method returns
        // true for any item, whether or not it was handled.
        if( mOptions != null ) {
            for ( AttachmentOption wrapper : mOptions ) {
                if ( wrapper.getOptionId() == id ) {
                    wrapper.onClick(this);
                }
            }
        }
        return true;
    }
    
    protected void initializeActionBar(ActionBar actionBar) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String mTitle = citrix.android.content.Intent.getStringExtra(mIntent, Intent.EXTRA_TITLE);
            // A missing EXTRA_TITLE becomes an empty string, so the bar never falls back to the
            // activity's label.
            actionBar.setTitle((null == mTitle) ? "" : mTitle);
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(actionBar.getThemedContext(), R.drawable.action_bar_background));
        }
    }

    protected boolean openWithOtherApps() {
        WorxView.AttachmentOptionsCallback optionsCallback = WorxView.getInstance(citrix.android.app.Activity.getApplicationContext(this)).getAttachmentOptionsCallback();
        // The file is handed off only outside test mode and only when a callback is registered,
        // and the return value tells the caller whether it was. The callback is fetched fresh here
        // instead of read from the static field.
        boolean lastChance = !isTestMode && (optionsCallback != null);
        
        if(lastChance) {
            String mTitle = citrix.android.content.Intent.getStringExtra(mIntent, Intent.EXTRA_TITLE);
            // The attachment id is -1 when the extra is missing.
            long mAttachmentId = citrix.android.content.Intent.getLongExtra(mIntent, EXTRA_ATTACHMENT_ID, -1);
            String mContentType = citrix.android.content.Intent.getType(mIntent);

            // toString is called on mUri, so initAttachmentOptionsCallback must have read a
            // non-null Uri from the intent.
            optionsCallback.openFileElseWhere(this, mAttachmentId, mTitle, mUri.toString(), mContentType);
        }
        return lastChance;
    }
}
