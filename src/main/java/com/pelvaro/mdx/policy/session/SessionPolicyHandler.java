/*
 * Handles session policy errors. An OnlineSessionRequired code runs the Management plugin's
 * session check task, shown with a checking-session message. Every other code is passed to the
 * error's own handle method.
 */
package com.pelvaro.mdx.policy.session;

import com.pelvaro.MAM.Android.ManagedApp.RHelper;
import com.pelvaro.mdx.policy.PolicyError;
import com.pelvaro.mdx.policy.PolicyHandler;
import com.pelvaro.mdx.policy.PolicyHost;
import com.pelvaro.mdx.plugins.Management;

public final class SessionPolicyHandler extends PolicyHandler
{
	public SessionPolicyHandler()
	{
		super(PolicyGroup.SessionPolicies, Management.SessionError.class);
	}
	
	@Override
	public void handleError(final PolicyHost host, final PolicyError error)
	{
		final Management plugin = Management.getPlugin();
		
		// The cast throws ClassCastException if toError yields anything other than a SessionError.
		switch ((Management.SessionError) (toError(error.getErrorCode()))) {
			
			case OnlineSessionRequired:
				
				final int resId = RHelper.get_resource("CITRIX_MAM_CHECKING_SESSION_STATE");
				host.show(plugin.getSessionCheckAsyncTask(host.getContext(), host.getHandler()), resId);
				break;
			
			default:
				
				error.handle(host);
				break;
		}
	}
}
