/*
 * Relays each query or change to the PackageManager passed in and returns its answer as is; the
 * getters that name a package or component throw NameNotFoundException when it is not installed,
 * exactly as the platform does.
 */
package citrix.android.content.pm;

/**
 * Static calls on {@link android.content.pm.PackageManager}: each takes the receiver first and makes the same call on it.
 */
public final class PackageManager {
    private PackageManager() {
    }

    /**
     * The first string is the permission and the second the package; the result is
     * PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(android.content.pm.PackageManager receiver, java.lang.String arg0, java.lang.String arg1) {
        return receiver.checkPermission(arg0, arg1);
    }

    /**
     * The int is a bit set of GET_ flags asking for extra fields; 0 returns the basic info only.
     */
    public static android.content.pm.ActivityInfo getActivityInfo(android.content.pm.PackageManager receiver, android.content.ComponentName arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return receiver.getActivityInfo(arg0, arg1);
    }

    public static android.content.pm.ApplicationInfo getApplicationInfo(android.content.pm.PackageManager receiver, java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return receiver.getApplicationInfo(arg0, arg1);
    }

    public static java.lang.CharSequence getApplicationLabel(android.content.pm.PackageManager receiver, android.content.pm.ApplicationInfo arg0) {
        return receiver.getApplicationLabel(arg0);
    }

    public static java.util.List<android.content.pm.PackageInfo> getInstalledPackages(android.content.pm.PackageManager receiver, int arg0) {
        return receiver.getInstalledPackages(arg0);
    }

    public static java.lang.String getInstallerPackageName(android.content.pm.PackageManager receiver, java.lang.String arg0) {
        return receiver.getInstallerPackageName(arg0);
    }

    /**
     * Returns null when no package has this uid.
     */
    public static java.lang.String getNameForUid(android.content.pm.PackageManager receiver, int arg0) {
        return receiver.getNameForUid(arg0);
    }

    public static android.content.pm.PackageInfo getPackageInfo(android.content.pm.PackageManager receiver, java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return receiver.getPackageInfo(arg0, arg1);
    }

    public static java.util.List<android.content.pm.ResolveInfo> queryIntentActivities(android.content.pm.PackageManager receiver, android.content.Intent arg0, int arg1) {
        return receiver.queryIntentActivities(arg0, arg1);
    }

    /**
     * Returns null when no activity matches the Intent, whereas queryIntentActivities above
     * returns an empty list instead.
     */
    public static android.content.pm.ResolveInfo resolveActivity(android.content.pm.PackageManager receiver, android.content.Intent arg0, int arg1) {
        return receiver.resolveActivity(arg0, arg1);
    }

    /**
     * The string is the provider authority; null comes back when none matches.
     */
    public static android.content.pm.ProviderInfo resolveContentProvider(android.content.pm.PackageManager receiver, java.lang.String arg0, int arg1) {
        return receiver.resolveContentProvider(arg0, arg1);
    }

    public static android.content.pm.ResolveInfo resolveService(android.content.pm.PackageManager receiver, android.content.Intent arg0, int arg1) {
        return receiver.resolveService(arg0, arg1);
    }

    /**
     * The first int is the new enabled state and the second the flags, such as DONT_KILL_APP to
     * keep the app running when the state changes.
     */
    public static void setComponentEnabledSetting(android.content.pm.PackageManager receiver, android.content.ComponentName arg0, int arg1, int arg2) {
        receiver.setComponentEnabledSetting(arg0, arg1, arg2);
    }
}
