/*
 * Finds which installed build of a file-sharing app can receive a file. It probes fixed activity
 * components through the package manager in a set order, and a NameNotFoundException moves the
 * probe to the next candidate, with null meaning none is installed. getSharefileIntent then builds
 * a view intent that hands a file path to the component that was found. getFilenameKey exposes the
 * extra key that carries the path, and isMailSFIntent recognizes intents aimed at one fixed mail
 * component.
 */
package com.pelvaro.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class SharefileUtils {

	public static final String SF_PACKAGE_NAME   = "com.sharefile.mobile";
	public static final String SF_TABLET_PACKAGE_NAME   = "com.sharefile.mobile.tablet";
	/**
	 * The extra key that carries the file path in getSharefileIntent; it is private, so readers
	 * get it through getFilenameKey.
	 */
	private static final String SF_KEY = "com.sharefile.mobile.shared.fileName";
	public static final String SF_XENMOBILE_PACKAGE_NAME = "com.sharefile.xenmobile";
	public static final String SF_NON_XENMOBILE_PACKAGE_NAME = "com.pelvaro.sharefile";
	/**
	 * All four probe targets share the same activity class and differ only in their package.
	 */
	public static final ComponentName SF_PHONE	= new ComponentName(SF_PACKAGE_NAME, "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
	public static final ComponentName SF_TABLET	= new ComponentName(SF_TABLET_PACKAGE_NAME, "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
	public static final ComponentName SF_PLAYSTORE = new ComponentName(SF_XENMOBILE_PACKAGE_NAME, "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
	public static final ComponentName SF_NON_XENMOBILE = new ComponentName(SF_NON_XENMOBILE_PACKAGE_NAME, "com.sharefile.mobile.tablet.activities.SFMdxModeAccountSelectActivity");
	public static final ComponentName SECURE_MAIL_SF_COMPONENT = new ComponentName("com.pelvaro.mail.droid", "com.pelvaro.email.activity.AttachFromShareFile");

	public static boolean isShareFileAccessGranted(Context mContext) {
	      ComponentName sfComponent = getShareFileComponent(mContext);
	      // True exactly when the one-argument getShareFileComponent finds an installed candidate.
	      return(sfComponent !=null );
	}
	
	/**
	 * Probes the phone component first and then the tablet one, and the first getActivityInfo that
	 * does not throw wins. For example, with only the tablet package installed this returns
	 * SF_TABLET, and with neither installed it returns null.
	 */
	public static ComponentName getShareFileComponent(Context mContext) {
		ComponentName sfComponent = null;
		PackageManager pm = citrix.android.content.Context.getPackageManager(mContext);
		try {
			sfComponent = SF_PHONE;
			// The returned info is ignored; the call is made only to learn whether it throws
			// NameNotFoundException.
			citrix.android.content.pm.PackageManager.getActivityInfo(pm, sfComponent ,PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			try{
				 sfComponent = SF_TABLET;
				citrix.android.content.pm.PackageManager.getActivityInfo(pm, sfComponent ,PackageManager.GET_META_DATA);
			}catch (PackageManager.NameNotFoundException e2) { 
				sfComponent = null;
			}
		}
		return sfComponent;
	}

	/**
	 * With the flag true, it probes the store package and then the non-enterprise package instead
	 * of the phone and tablet pair. With false, it falls back to the one-argument probe. The
	 * Boolean is unboxed, so passing null throws NullPointerException.
	 */
	public static ComponentName getShareFileComponent(Context mContext, Boolean isShareFileLaunchedFromPlayStore) {
		ComponentName sfComponent = null;
		if(isShareFileLaunchedFromPlayStore) {
			PackageManager pm = citrix.android.content.Context.getPackageManager(mContext);
			try {
				sfComponent = SF_PLAYSTORE;
				citrix.android.content.pm.PackageManager.getActivityInfo(pm, sfComponent ,PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				try{
					sfComponent = SF_NON_XENMOBILE;
					citrix.android.content.pm.PackageManager.getActivityInfo(pm, sfComponent ,PackageManager.GET_META_DATA);
				}catch (PackageManager.NameNotFoundException e2) {
					sfComponent = null;
				}
			}
		} else {
			sfComponent = getShareFileComponent(mContext);
		}
		return sfComponent;
	}

	public static Intent getSharefileIntent(Context context, Intent originalIntent, String filePath) {
		ComponentName sfComponent = getShareFileComponent(context);
		Intent intent = null;
		// The intent is built only when a target exists, so callers get null otherwise and must
		// check for it.
		if (sfComponent != null) {
			intent = citrix.android.content.Intent.createObject(Intent.ACTION_VIEW);
			citrix.android.content.Intent.setComponent(intent, sfComponent); 
			// The data Uri is copied from the original intent so that the target opens the same
			// content, and the read grant below lets it read that Uri. setFlags replaces any flags
			// already set on the new intent.
			citrix.android.content.Intent.setData(intent, citrix.android.content.Intent.getData(originalIntent));
			citrix.android.content.Intent.putExtra(intent, SF_KEY, filePath);
			citrix.android.content.Intent.setFlags(intent, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return intent;
	}
	
	public static boolean isMailSFIntent(Intent intent){
		// Compares against the explicit component set on the intent, so an intent with no
		// component gives false.
		return SECURE_MAIL_SF_COMPONENT.equals(citrix.android.content.Intent.getComponent(intent));
	}
	
	public static String getFilenameKey(){
		return SF_KEY;
	}
}
