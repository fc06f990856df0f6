/*
 * Forwards each call unchanged to the Activity passed as the first argument, so the caller gets
 * exactly the platform's result and exceptions. No state is kept between calls and no order of
 * calls is needed; a null receiver fails with a NullPointerException before any platform code
 * runs.
 */
package citrix.android.app;

/**
 * Static calls on {@link android.app.Activity}: each takes the receiver first and makes the same call on it.
 */
public final class Activity {
    /**
     * Private, so the class is only a holder of static methods and is never built.
     */
    private Activity() {
    }

    /**
     * The result is the platform's grant value, PackageManager.PERMISSION_GRANTED or
     * PERMISSION_DENIED, for this one permission name.
     */
    public static int checkSelfPermission(android.app.Activity receiver, java.lang.String arg0) {
        return receiver.checkSelfPermission(arg0);
    }

    public static android.content.Context getApplicationContext(android.app.Activity receiver) {
        return receiver.getApplicationContext();
    }

    public static java.io.File getCacheDir(android.app.Activity receiver) {
        return receiver.getCacheDir();
    }

    public static android.content.ContentResolver getContentResolver(android.app.Activity receiver) {
        return receiver.getContentResolver();
    }

    public static java.io.File getDir(android.app.Activity receiver, java.lang.String arg0, int arg1) {
        return receiver.getDir(arg0, arg1);
    }

    /**
     * The platform returns null when shared storage is not available, so callers must check before
     * using the File.
     */
    public static java.io.File getExternalFilesDir(android.app.Activity receiver, java.lang.String arg0) {
        return receiver.getExternalFilesDir(arg0);
    }

    public static java.io.File getFilesDir(android.app.Activity receiver) {
        return receiver.getFilesDir();
    }

    public static android.content.pm.PackageManager getPackageManager(android.app.Activity receiver) {
        return receiver.getPackageManager();
    }

    public static java.lang.String getPackageName(android.app.Activity receiver) {
        return receiver.getPackageName();
    }

    public static android.content.res.Resources getResources(android.app.Activity receiver) {
        return receiver.getResources();
    }

    /**
     * The varargs reach the platform as one array and fill the format specifiers of the string
     * resource; the getString overload below is for strings with no format arguments.
     */
    public static java.lang.String getString(android.app.Activity receiver, int arg0, java.lang.Object... arg1) {
        return receiver.getString(arg0, arg1);
    }

    public static java.lang.String getString(android.app.Activity receiver, int arg0) {
        return receiver.getString(arg0);
    }

    public static java.lang.Object getSystemService(android.app.Activity receiver, java.lang.String arg0) {
        return receiver.getSystemService(arg0);
    }

    public static android.content.res.Resources.Theme getTheme(android.app.Activity receiver) {
        return receiver.getTheme();
    }

    public static void grantUriPermission(android.app.Activity receiver, java.lang.String arg0, android.net.Uri arg1, int arg2) {
        receiver.grantUriPermission(arg0, arg1, arg2);
    }

    public static void setTheme(android.app.Activity receiver, int arg0) {
        receiver.setTheme(arg0);
    }

    /**
     * The request code comes back in onActivityResult of this receiver, so it must be distinct for
     * each kind of request the activity starts.
     */
    public static void startActivityForResult(android.app.Activity receiver, android.content.Intent arg0, int arg1) {
        receiver.startActivityForResult(arg0, arg1);
    }

    public static void startActivity(android.app.Activity receiver, android.content.Intent arg0) {
        receiver.startActivity(arg0);
    }
}
