/*
 * Each method is a one-line pass-through to the given Context, so results, nulls and exceptions
 * are exactly those of the platform object; nothing is cached, and the methods can be called in
 * any order.
 */
package citrix.android.content;

/**
 * Static calls on {@link android.content.Context}: each takes the receiver first and makes the same call on it.
 */
public final class Context {
    /**
     * Private, so no instance is ever made.
     */
    private Context() {
    }

    /**
     * Returns a new Context whose resources follow the given Configuration; the receiver itself is
     * not altered.
     */
    public static android.content.Context createConfigurationContext(android.content.Context receiver, android.content.res.Configuration arg0) {
        return receiver.createConfigurationContext(arg0);
    }

    /**
     * Throws NameNotFoundException when no installed package has the given name; the int holds the
     * platform's context flags.
     */
    public static android.content.Context createPackageContext(android.content.Context receiver, java.lang.String arg0, int arg1) throws android.content.pm.PackageManager.NameNotFoundException {
        return receiver.createPackageContext(arg0, arg1);
    }

    public static android.content.Context getApplicationContext(android.content.Context receiver) {
        return receiver.getApplicationContext();
    }

    public static java.io.File getCacheDir(android.content.Context receiver) {
        return receiver.getCacheDir();
    }

    public static java.lang.ClassLoader getClassLoader(android.content.Context receiver) {
        return receiver.getClassLoader();
    }

    public static android.content.ContentResolver getContentResolver(android.content.Context receiver) {
        return receiver.getContentResolver();
    }

    /**
     * The directory is created under the app's private data if it does not exist yet, with the int
     * as its creation mode.
     */
    public static java.io.File getDir(android.content.Context receiver, java.lang.String arg0, int arg1) {
        return receiver.getDir(arg0, arg1);
    }

    public static java.io.File getFilesDir(android.content.Context receiver) {
        return receiver.getFilesDir();
    }

    /**
     * The Looper is that of the main thread, for building handlers that post work to it.
     */
    public static android.os.Looper getMainLooper(android.content.Context receiver) {
        return receiver.getMainLooper();
    }

    public static android.content.pm.PackageManager getPackageManager(android.content.Context receiver) {
        return receiver.getPackageManager();
    }

    public static java.lang.String getPackageName(android.content.Context receiver) {
        return receiver.getPackageName();
    }

    public static android.content.res.Resources getResources(android.content.Context receiver) {
        return receiver.getResources();
    }

    public static android.content.SharedPreferences getSharedPreferences(android.content.Context receiver, java.lang.String arg0, int arg1) {
        return receiver.getSharedPreferences(arg0, arg1);
    }

    public static java.lang.String getString(android.content.Context receiver, int arg0, java.lang.Object... arg1) {
        return receiver.getString(arg0, arg1);
    }

    public static java.lang.String getString(android.content.Context receiver, int arg0) {
        return receiver.getString(arg0);
    }

    /**
     * The result is an Object that the caller casts to the service type matching the name, or null
     * when the name is unknown.
     */
    public static java.lang.Object getSystemService(android.content.Context receiver, java.lang.String arg0) {
        return receiver.getSystemService(arg0);
    }

    public static android.content.res.Resources.Theme getTheme(android.content.Context receiver) {
        return receiver.getTheme();
    }

    public static void startActivity(android.content.Context receiver, android.content.Intent arg0) {
        receiver.startActivity(arg0);
    }
}
