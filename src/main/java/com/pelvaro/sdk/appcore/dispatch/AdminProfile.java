/*
 * Pairs a resolved ProfileType with the admin package it came from; only the type is exposed.
 */
package com.pelvaro.sdk.appcore.dispatch;

public class AdminProfile {

	private ProfileType profileType;
	private String packageName;

	public AdminProfile(ProfileType profileType, String packageName) {
		this.profileType = profileType;
		this.packageName = packageName;
	}

	public ProfileType getProfileType() {
		return profileType;
	}
}
