package com.pelvaro.browser.baidu

import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.FragmentManager
import com.pelvaro.browser.R

object BaiduStoreHelper {

    private const val PRIVACY_POLICY_KEY = "privacyPolicyKey"

    /**
     * The dialog is due only when all three hold: a fresh install, installed from the Baidu store,
     * and the policy not yet accepted.
     */
    @JvmStatic
    fun shouldShowLegalComplianceDialog(activity: Activity) =
        isThisFreshAppInstall(activity) && isAppInstalledFromBaiduStore() && !privacyPolicyAccepted(activity)

    @JvmStatic
    fun isThisFreshAppInstall(activity: Activity) = getFirstInstallTime(activity) == getLastUpdateTime(activity)

    @JvmStatic
    fun getFirstInstallTime(activity: Activity): Long =
        activity.packageManager.getPackageInfo(activity.packageName, 0).firstInstallTime

    @JvmStatic
    fun getLastUpdateTime(activity: Activity): Long =
        activity.packageManager.getPackageInfo(activity.packageName, 0).lastUpdateTime

    //This can be thought of as permanent since once a privacy policy is accepted it cannot be reset
    @JvmStatic
    fun privacyPolicyAccepted(activity: Activity): Boolean {
        return getDefaultSharedPreference(activity).getBoolean(PRIVACY_POLICY_KEY, false)
    }

    /**
     * Only ever writes true. apply() commits in the background, so a read straight after it in
     * this process already sees the new value.
     */
    private fun updatePrivacyPolicyPreference(activity: Activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().apply {
            putBoolean(PRIVACY_POLICY_KEY, true)
            apply()
        }
    }

    @JvmStatic
    fun getDefaultSharedPreference(activity: Activity): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(activity)

    @JvmStatic
    fun showLegalComplianceDialog(activity: Activity, fragmentManager: FragmentManager, onAcceptButtonClick: () -> Unit) {
        val transaction = fragmentManager.beginTransaction()
        // Any dialog already shown under this tag is removed in the same transaction, so repeated
        // calls leave only one on screen.
        fragmentManager.findFragmentByTag("BaiduLegalComplianceDialogFragment")?.let { transaction.remove(it) }
        transaction.addToBackStack(null)

        val title = activity.getString(R.string.legal_compliance_heading)
        val privacyPolicyUrl = activity.getString(R.string.privacy_policies_url)

        BaiduLegalComplianceDialogFragment.newInstance(R.layout.baidu_legal_compliance_dialog, title, privacyPolicyUrl).apply {
            // The acceptance is stored before the caller's callback runs, so the callback already
            // sees privacyPolicyAccepted as true.
            mAcceptClickListener = {
                updatePrivacyPolicyPreference(activity)
                onAcceptButtonClick.invoke()
            }
            show(transaction, "BaiduLegalComplianceDialogFragment")
        }
    }

    /**
     * Displays an AlertDialog with the given layout resource and returns a pair containing
     * the inflated layout view and the AlertDialog itself.
     *
     * @param activity The activity used to inflate and show the dialog.
     * @param dialogLayoutResource The layout resource ID for the dialog.
     * @return A Pair containing the inflated view and AlertDialog.
     */
    fun showAlertDialog(activity: Activity, dialogLayoutResource: Int): Pair<View, AlertDialog> {
        val dialogView = LayoutInflater.from(activity).inflate(dialogLayoutResource, null)

        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(dialogView)

        val dialog = dialogBuilder.create()
        // Back and outside taps cannot close the dialog, so the caller must dismiss it through the
        // returned AlertDialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // Nothing is shown while the activity is finishing, but the pair is still returned with
        // the dialog unshown.
        if (!activity.isFinishing) {
            dialog.show()
        }

        return Pair(dialogView, dialog)
    }

    @JvmStatic
    fun isAppInstalledFromBaiduStore() = false
}
