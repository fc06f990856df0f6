/*
 * Shows a frameless legal compliance screen whose body is a web page, and the user has to accept
 * or decline it. newInstance packs the layout id, heading and URL into the arguments bundle, and
 * onCreate copies them into fields. onCreateView then inflates that layout, finds the WebView and
 * progress bar, sets the header, starts the page load and wires the buttons. Accepting runs the
 * optional mAcceptClickListener and dismisses. Declining, or pressing back, opens a second alert
 * whose quit button finishes the host activity.
 */
package com.pelvaro.browser.baidu

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import citrix.android.app.Activity

import com.pelvaro.browser.R

class BaiduLegalComplianceDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "BaiduLegalComplianceDialogFragment"
        private const val LAYOUT_RESOURCE_ID = "layoutResourceId"
        private const val LEGAL_COMPLIANCE_HEADING = "legalComplianceHeading"
        private const val LEGAL_COMPLIANCE_URL = "legalComplianceUrl"

        /**
         * Values travel in the arguments bundle rather than the constructor, so Android can
         * restore them when it recreates the fragment.
         */
        @JvmStatic
        fun newInstance(
            layoutResourceId: Int,
            legalComplianceHeading: String,
            legalComplianceURL: String
        ): BaiduLegalComplianceDialogFragment {
            val bundle = Bundle()
            bundle.putInt(LAYOUT_RESOURCE_ID, layoutResourceId)
            bundle.putString(LEGAL_COMPLIANCE_HEADING, legalComplianceHeading)
            bundle.putString(LEGAL_COMPLIANCE_URL, legalComplianceURL)
            val dialogFragment = BaiduLegalComplianceDialogFragment()
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }

    /**
     * The lateinit views are assigned in onCreateView, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mParentView : View
    private lateinit var mProgressBar: ProgressBar
    /**
     * Stays 0 until onCreate reads the arguments, because Bundle.getInt returns 0 for a missing
     * key.
     */
    private var mLayoutResourceId : Int = 0
    private var mLegalComplianceHeading : String = ""
    private var mLegalComplianceUrl : String = ""
    private lateinit var mWebView: WebView
    /**
     * Set by the caller after newInstance and not saved in the arguments. A recreated fragment has
     * it null, so accepting there only dismisses.
     */
    var mAcceptClickListener: (()->Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle runs before the Dialog is built, so the theme read on the next line is the one
        // set here.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_NoActionBar)
        return object : Dialog(activity as android.app.Activity, theme) {
            // Back never dismisses this dialog. It only opens the decline alert.
            override fun onBackPressed() {
                // Show decline dialog.
                showDeclineComplianceDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields keep their defaults of 0 and empty strings.
        arguments?.let { bundle ->
            mLayoutResourceId = bundle.getInt(LAYOUT_RESOURCE_ID)
            mLegalComplianceHeading = bundle.getString(LEGAL_COMPLIANCE_HEADING) ?: ""
            mLegalComplianceUrl = bundle.getString(LEGAL_COMPLIANCE_URL) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Setup Local members to use it further.
        mParentView = inflater.inflate(mLayoutResourceId, container, false)
        mWebView = citrix.android.view.View.findViewById(mParentView, R.id.compliance_page_wv) as WebView
        mProgressBar = citrix.android.view.View.findViewById(mParentView, R.id.webview_progress) as ProgressBar
        // Must follow the lookups above, because setupComplianceWebView uses mWebView and
        // mProgressBar.
        setDataUsingArguments()
        initClickListeners()
        return mParentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the statusBarColor set next to
        // take effect.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.statusBarColor = ContextCompat.getColor(
            Activity.getApplicationContext(requireActivity()),
            R.color.app_primary_background_color
        )
    }

    private fun setDataUsingArguments() {
        (citrix.android.view.View.findViewById(mParentView, R.id.legal_compliance_header_tv) as TextView).text =
            mLegalComplianceHeading
        setupComplianceWebView()
    }

    private fun initClickListeners() {
        (citrix.android.view.View.findViewById(mParentView, R.id.accept_compliance_btn) as TextView).setOnClickListener {
            // The callback runs before dismiss. When it is null, accepting just closes the dialog.
            mAcceptClickListener?.invoke()
            dismiss()
        }
        (citrix.android.view.View.findViewById(mParentView, R.id.decline_compliance_btn) as TextView).setOnClickListener {
            showDeclineComplianceDialog()
        }
    }

    /**
     * Cancel closes only the alert and leaves the compliance screen showing.
     */
    internal fun showDeclineComplianceDialog() {
        val (view, alertDialog) = BaiduStoreHelper.showAlertDialog(
            activity as android.app.Activity,
            R.layout.baidu_decline_compliance_dialog
        )
        (citrix.android.view.View.findViewById(view, R.id.cancel_textview) as TextView).setOnClickListener {
            alertDialog.dismiss()
        }
        (citrix.android.view.View.findViewById(view, R.id.warning_message_textview) as TextView).text =
            getString(R.string.privacy_policy_not_accepted_message)
        (citrix.android.view.View.findViewById(view, R.id.quit_app_textview) as TextView).setOnClickListener {
            alertDialog.dismiss()
            // If the fragment is already detached, activity is null and only the alert closes.
            activity?.finish()
        }
    }

    private fun setupComplianceWebView() {
        mWebView.isVerticalScrollBarEnabled = true
        mWebView.requestFocus()
        // This encoding applies only when the loaded page does not declare its own charset.
        mWebView.settings.setDefaultTextEncodingName("utf-8")
        citrix.android.webkit.WebView.loadUrl(mWebView, mLegalComplianceUrl)
        citrix.android.webkit.WebView.setWebViewClient(mWebView, object : draleVel.android.webkit.WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Hides the progress bar once the page has loaded.
                mProgressBar.visibility = View.GONE
            }
        })
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Each progress report shows the bar again and sets it to the 0–100 value
                // WebChromeClient passes.
                mProgressBar.visibility = View.VISIBLE
                mProgressBar.progress = newProgress
            }
        }
    }
}
