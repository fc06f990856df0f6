/*
 * Shows one image in a WebView by filling an HTML template with the image's rewritten URI, its URI
 * string as alt text, and a CSS rotation taken from the file's EXIF orientation. onMAMCreate sets
 * up the window and WebView, reads the launching intent, works out the rotation, substitutes the
 * placeholders and loads the page. The page's script then scales the image to fit the viewport on
 * load and on each orientation change or resize. The webView field is shared with the save and
 * restore hooks, which carry its state across recreation, and a nested client decides how TLS
 * errors are handled.
 */
package com.pelvaro.media.imageviewer;

import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import citrix.android.app.Activity;
import citrix.android.content.Intent;

import draleVel.android.webkit.WebViewClient;

import com.pelvaro.Log;
import com.pelvaro.common.activitylauncher.CtxIntentChooserActivity;
import com.pelvaro.media.R;
import com.pelvaro.media.server.Utils;

import java.io.IOException;

/**
 * Activity for displaying images.
 */
public class ImagePreview extends CtxIntentChooserActivity {
    /**
     * Placeholders swapped for the image URI, alt text and rotation angle; replace substitutes
     * every occurrence, so they must not appear anywhere else in htmlTemplate.
     */
    private static final String srcIdentifier = "**-1**";
    private static final String altIdentifier = "**-2**";
    private static final String angleIdentifier = "**-3**";

    /**
     * The script records the image's natural size once, the first time both dimensions are
     * nonzero, and shrinks it only when it exceeds the body. For example, 2000x1000 in a 400x800
     * body gives ratio min(0.2, 0.8) = 0.2, so 400x200. The image starts hidden and is shown only
     * after the first sizing pass.
     */
    private static String htmlTemplate = "<!DOCTYPE html>" +
            "<html><head><meta name=\"viewport\" content=\"initial-scale=1,width=device-width\"> <script type=\"text/javascript\"> var " +
            "realWidth = null;" +
            " var realHeight = null;window.addEventListener('DOMContentLoaded', function() {start();}, true); function start() {" +
            "var supportsOrientationChange = \"onorientationchange\" in window; var orientationEvent = supportsOrientationChange ? \"orientationchange\" : \"resize\";" +
            " addEventListener(orientationEvent, function() {handleImageSize(); }, false); handleImageSize(); } function handleImageSize() {var img = document.getElementsByTagName(\"img\");" +
            " var maxHeight = document.body.clientHeight; var maxWidth = document.body.clientWidth; if (realWidth === null && realHeight === null && img[0].width!=0 && img[0].height!=0) {" +
            " realWidth = img[0].width; realHeight = img[0].height; } var obj = calculateAspectRatioFit(realWidth, realHeight, maxWidth, maxHeight);if(obj.height!=0 && obj.width!=0){" +
            " img[0].height = obj.height; img[0].width = obj.width;} img[0].style.display = \"inline\"; } " +
            "function calculateAspectRatioFit(srcWidth, srcHeight, maxWidth, maxHeight) {" +
            " var ratio = Math.min(maxWidth / srcWidth, maxHeight / srcHeight); if (ratio !== 0 && (srcWidth > maxWidth || srcHeight > maxHeight)) {" +
            " return { width: Math.floor(srcWidth * ratio), height: Math.floor(srcHeight * ratio) }; } else {" +
            " return { width: Math.floor(srcWidth), height: Math.floor(srcHeight) }; } }" +
            "</script>" +
            "<style type=\"text/css\">html,body,.wrapper{height: 100%;width : 100%;}" +
            ".wrapper {display: table;position: absolute;text-align: center;}.main {display: table-cell;vertical-align: middle;}" +
            "img {max-width: 100%;max-height: 100%;margin-left: auto;margin-right: auto;}" +
            "</style></head>" +
            "<body><div class=\"wrapper\"><div class=\"main\">" +
            "<img src='" + srcIdentifier + "' alt=\"" + altIdentifier + "\"/ style=\"display:none;transform:rotate(" + angleIdentifier + "deg)\">" +
            "</div> " +
            "</div></body>" +
            "</html>";

    private static final String TAG = "ImagePreview";
    WebView webView;

    /**
     * Intent extra holding a local file path; EXIF orientation is read only when this is present.
     */
    private static final String absPath = "abs_path";

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        overridePendingTransition(R.anim.wv_slide_right_in, android.R.anim.fade_in);
        setContentView(R.layout.wv_image_view);
        initializeActionBar(getSupportActionBar());

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Activity.getResources(this).getColor(R.color.app_status_bar_color, Activity.getTheme(this)));

        webView = (WebView) findViewById(R.id.picture);

        WebSettings settings = webView.getSettings();
        citrix.android.webkit.WebView.setWebViewClient(webView, new CtxWebViewClient());
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);

        int imgRotation;
        // With no intent, nothing is loaded and no message is shown.
        if(mIntent != null) {
            String mimeType = Intent.getType(mIntent);
            String filePath = Intent.getStringExtra(mIntent,absPath);

            // With a missing URI the page is never loaded, and only a short error toast appears.
            if (mUri != null){
                try
                {
                    if(filePath != null)
                    {
                        // The constructor can throw IOException, which the catch below turns into
                        // the normal orientation.
                        ExifInterface imageFile = new ExifInterface(filePath);
                        // A file without the orientation tag yields ORIENTATION_UNDEFINED, which
                        // getRotation maps to "0".
                        imgRotation = imageFile
                                .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_UNDEFINED);
                    }
                    else
                    {
                        imgRotation = ExifInterface.ORIENTATION_NORMAL;
                    }

                } catch (IOException e) {
                    Log.w(TAG,"IO Exception while fetching the Exif orientation");
                    imgRotation = ExifInterface.ORIENTATION_NORMAL;
                }
                //Setting the rotation angle for the image (if rotated)
                String template = htmlTemplate.replace(angleIdentifier, getRotation(imgRotation));

                // Both values are HTML-encoded because they are placed inside quoted attributes.
                // Encoding the quote characters stops a URI from closing the src or alt attribute
                // early.
                template = template.replace(srcIdentifier, TextUtils.htmlEncode(getImageLocation(mUri,mimeType))).replace(altIdentifier, TextUtils.htmlEncode(getAlternateName(mUri)));
                // The filled template is handed over as a page body, not as a URL.
                citrix.android.webkit.WebView.loadData(webView, template, "text/html", "UTF-8");

                webView.setBackgroundColor(android.graphics.Color.BLACK);
                webView.setBackgroundResource(R.color.app_transparent_color);
            } else {
                Toast.makeText(ImagePreview.this, R.string.wv_image_error, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Save web view state when application changes orientation.
     */
    @Override
    public void onMAMSaveInstanceState(Bundle outState) {
        super.onMAMSaveInstanceState(outState);
        // Relies on webView having been assigned in onMAMCreate.
        webView.saveState(outState);
    }

    /**
     * Restore web view state when application changes orientation.
     */
    @Override
    protected void ctx_onRestoreInstanceState(Bundle savedInstanceState) {
        super.ctx_onRestoreInstanceState(savedInstanceState);
        // Runs after onMAMCreate has already loaded the template, so the saved WebView state
        // overrides that fresh load.
        webView.restoreState(savedInstanceState);
    }

    private String getAlternateName(Uri uri) {
        // The full URI string serves as the alt text; the caller encodes it.
        return uri.toString();
    }

    private String getImageLocation(Uri originalUri, String mimeType) {

        /* Rewrite the image URI into one the WebView can load */
        Uri rewrittenUri = Utils.getRewrittenUri(originalUri, mimeType, this, true);
        // Assumes the rewritten URI is non-null; the mime type from the intent is passed through
        // so the rewrite can depend on it.
        return rewrittenUri.toString();
    }

    /**
     * Maps an EXIF orientation code to the degree string used in rotate(...deg). For example,
     * ORIENTATION_ROTATE_270 gives "-90", which turns the image a quarter turn counter-clockwise.
     * The mirrored codes get the same angle as their paired rotation, and no flip is applied.
     * Every other code, including normal and undefined, gives "0".
     */
    private String getRotation(int rot){
        switch(rot) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "90";
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "180";
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "-90";
            default:
                return "0";
        }
    }

    /**
     * Installed on webView in onMAMCreate before any content is loaded.
     */
    private static class CtxWebViewClient extends WebViewClient {

        public CtxWebViewClient() {
        }

        @Override
        public void ctx_onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load continues only when Utils classifies the error as a loopback one; every
            // other certificate error cancels the request, so that resource is not shown.
            if (Utils.isLoopbackSSLError(error)) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }
    }
}
