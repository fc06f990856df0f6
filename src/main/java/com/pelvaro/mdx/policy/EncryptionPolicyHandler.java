/*
 * Checks endpoint data protection compliance and handles encryption policy errors by showing
 * dialogs or toasts on the policy host. checkEdpCompliance reports an error code for a key failure
 * or for a compliance violation that the policy does not downgrade to a warning. It stores the
 * masked compliance bits in a field. The EDPError case of handleError reads that field to build
 * its message, so the check must run before that error is handled.
 */
package com.pelvaro.mdx.policy;

import android.content.Context;
import android.widget.Toast;

import com.pelvaro.MAM.Android.ManagedApp.RHelper;
import com.pelvaro.mdx.lib.EndPointDataProtectionUtils;
import com.pelvaro.mdx.managers.AlertDialogPrompt;
import com.pelvaro.mdx.managers.PolicyManager;
import com.pelvaro.mdx.plugins.Encryption;
import com.pelvaro.mdx.plugins.Encryption.EncryptionError;
import com.pelvaro.mdx.plugins.Features;
import com.pelvaro.mdx.plugins.Logging;
import com.pelvaro.mdx.plugins.Management;

import java.util.HashMap;

public class EncryptionPolicyHandler extends PolicyHandler
{
	/**
	 * Holds the masked result of the last compliance check, shared with handleError's EDPError
	 * case; it stays 0 until a check runs.
	 */
	private int complianceResult = 0;

	public EncryptionPolicyHandler()
	{
		super(PolicyGroup.EncryptionPolicies, EncryptionError.class);
	}

	@Override
	public void checkEdpCompliance(Context context)
	{
		// A key failure is reported on its own, and no compliance check runs.
		if (Encryption.getEncryptionKeyFailure())
		{
			com.pelvaro.mdx.managers.ErrorManager.reportError(Encryption.ERROR_CODE_FAILED_TO_GET_ENCRYPTION_KEYS);
		}
		else if (Encryption.getPlugin().edpGetIsCurrentlyActive(context) || "Platform".equals(PolicyManager.getPolicyValue("EDPEncryptionRespEnum")))
		{
			final String currentPolicy = PolicyManager.getPolicyValue("EDPAppComplianceEnum");
			// Only an "Allow" policy skips the check; any other value, including null, runs it.
			if (!"Allow".equals(currentPolicy))
			{
				HashMap<String, String> flags = Features.getPlugin().getFeatureFlags(context);
				complianceResult = Encryption.getPlugin().edpCheckCompliance(context, PolicyManager.getPasscodeMode(), flags, false);
				// Mask out the flags that are not treated as a compliance violation.
				complianceResult &= ~0x41;
				if (complianceResult != 0)
				{

					// Under "Warn", a result without bit 0x10, such as 0x02, shows at most one
					// toast until the flag is set again. A result with bit 0x10, or any policy
					// other than "Warn", reports the EDP error.
					if ("Warn".equals(currentPolicy) && ((complianceResult & 0x10) == 0x0))
					{
						if (Encryption.getPlugin().edpGetComplianceWarningShowToast())
						{
							int warningId = RHelper.get_resource("CITRIX_MAM_EDP_WARNING");
							String warningMessage = context.getString(warningId);
							Toast warningMsg = Toast.makeText(context.getApplicationContext(), warningMessage, Toast.LENGTH_LONG);
							warningMsg.show();
							Encryption.getPlugin().edpSetComplianceWarningShowToast(false);
						}
					}
					else
						com.pelvaro.mdx.managers.ErrorManager.reportError(Encryption.ERROR_CODE_EDP_ERROR);
				}
			}
		}
	}

	
	@Override
	public void handleError(PolicyHost inst, PolicyError error)
	{
		// All three listeners are built for every error, whichever case runs.
		UnsupportedChangeListener changeListener = new UnsupportedChangeListener(this,inst);
		UpgradeListener upgradeListener = new UpgradeListener(this,inst);
		RestartListener restartListener = new RestartListener(this,inst);
		EncryptionError encErr = (EncryptionError) (toError(error.getErrorCode()));
		switch (encErr)
		{
		case UnsupportedPolicyChange:
			inst.show(new AlertDialogPrompt(inst.getContext(), RHelper.get_resource("CITRIX_MAM_EncryptionChangedErrorMsg"), RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"),changeListener, 0, null));
			break;
		case EncryptionInitFailed:
			// A positive upgrade time adds an Update Now button beside Quit.
			if (Management.getUpgradeAvailableTime() > 0L)
			{
				inst.show(new AlertDialogPrompt(inst.getContext(), RHelper.get_resource("CITRIX_MAM_AppUpdateGracePeriodExpiredAlertMsg"),RHelper.get_resource("CITRIX_MAM_AlertButtonUPDATENOW"), upgradeListener,
						RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"),changeListener));
			}
			else
			{
				inst.show(new AlertDialogPrompt(inst.getContext(), RHelper.get_resource("CITRIX_MAM_EncryptionInitFailedErrorMsg"), 
						RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"),changeListener, 0, null));
			}
			break;
		case FailedToGetKeys:
			KeyRetryListener retryListener = new KeyRetryListener(this,inst);
			inst.show(new AlertDialogPrompt(inst.getContext(), RHelper.get_resource("CITRIX_MAM_FAILED_TO_GET_ENCRYPTION_KEYS"), RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"),retryListener, 0, null));
			break;
		case FeatureChangeRequiringRestart:
			inst.show(new AlertDialogPrompt(inst.getContext(), RHelper.get_resource("CITRIX_MAM_RESTART_APP_FEATURE_MSG"), RHelper.get_resource("CITRIX_MAM_AlertButtonOK"), restartListener, 0, null));
			break;
		case EDPWarning:
			Logging.getPlugin().Debug8("MDX-PolicyManager", "Handling EDP Warning ErrorCode");
			// Clears the toast flag and the warning code before finishing the host, so the warning
			// is not shown again from the compliance check.
			Encryption.getPlugin().edpSetComplianceWarningShowToast(false);
			int warningId = RHelper.get_resource("CITRIX_MAM_EDP_WARNING");
			String warningMessage = inst.getContext().getString(warningId);
			Toast warningMsg = Toast.makeText(inst.getContext().getApplicationContext(), warningMessage, Toast.LENGTH_LONG);
			warningMsg.show();
			com.pelvaro.mdx.managers.ErrorManager.clearError(Encryption.ERROR_CODE_EDP_WARNING);
			inst.finish();
			break;
		case EDPError:
			// Uses the bits stored by the last checkEdpCompliance call.
			String edpMessage = EndPointDataProtectionUtils.edpGetComplianceMessage(inst.getContext(), complianceResult);
			EdpErrorListener listener = new EdpErrorListener(this);
			inst.show(new AlertDialogPrompt(inst.getContext(), edpMessage, RHelper.get_resource("CITRIX_MAM_AlertButtonQUIT"), listener, 0, null));
			break;
		default: 
			error.handle(inst);
			break;
		}

	}
}
