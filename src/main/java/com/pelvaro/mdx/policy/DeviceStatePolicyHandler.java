/*
 * Translates and handles device and app state policy errors for a managed app. translateError
 * starts from the base translation. It rewrites a status 405 as NotReadyDirectBoot while the
 * Direct Boot helper reports the device locked. handleError casts the host to ManagedAppController
 * and maps the error code to a DASError. It then either runs a device check task with a progress
 * string or stores an alert dialog with check, quit or exit listeners on the controller. Values
 * that no case handles fall back to the error's own handle method.
 */
package com.pelvaro.mdx.policy;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedApp.ManagedAppController;
import com.pelvaro.MAM.Android.ManagedApp.RHelper;
import com.pelvaro.mdx.common.MDXDiscovery;
import com.pelvaro.mdx.managers.AlertDialogPrompt;
import com.pelvaro.mdx.plugins.Management;
import com.pelvaro.mdx.plugins.Management.DASError;
import com.pelvaro.mdx.plugins.ManagementHelper;

import java.util.List;
import java.util.Objects;

public class DeviceStatePolicyHandler extends PolicyHandler
{
	
	/**
	 * Read for lock state during translation and for the app label in the NotReadyDirectBoot
	 * message.
	 */
	private final DirectBootHelper directBootHelper;

	public DeviceStatePolicyHandler(final DirectBootHelper directBootHelper)
	{
		super(PolicyGroup.DeviceAppStatePolicies, DASError.class);
		// Rejecting null here lets translateError and handleError call the helper without null
		// checks.
		this.directBootHelper = Objects.requireNonNull(directBootHelper, "The Direct Boot Helper must not be null!");
	}
	
	@Override
	public PolicyError translateError(final Context context, final List<Integer> errorCodes)
	{
		final PolicyError temp = super.translateError(context, errorCodes);
		
		// A null base translation is returned unchanged, with no Direct Boot check.
		if (temp != null) {
			
			// Check 405 errors and see if we are still locked for the purpose to leverage Direct Boot.
			if (temp.status.code == 405 && this.directBootHelper.isLocked()) {
				
				// Keeps the source, message and details and swaps only the code, so the error is
				// handled by the NotReadyDirectBoot case instead.
				return new PolicyError(temp.source, temp.getMessage(), DASError.NotReadyDirectBoot, temp.getDetails());
			}
		}
		
		return temp;
	}
	
	@Override
	public void handleError(PolicyHost inst, PolicyError error)
	{
		// Assumes the host is a ManagedAppController; any other host type throws
		// ClassCastException.
		ManagedAppController controller = (ManagedAppController) inst;
		DASError dasError = (DASError) (toError(error.getErrorCode()));
		switch (dasError)
		{
		case DeviceCheck:
			inst.show(ManagementHelper.getDeviceCheckAsyncTask(controller.context, controller.handler), RHelper.get_resource("CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"));
			com.pelvaro.mdx.managers.ErrorManager.clearError(Management.ERROR_CODE_DEVICE_CHECK);
			break;
		case DeviceLocked:
			// recheckPending grants one automatic recheck. If it is true, the flag is cleared and
			// a device check runs. A second DeviceLocked error with the flag now false shows the
			// lock dialog instead.
			if (controller.recheckPending)
			{
				controller.recheckPending = false;
				inst.show(ManagementHelper.getDeviceCheckAsyncTask(controller.context, controller.handler), RHelper.get_resource("CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"));
			}
			else
			{
				controller.alertDialog = new AlertDialogPrompt(controller.context, controller.getString("CITRIX_MAM_GlobalLockAlertMsg"),
						RHelper.get_resource("CITRIX_MAM_AlertButtonCHECK"), controller.checkListener,
						RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.quitListener);
			}
			break;
		case DeviceWiped:
			if (controller.recheckPending)
			{
				controller.recheckPending = false;
				inst.show(ManagementHelper.getDeviceCheckAsyncTask(controller.context, controller.handler), RHelper.get_resource("CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"));
			}
			else
			{
				// A wiped device gets only a Quit button; the 0 and null pass no second label or
				// listener.
				controller.alertDialog = new AlertDialogPrompt(controller.context, controller.getString("CITRIX_MAM_GlobalLockAlertMsg"),
						RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.quitListener, 0, null);
			}
			break;
		case AppDisabled:
			if (controller.recheckPending)
			{
				controller.recheckPending = false;
				inst.show(ManagementHelper.getDeviceCheckAsyncTask(controller.context, controller.handler), RHelper.get_resource("CITRIX_MAM_CHECKING_DEVICE_AND_APP_STATE"));
			}
			else
			{
				controller.alertDialog = new AlertDialogPrompt(controller.context, controller.getString("CITRIX_MAM_APP_DISABLED"),
						RHelper.get_resource("CITRIX_MAM_AlertButtonCHECK"), controller.checkListener,
						RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.quitListener);
			}
			break;
		case AppInvalid:
			String errorMsg;
			// On a shared device only the entitlement message is shown. Otherwise the removal
			// message takes the provider label twice, and a wipe check runs.
			if (Management.getIsSharedDevice())
			{
				errorMsg = String.format(controller.getString("CITRIX_MAM_AppEntitlementRemovedAlertMsg"), MDXDiscovery.getProviderLabel());
			}
			else
			{
				errorMsg = String.format(controller.getString("CITRIX_MAM_AppRemovedAlertMsg"), MDXDiscovery.getProviderLabel(), MDXDiscovery.getProviderLabel());
				ManagementHelper.checkForWipe(controller.context);
			}
			controller.alertDialog = new AlertDialogPrompt(controller.context, errorMsg, RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.exitListener, 0, null);
			break;

		case NotReadyDirectBoot:
			final String appName = this.directBootHelper.getLabel(controller.context, controller.getString("CITRIX_MAM_DefaultAppLabel"));
			final String message = String.format(controller.getString("CITRIX_MAM_ProviderNotReadyAlertMsg"), appName, MDXDiscovery.getProviderLabel());
			controller.alertDialog = new AlertDialogPrompt(controller.context, message, RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.exitListener, 0, null);
			break;

		case AppNotSubscribed:
			errorMsg = String.format(controller.getString("CITRIX_MAM_AppEntitlementRemovedAlertMsg"), MDXDiscovery.getProviderLabel());
			// Local cleanup happens only on devices that are not shared; the Quit dialog appears
			// either way.
			if (!Management.getIsSharedDevice())
			{
				controller.cleanUp();
			}
			controller.alertDialog = new AlertDialogPrompt(controller.context, errorMsg, RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), controller.quitListener, 0, null);
			break;

		case AppSvcsDisabled:
			controller.alertDialog = new AlertDialogPrompt(controller.context, controller.getString("CITRIX_MAM_APP_SVCS_DISABLED"), RHelper.get_resource("CITRIX_MAM_AlertButtonEXIT"),
					controller.quitListener, 0, null);
			break;

		// DASError values without a case here are left to the error's own handling.
		default:
			error.handle(controller);
			break;
		}
	}
}
