/*
 * A preference whose dialog shows the privacy policy. When the network is available, it loads the
 * policy URL from resources into a WebView with zoom and a wide viewport. With no network, it
 * hides the WebView and shows a text built by formatting a resource string with that URL.
 */
package com.pelvaro.browser;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.util.Util;

public class PrivacyPolicyDialogPreference extends DialogPreference {

    private Context m_context;

    @Override
    protected View onCreateDialogView() {
        // Replaces m_context with a Holo-dialog-themed wrapper, which the inflater and the
        // resource lookups below then use.
        m_context = ContextThemeWrapper.createObject(m_context,
                android.R.style.Theme_Holo_Dialog);

        LayoutInflater inflater = (LayoutInflater) citrix.android.content.Context.getSystemService(m_context,
                Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent and not attached, since the dialog attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.legal_privacy_policy_dialog, null, false);
        WebView webView = (WebView) citrix.android.view.View.findViewById(view, R.id.web_view);

        if (Util.isNetworkAvailable(m_context)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            // Returning true consumes every long press, so the WebView's own long-press handling
            // never runs.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            citrix.android.webkit.WebView.loadUrl(webView,
                    citrix.android.content.Context.getResources(m_context).getString(
                            R.string.privacy_policy_html_file_url));
        }
        else {
            TextView privacyPolicyTextView = (TextView) citrix.android.view.View.findViewById(view,
                    R.id.privacy_policy_text_view);
            // The URL is passed as the argument of the format string, so the offline text can
            // still show the address.
            privacyPolicyTextView.setText(
                    String.format(citrix.android.content.Context.getResources(m_context).getString(
                            R.string.privacy_policy_network_unavailable),
                            citrix.android.content.Context.getResources(m_context).getString(
                                    R.string.privacy_policy_html_file_url)
                    )
            );

            webView.setVisibility(View.GONE);
            privacyPolicyTextView.setVisibility(View.VISIBLE);

        }

        return view;
    }

    /**
     * Called when inflating from preference XML; the context is kept for onCreateDialogView.
     */
    public PrivacyPolicyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        m_context = context;
    }
}
