/*
 * Preference whose dialog shows bundled legal notice HTML from the app assets in a WebView. The
 * constructor stores the context, and each time the dialog view is built it is themed, inflated,
 * configured and loaded.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.util.Util;

/**
 * LoadLegalNotices dialog Preference used after user click on Settings -> Legal Notice
 * 
 * This has a webview to show legal notices
 */
public class LegalNoticeDialogPreference extends DialogPreference {

    // Legal Notice HTML file Uri
    private static final String LEGAL_NOTICE_HTML_FILE_URI = "file:///android_asset/legal_notice_license.htm";

    private Context m_context;

    @Override
    protected View onCreateDialogView() {
        // Wraps the context in a Holo dialog theme so the inflated layout takes dialog styling.
        m_context = ContextThemeWrapper.createObject(m_context, android.R.style.Theme_Holo_Dialog);
        LayoutInflater inflater = (LayoutInflater) citrix.android.content.Context.getSystemService(m_context, Context.LAYOUT_INFLATER_SERVICE);
        View legalNoticeView = inflater.inflate(R.layout.legal_notices_dialog, null, false);
        WebView webView = (WebView) citrix.android.view.View.findViewById(legalNoticeView, R.id.web_view);
        // Zoom is turned off here and long press is consumed below, so the page cannot be zoomed
        // or long-pressed.
        webView.getSettings().setSupportZoom(false);
        Util.applyForceDark(legalNoticeView.getContext(), webView.getSettings(), true);
        // Returning true marks the long press as handled, so the WebView's default long-press
        // handling never runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Disable Long press listener for this webview
                return true;
            }
        });
        citrix.android.webkit.WebView.loadUrl(webView, LEGAL_NOTICE_HTML_FILE_URI);
        return legalNoticeView;
    }

    public LegalNoticeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }
}
