package com.pelvaro.mvpn.diagnostics;

/**
 * Simple enum to be used for getting the type of SDK the SdkFacade instance is using
 */
public enum SdkType {
	/**
	 * WorkspaceSdkFacade always reports WORKSPACESDK.
	 */
	MAMSDK,
	WORKSPACESDK
}
