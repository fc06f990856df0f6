package com.pelvaro.mvpn.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Messenger;

import com.pelvaro.mvpn.R;
import com.pelvaro.mvpn.api.ResponseStatusCode;
import com.pelvaro.mvpn.event.EventData;
import com.pelvaro.mvpn.event.EventDispatcher;
import com.pelvaro.mvpn.event.EventType;
import com.pelvaro.mvpn.helper.MicroVPNTunnelHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;
import com.pelvaro.sdk.appcore.model.TunnelState;
import com.pelvaro.sdk.logging.api.Logger;

/**
 * Validates whether the tunnel can be started.
 */
public class TunnelStartValidator {

	private static final Logger logger = Logger.getLogger("MVPN-Validator");

	/**
	 * Starts the tunnel with StatusCode and Tunnel State set.
	 * This method will be called when the validateTunnelStart methods checks failed
	 * @param context
	 * 		Reference to Current Context
	 * @param messenger
	 * 		Reference to Messenger
	 * @param statusCode
	 * 		status of the tunnel check
	 */
	public static void startTunnel(Context context, Messenger messenger, ResponseStatusCode statusCode) {
		// The messenger is registered under the current process name before the event is
		// dispatched, so it is in place when START_TUNNEL is handled.
		MicroVPNTunnelHelper.registerMessenger(AppUtils.getCurrentProcessName(context), messenger);
		TunnelState tunnelState = MicroVPNTunnelHelper.getTunnelState(context);
		// Each failed check in validateTunnelStart ends here, carrying its own status code. The
		// event is sent with whatever tunnel state is current.
		EventDispatcher.dispatchEvent(EventType.START_TUNNEL,
				new EventData(context, tunnelState, statusCode)
		);
	}

	/**
	 * Check if there is any network
	 * @param context
	 * 		Reference to current context. can be null
	 * @return
	 * 		true if the active network is connected, false otherwise
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = null;
		// A null context yields false instead of throwing.
		if(context != null) {
			connectivityManager = (ConnectivityManager)citrix.android.content.Context.getSystemService(context, Context.CONNECTIVITY_SERVICE);
		}
		if(connectivityManager == null) {
			return false;
		}
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Performs pre-checks before the tunnel is started
	 * @param context
	 * 		Current context
	 * @param configuration
	 * 		Tunnel Configuration for the App
	 * @param messenger
	 * 		Reference to messenger
	 * @param sdkFacade
	 * 		SDK Facade Instance
	 * @return boolean
	 * 		Returns true if the validation is successful, false otherwise
	 */
	public static boolean validateTunnelStart(Context context,
											  TunnelConfiguration configuration,
											  Messenger messenger,
											  SdkFacade sdkFacade) {
		// Checks run in a fixed order: network, managed app, start required, WebSSO, not running,
		// not locked. The first failure dispatches START_TUNNEL with its code and returns false.
		// Only when every check passes is true returned, and then no event is sent here.
		boolean isValid = false;
		if(isNetworkAvailable(context)) {
			// A null sdkFacade is reported as an unmanaged app.
			if (sdkFacade != null && sdkFacade.isManagedApp()) {
				if(MicroVPNTunnelHelper.isTunnelStartRequired(context)) {
					// configuration is dereferenced without a null check, so it must be non-null
					// once this far.
					if(configuration.isWebSSO()) {
						if(!MicroVPNTunnelHelper.isTunnelRunning(context)) {
							if (!sdkFacade.isAppLocked()) {
								isValid = true;
							} else {
								TunnelLogger.logger.error(AppUtils.getResourceString(context,
										R.string.TUNNEL_APP_LOCKED));
								startTunnel(context, messenger, ResponseStatusCode.APP_LOCKED);
							}
						} else {
							TunnelLogger.logger.warning(AppUtils.getResourceString(context,
									R.string.TUNNEL_ALREADY_RUNNING));
							startTunnel(context, messenger, ResponseStatusCode.TUNNEL_ALREADY_RUNNING);
						}
					} else {
						// Unlike the other failures, this one is not logged.
						startTunnel(context, messenger, ResponseStatusCode.FOUND_NON_WEBSSO_MODE);
					}
				} else {
					logger.warning(AppUtils.getResourceString(context, R.string.TUNNEL_START_IS_NOT_REQUIRED));
					startTunnel(context, messenger, ResponseStatusCode.FOUND_LEGACY_MODE);
				}
			} else {
				TunnelLogger.logger.error(
						AppUtils.getResourceString(context,
										R.string.TUNNEL_UNMANAGED_APP));
				startTunnel(context, messenger, ResponseStatusCode.FOUND_NON_MANAGED_APP);
			}
		} else {
			TunnelLogger.logger.error(AppUtils.getResourceString(context,
					R.string.MVPN_NO_NETWORK_CONNECTION));
			startTunnel(context, messenger, ResponseStatusCode.NO_NETWORK_CONNECTION);
		}
		return isValid;
	}
}
