/*
 * Shows and hides one modal progress dialog, always found again through the same fragment tag.
 * Because of the shared tag, showing a new dialog first dismisses any earlier one still
 * registered. showProgress passes the title as an argument, the view step reads it back and styles
 * the dialog window, and stopProgress dismisses whatever fragment holds the tag. Builder adds a
 * cancellable flag on top of showProgress.
 */
package com.pelvaro.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvaro.media.R;
import com.microsoft.intune.mam.client.app.MAMDialogFragment;

@SuppressLint("NewApi")
public class ProgressFragment extends MAMDialogFragment {
	private static final String ARG_TITLE = "title";
	private static final String TAG = "ProgressFragment";
	private static final float DIM_AMOUNT = 0.3f;
	protected TextView mTitle;
	private CALLBACK mCallback;

	public static ProgressFragment showProgress(Activity activity, String title) {
		ProgressFragment progress;
		FragmentManager fm = activity.getFragmentManager();
		// The tag lookup finds a dialog shown earlier from this activity, and dismissing with
		// state loss allowed avoids an exception once the activity state has been saved.
		progress = (ProgressFragment) fm.findFragmentByTag(TAG);
		if (progress != null) {
			progress.dismissAllowingStateLoss();
		}
		progress = new ProgressFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_TITLE, title);
		progress.setArguments(args);
		progress.show(fm, TAG);
		return progress;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void stopProgress(Activity activity) {
		if (activity != null) {
			// isDestroyed exists only from API 17, so older devices skip this guard and go
			// straight to the lookup.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
				return;
			}
			ProgressFragment progress;
			FragmentManager fm = activity.getFragmentManager();
			progress = (ProgressFragment) fm.findFragmentByTag(TAG);
			if (progress != null && progress.isAdded()) {
				progress.dismissAllowingStateLoss();
			}
		}
	}

	@Override
	public void onMAMCreate(Bundle savedInstanceState) {
		super.onMAMCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onMAMCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, so no layout params from the container apply, and
		// the title is set only when the argument is present.
		View ret = inflater.inflate(R.layout.wv_activity_indicator, null);
		mTitle = (TextView) citrix.android.view.View.findViewById(ret, R.id.title);
		if (getArguments() != null && getArguments().containsKey(ARG_TITLE)) {
			mTitle.setText(getArguments().getString(ARG_TITLE));
		}

		// The window is set up here, before the fragment's view becomes the dialog content,
		// because window features must be requested before content is set.
		if (getDialog() != null) {
			// remove title bar
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

			getDialog().setCanceledOnTouchOutside(false);
			getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
			// dimAmount runs from 0 for no dimming to 1 for fully dark, so 0.3 leaves most of the
			// screen behind visible.
			params.dimAmount = DIM_AMOUNT;
			getDialog().getWindow().setAttributes(params);
		}

		return ret;
	}

	public void setOnBackPressed(CALLBACK callback) {
		mCallback = callback;
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		// The callback is told first, and the superclass handles the cancel only when a callback
		// is set.
		if (mCallback != null) {
			mCallback.onBackPressed();
			super.onCancel(arg0);
		}
	}

	public interface CALLBACK {
		public void onBackPressed();
	}

	/**
	 * Shows a progress dialog with a title, as showProgress does, and whether BACK may cancel it.
	 */
	public static class Builder {
		private final Activity mActivity;
		private final String mTitle;
		private boolean mCancellable = true;

		public Builder(Activity activity, String title) {
			mActivity = activity;
			mTitle = title;
		}

		public Builder setCancellable(boolean cancellable) {
			mCancellable = cancellable;
			return this;
		}

		public ProgressFragment show() {
			ProgressFragment progress = showProgress(mActivity, mTitle);
			// The flag is applied to the instance that showProgress returns, after that fragment
			// has been shown.
			progress.setCancelable(mCancellable);
			return progress;
		}
	}

}
