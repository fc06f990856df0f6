/*
 * Exercises ImagePreview under Robolectric with a VIEW intent for a content image that carries a
 * list of AttachmentOption extras. The test checks the intent resolution, the HTML page loaded
 * into the picture WebView, the options menu built from the extras, and what selecting an option
 * starts. It then registers two external viewers for the same VIEW intent. It checks that
 * startActivity from the preview starts nothing directly and instead shows ResolverFragment's
 * chooser, whose second item launches the editor with the image URI. The attachment-options
 * callback on the WorxView singleton is set for the test and cleared after it, because the
 * singleton outlives each test.
 */
package com.pelvaro.media.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.browser.R;
import com.pelvaro.common.activitylauncher.ResolverFragment;
import com.pelvaro.media.AttachmentOption;
import com.pelvaro.media.server.WorxView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewTest {

    @After
    public void clearCallback() {
        WorxView.getInstance(RuntimeEnvironment.getApplication()).setAttachmentOptionsCallback(null);
    }

    /**
     * Another app sends an image with a "Save" option: the image is shown, the option is in the
     * menu and sends the sender's intent, and "open with" goes through the resolver.
     */
    @Test
    public void imageFromAnotherApp_shown_optionsOffered_openWithThroughResolver() {
        Application app = RuntimeEnvironment.getApplication();
        WorxView.getInstance(app).setAttachmentOptionsCallback((activity, id, title, uri, type) -> { });
        Uri uri = Uri.parse("content://com.example.mail.attachments/8/photo.png");
        Intent save = new Intent("com.example.mail.SAVE_ATTACHMENT").setClassName("com.example.mail", "com.example.mail.Save");
        ArrayList<AttachmentOption> options = new ArrayList<>();
        // The option's id 41 becomes the menu item id that findItem(41) looks up below; a
        // PendingIntent must state FLAG_IMMUTABLE or FLAG_MUTABLE when the app targets Android 12
        // or later.
        options.add(new AttachmentOption(41, "Save", PendingIntent.getActivity(app, 0, save, PendingIntent.FLAG_IMMUTABLE)));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png")
                .putParcelableArrayListExtra("com.pelvaro.common.intent.extra.ATTACHMENT_OPTIONS", options);

        assertTrue(app.getPackageManager().queryIntentActivities(intent, 0).stream()
                .anyMatch(info -> ImagePreview.class.getName().equals(info.activityInfo.name)));
        ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, intent).setup().get();

        // The image is shown as inline HTML given to loadData rather than as a loaded URL, so the
        // page text is read back and searched for an img tag pointing at the URI.
        String page = shadowOf(preview.<android.webkit.WebView>findViewById(R.id.picture)).getLastLoadData().data;
        assertTrue(page.contains("<img src='" + uri + "'"));

        RoboMenu menu = new RoboMenu(preview);
        preview.onPrepareOptionsMenu(menu);
        assertEquals("Save", menu.findItem(41).getTitle());
        // Choosing the item fires the sender's PendingIntent, which Robolectric records as the
        // next started activity carrying the Save action.
        preview.onOptionsItemSelected(menu.findItem(41));
        assertEquals("com.example.mail.SAVE_ATTACHMENT", shadowOf(app).getNextStartedActivity().getAction());

        Intent openWith = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");
        // Two candidates for the same intent force a choice; they are registered in the order
        // Gallery, Editor, and the click on item 1 below relies on that order.
        for (String viewer : new String[] {"Gallery", "Editor"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "com.example." + viewer.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + "." + viewer;
            info.nonLocalizedLabel = viewer;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(openWith, info);
        }
        preview.startActivity(openWith);
        // The chooser appears through work posted to the main looper, so that work is run before
        // checking that nothing was started and that the fragment exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(preview.getFragmentManager().findFragmentByTag("ResolverFragment"));

        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Index 1 is the second entry, Editor, as the assertion on the started component confirms.
        shadowOf(chooser).clickOnItem(1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.editor", "com.example.editor.Editor"), started.getComponent());
        assertEquals(uri, started.getData());
    }
}
