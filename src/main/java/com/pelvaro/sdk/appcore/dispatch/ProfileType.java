/*
 * Management categories carried by AdminProfile; EnterpriseProfileResolver never returns
 * DEDICATED_DEVICE.
 */
package com.pelvaro.sdk.appcore.dispatch;

public enum ProfileType {
	PERSONAL,
	WORK,
	DEVICE_OWNER,
	DEDICATED_DEVICE,
	LEGACY_DEVICE_ADMIN
}
