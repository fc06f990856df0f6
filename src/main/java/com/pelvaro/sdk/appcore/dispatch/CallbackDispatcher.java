/*
 * Sends an SDK result to onSuccess when its mamSdkException is null and to onFailure otherwise.
 * With a Handler the call is posted to the handler's thread; without one it runs at once on the
 * calling thread.
 */
package com.pelvaro.sdk.appcore.dispatch;

import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

public class CallbackDispatcher {

	public static void dispatch(final Handler handler, final MamSdkCallback callback, final MamSdkResults results) {

		if (handler != null) {
			handler.post(() -> {
				if (results.mamSdkException == null) {
					callback.onSuccess(results);
				} else {
					callback.onFailure(results);
				}
			});
		} else {
			if (results.mamSdkException == null) {
				callback.onSuccess(results);
			} else {
				callback.onFailure(results);
			}
		}
	}
}
