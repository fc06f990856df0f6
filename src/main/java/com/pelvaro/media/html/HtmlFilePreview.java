/*
 * Shows an HTML or plain-text file from the launching intent's URI in a WebView with JavaScript
 * off and link loading intercepted. On create, unless in test mode, loadWebView sets up zoom and
 * layout and then loads the URI directly. For plain text under a non-English default language,
 * getCharsetFromUri first reads the whole content: isUtf8Charset decodes it strictly, and if that
 * fails getDefaultTextCharset picks a legacy charset from the locale. The chosen name becomes the
 * WebView's default text encoding and is passed to the static mCallBackTxtGaGs listener before the
 * load starts.
 */
package com.pelvaro.media.html;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import citrix.android.app.Activity;
import citrix.android.content.ContentResolver;
import citrix.android.content.Intent;

import draleVel.android.webkit.WebViewClient;

import com.pelvaro.common.activitylauncher.CtxIntentChooserActivity;
import com.pelvaro.media.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

/**
 * Activity for displaying html and plain text files.
 */
public class HtmlFilePreview extends CtxIntentChooserActivity {

    private WebView webView;
    /**
     * Stays UTF-8 unless detection runs, and is passed to the callback either way.
     */
    private String mTxtGaGsEncoding = CHARSET_UTF8;
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String MIME_TYPE_PLAIN_TEXT = "text/plain";
    /**
     * Static, so one listener is shared by every instance; it is called once per load, and only if
     * it was set beforehand.
     */
    public static CallBackTxtGaGs mCallBackTxtGaGs;

    android.webkit.WebViewClient mWebviewClient = new WebViewClient()
    {
        @Override
        public boolean ctx_shouldOverrideUrlLoading(android.webkit.WebView view, String url)
        {
            // Returning true for every URL reports it as handled, so tapped links do not navigate
            // away from the previewed file.
            return true;
        }
    };

    @Override
    public void onMAMCreate(Bundle savedInstanceState) {
        super.onMAMCreate(savedInstanceState);
        overridePendingTransition(R.anim.wv_slide_right_in, android.R.anim.fade_in);
        setContentView(R.layout.wv_html_view);
        initializeActionBar(getSupportActionBar());

        // In test mode the WebView is neither configured nor loaded.
        if(!isTestMode) {
            loadWebView();
        }
    }

    private void loadWebView() {
        // With no intent the activity closes silently; with an intent but no URI it shows an error
        // toast before closing.
        if(mIntent != null) {
            if(mUri != null) {
                // Assigns webView from the layout and attaches the client in one call, so webView
                // is set only once this branch runs.
                citrix.android.webkit.WebView.setWebViewClient(webView = (android.webkit.WebView) findViewById(R.id.htmlViewer),
                        mWebviewClient);
                final WebSettings webSettings = webView.getSettings();
                // Built-in zoom with the on-screen controls hidden leaves pinch-to-zoom as the
                // only zoom gesture.
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
                webSettings.setDisplayZoomControls(false);
                // TEXT_AUTOSIZING exists only from API 19 (KitKat), so older devices fall back to
                // NORMAL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                } else {
                    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                }
                // Together with the wide viewport, this opens the page zoomed out to fit its width
                // on screen.
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(false);

                //Reading the encoding type if the file is in text format
                if(!Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())
                        && Intent.getType(mIntent).equals(MIME_TYPE_PLAIN_TEXT)) {
                    // Detection runs only when the default language is not English and the MIME
                    // type is exactly text/plain, so text/html or a type carrying a charset
                    // parameter skips it; for example, a ru device opening non-UTF-8 text gets
                    // windows-1251.
                    mTxtGaGsEncoding = getCharsetFromUri();
                    webSettings.setDefaultTextEncodingName(mTxtGaGsEncoding);
                }

                //Pass the encoding string to the GA-GS callback
                if(mCallBackTxtGaGs != null) {
                    mCallBackTxtGaGs.getTxtGaGsEncodingString(mTxtGaGsEncoding);
                }
                // The WebView fetches the URI itself; the stream read for charset detection is
                // separate and already closed.
                final String url = mUri.toString();
                citrix.android.webkit.WebView.loadUrl(webView, url);

            } else {
                Toast.makeText(HtmlFilePreview.this, R.string.wv_page_error, Toast.LENGTH_SHORT).show();
                finish();
            }

        }else {
            finish();
        }
    }

    /**
     * Opens a fresh stream on mUri and returns UTF-8 when the content decodes as UTF-8 (an empty
     * file does), when no stream comes back, or when the file is not found; otherwise it returns
     * the locale-based charset.
     */
    public String getCharsetFromUri() {
        InputStream inStreamStr = null;
        String defaultCharset = CHARSET_UTF8;
        try
        {
            inStreamStr = ContentResolver.openInputStream(Activity.getContentResolver(this), mUri);
            if(inStreamStr != null) {
                if (!isUtf8Charset(inStreamStr)) {
                    defaultCharset = getDefaultTextCharset();
                }
            }
        }
        catch (FileNotFoundException fe)
        {
            fe.printStackTrace();
        }
        finally {
            if (inStreamStr != null) {
                try {
                    inStreamStr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return defaultCharset;
    }
    /**
     * Reads is to the end, so the caller must not reuse it, and closing the reader also closes is.
     */
    public boolean isUtf8Charset(InputStream is) {
        Charset charset = Charset.forName("UTF-8");
        CharsetDecoder decoder = charset.newDecoder();
        // REPORT makes bad bytes throw a CharacterCodingException, which is an IOException, from
        // readLine instead of being replaced with U+FFFD; that exception is what turns the catch
        // into the false result.
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is, decoder));
            // Decoding the whole stream fails on the first invalid UTF-8 sequence
            while (r.readLine() != null) {
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if(r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * The first four checks use exact Locale equality, so zh_CN and zh_TW match, but zh_HK falls
     * through to the language tests, matches none and gets windows-1252; ja or ja_JP give
     * Shift_JIS, and ko or ko_KR give EUC-KR.
     */
    public static String getDefaultTextCharset() {
        String charset = null;
        Locale locale = Locale.getDefault();

        if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            charset = "GBK";
        }
        else if (Locale.TAIWAN.equals(locale)) {
            charset = "Big5";
        }
        else if (Locale.JAPANESE.equals(locale) || Locale.JAPAN.equals(locale)) {
            charset = "Shift_JIS";
        }
        else if  (Locale.KOREA.equals(locale) || Locale.KOREAN.equals(locale)) {
            charset = "EUC-KR";
        }
        else {
            // Both he and iw are accepted because java.util.Locale may report Hebrew under the
            // older iw code.
            if (locale.getLanguage().equals("he") || locale.getLanguage().equals("iw")) {
                charset = "windows-1255";
            }
            else if (locale.getLanguage().equals("ar")) {
                charset = "windows-1256";
            }
            else if (locale.getLanguage().equals("ru")) {
                charset = "windows-1251";
            }
            else if (locale.getLanguage().equals("tr")) {
                charset = "windows-1254";
            }
            else {
                charset = "windows-1252";
            }
        }
        return charset;
    }

    /**
     * Receives the charset name chosen in loadWebView, called synchronously before the URL load.
     */
    public interface CallBackTxtGaGs {
        void getTxtGaGsEncodingString(String encStr);
    }
}
