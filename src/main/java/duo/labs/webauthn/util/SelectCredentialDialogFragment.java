package duo.labs.webauthn.util;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import duo.labs.webauthn.models.PublicKeyCredentialSource;

/**
 * Lets the user pick which of several credentials to sign in with. selectFrom waits for the
 * choice; it is called off the main thread (the page's script thread), while the list shows on
 * the main thread.
 */
public class SelectCredentialDialogFragment extends DialogFragment {
    private static final String TAG = "SelectCredentialDialogFragment";

    private FragmentActivity mActivity;
    private List<PublicKeyCredentialSource> mCredentials;
    private CountDownLatch mChosen;
    private volatile PublicKeyCredentialSource mSelection;

    public SelectCredentialDialogFragment() {
    }

    public void populateFragmentActivity(FragmentActivity activity) {
        mActivity = activity;
    }

    /** The credential the user picked, or null when the list was dismissed. */
    public PublicKeyCredentialSource selectFrom(List<PublicKeyCredentialSource> credentials) throws InterruptedException {
        if (credentials.size() == 1 || mActivity == null || Looper.myLooper() == Looper.getMainLooper()) {
            return credentials.get(0);
        }
        mCredentials = credentials;
        mChosen = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> show(mActivity.getSupportFragmentManager(), TAG));
        mChosen.await();
        return mSelection;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[mCredentials.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = mCredentials.get(i).userDisplayName;
        }
        return new AlertDialog.Builder(requireActivity())
                .setItems(names, (dialog, which) -> {
                    mSelection = mCredentials.get(which);
                    mChosen.countDown();
                })
                .create();
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mChosen != null) {
            mChosen.countDown();
        }
    }
}
