package com.pelvaro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.browser.tabs.TabsCache;
import com.pelvaro.stubs.agent.MamAgentProvider;
import com.pelvaro.stubs.keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command: runs the browser in its host, Robolectric. Robolectric creates the
 * manifest's Application, launches the launcher activity (with a VIEW intent for the URL given on
 * the command line, if any), runs the main looper, prints the texts on screen (the main window's, then
 * each dialog's over it) and the URL each tab's WebView was asked to load, and writes
 * target/start.png. WebView renders nothing under Robolectric: the page area stays blank.
 *
 *   mvn -q test -Dtest=BrowserStart [-Dstart.url=https://example.org/]
 * or as a plain main():
 *   mvn -q test-compile exec:exec -Dexec.executable=java -Dexec.classpathScope=test \
 *       -Dexec.args="-cp %classpath com.pelvaro.browser.BrowserStart [url]"
 */
@RunWith(RobolectricTestRunner.class)
// the manifest's application, in a sandbox of its own (its start keeps SDK singletons that other tests start afresh)
@org.robolectric.annotation.Config(application = MobileBrowserApplication.class, instrumentedPackages = "com.pelvaro.browser.app")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserStart {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false"); // as in surefire's argLine
        if (args.length > 0) {
            System.setProperty("start.url", args[0]);
        }
        Result result = JUnitCore.runClasses(BrowserStart.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // the host's part: the device's key store and the enrolment agent (stubs/), which Robolectric has not;
        // the agent holds this app's record as enrolled and enabled
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo agentApp = new PackageInfo();
        agentApp.packageName = MamAgentProvider.PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(agentApp);
        Bundle appInfo = new Bundle();
        appInfo.putSerializable("AppState", MAMAppInfo.AppState.Enable);
        Robolectric.setupContentProvider(MamAgentProvider.class, MamAgentProvider.AUTHORITY)
                .call("putAppInfo", context.getPackageName(), appInfo);
        System.out.println("application: " + context.getClass().getName());
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(launch.getComponent());
        }
        // the app's background tasks (policy fetch, address checks) run in turn on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("launcher activity: " + activityClass.getName() + "  intent: " + launch);
        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(activityClass, launch).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = controller.get().getWindow().getDecorView();
            System.out.println("texts on screen:");
            printTexts(root);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("dialog:");
                    printTexts(dialog.getWindow().getDecorView());
                }
            }
            System.out.println("tabs:");
            for (WebView webView : TabsCache.instance().getSortedCachedWebViews()) {
                System.out.println("  tab " + webView.getId() + ": " + shadowOf(webView).getLastLoadedUrl());
            }
            File png = new File("target/start.png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream os = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screenshot: " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view.getContentDescription() != null) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
