package com.pelvaro.browser;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import citrix.android.content.pm.PackageManager;
import citrix.android.view.ContextThemeWrapper;

import com.pelvaro.Log;

public class AboutDialogPreference extends DialogPreference {
    private static final String TAG = "AboutDialogPreference";
    private Context m_context;

    @Override
    protected View onCreateDialogView() {
        // The field is reassigned to the themed wrapper, so the field keeps the themed context
        // after this point, and the inflater and version lookup below both use it.
        m_context = ContextThemeWrapper.createObject(m_context,android.R.style.Theme_Holo_Dialog);

        LayoutInflater inflater = (LayoutInflater) citrix.android.content.Context.getSystemService(m_context,Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.aboutdialog, null);

        TextView textView = (TextView)citrix.android.view.View.findViewById(view,R.id.aboutText);
        // If the helper returned null, TextView.setText shows empty text rather than failing.
        textView.setText(getFormatedCrForAndroidWithVersion(m_context));

        TextView copyRightDesc = (TextView)citrix.android.view.View.findViewById(view,R.id.copyRightDesc);
        copyRightDesc.setText(R.string.copyRightDesc);

        TextView copyRightLink = (TextView)citrix.android.view.View.findViewById(view,R.id.copyRightLink);
        // Only the movement method is set here; the link text itself comes from the layout.
        // LinkMovementMethod is what makes URL spans in that text respond to taps.
        copyRightLink.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
    public AboutDialogPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
        m_context = context;
     }
    public static String getFormatedCrForAndroidWithVersion(Context context) {
        try {
            // Flags value 0 asks for basic package info only. The versionName fills the
            // placeholder in the browsernamewithtrademark format string.
            String appVersion = PackageManager.getPackageInfo(citrix.android.content.Context.getPackageManager(context),citrix.android.content.Context.getPackageName(context), 0).versionName;
            return String.format(citrix.android.content.Context.getResources(context).getString(R.string.browsernamewithtrademark), appVersion);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // A failed lookup is logged, and null goes back to the caller instead of a partial
            // string.
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }
}
