// Stand-in for the Intune MAM SDK's MAMDialogFragment (not served): an android.app.DialogFragment
// whose onCreate and onCreateView run through the onMAM* hooks the app overrides.
package com.microsoft.intune.mam.client.app;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MAMDialogFragment extends DialogFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        onMAMCreate(savedInstanceState);
    }

    public void onMAMCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onMAMCreateView(inflater, container, savedInstanceState);
    }

    public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
