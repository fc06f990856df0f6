/*
 * Shows a read-only list of disabled features in a preference screen. onCreate starts a background
 * task that loads the disabled features and drops those the user cannot interact with. The list
 * view comes from onCreateView, and the task's result fills it through DisabledFeatureAdapter on
 * the main thread. onDestroy cancels the task if it is still pending.
 */
package com.pelvaro.browser.launchdarkly;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.browser.R;
import com.pelvaro.browser.database.Feature;

import java.util.ArrayList;
import java.util.Iterator;

public class DisabledFeaturesFragment extends PreferenceFragment
{
	public static final String NAME = "com.pelvaro.browser.launchdarkly.DisabledFeaturesFragment";
	
	private ListView mListView;
	private BaseAdapter mAdapter;
	private AsyncTask mTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The task is kept in mTask so that onDestroy can cancel it.
		AsyncTask<Void, Void, ArrayList<Feature>> task = mTask =
		new AsyncTask<Void, Void, ArrayList<Feature>>()
		{
			@Override
			protected ArrayList<Feature> doInBackground(Void... voids)
			{
				ArrayList<Feature> disabledFeatures = Feature.getDisabledFeatureList(getActivity());
				
				if (disabledFeatures != null)
				{
					Iterator<Feature> iterator = disabledFeatures.iterator();

					// Cancellation is checked before each item, so a cancelled task stops
					// filtering early; AsyncTask then calls onCancelled instead of onPostExecute,
					// so the partial list is never shown.
					while (iterator.hasNext() && !isCancelled())
					{
						Feature feature = iterator.next();
						String featureName = feature.getFeatureName();
						
						// Only features that allow user interaction stay in the list.
						if (!LaunchDarklyFeatures.getInstance().canHaveUserInteraction(getActivity(), featureName))
						{
							iterator.remove();
						}
					}
				}
				
				return disabledFeatures;
			}
			
			@Override
			protected void onPostExecute(ArrayList<Feature> features)
			{
				super.onPostExecute(features);
				
				// A null or empty list leaves the list view without an adapter, so nothing is
				// shown.
				if (features != null && features.size() > 0)
				{
					mAdapter = new DisabledFeatureAdapter(getActivity(), features);
					mListView.setAdapter(mAdapter);
					mListView.setDivider(null);
				}
			}
		};
		
		// The thread pool executor lets this load run alongside other AsyncTasks instead of
		// queuing behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.disabled_features, container, false);
		mListView = (ListView) citrix.android.view.View.findViewById(view, R.id.disabledFeatureListView);
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		AsyncTask task = mTask;

		if (task != null)
		{
			task.cancel(true);
		}
	}
	
	/**
	 * The -1 layout id passed to super is never inflated, because getView inflates each row
	 * itself.
	 */
	private class DisabledFeatureAdapter extends ArrayAdapter<Feature>
	{
		private ArrayList<Feature> mFeatures;
		private LayoutInflater mInflater;

		public DisabledFeatureAdapter(Context context, ArrayList<Feature> features)
		{
			super(context, -1);

			mFeatures = features;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return mFeatures != null ? mFeatures.size() : 0;
		}

		@Override
		public Feature getItem(int position)
		{
			// Positions at or past the end return null, and getView then leaves the row text
			// unset.
			return position < getCount() ? mFeatures.get(position) : null;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Every row is disabled, so the list items cannot be clicked.
			return false;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				view = mInflater.inflate(R.layout.disabled_features_list_item, parent, false);
			}

			TextView textView = (TextView) citrix.android.view.View.findViewById(view, R.id.disabled_feature_list_text);
			
			View divider = citrix.android.view.View.findViewById(view, R.id.divider);
			// The divider is hidden only on the last row; with 3 items, position 2 hides it and
			// positions 0 and 1 show it.
			divider.setVisibility(getCount() - 1 == position ? View.GONE : View.VISIBLE);

			final Feature feature = getItem(position);
			LaunchDarklyFeatures.Features features = null;
			
			if(feature != null)
			{
				String featureName = feature.getFeatureName();
				features = LaunchDarklyFeatures.getInstance().getFeatures(featureName);
			}
			
			// Text is set only when the feature name maps to a known entry with a display name
			// resource.
			if(features != null)
			{
				textView.setText(features.getDisplayNameResourceId());
			}
			
			return view;
		}
	}
}
