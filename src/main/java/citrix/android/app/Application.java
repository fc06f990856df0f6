/*
 * Passes each call straight to the given Application object and returns its result as is; the
 * class holds no state.
 */
package citrix.android.app;

/**
 * Static calls on {@link android.app.Application}: each takes the receiver first and makes the same call on it.
 */
public final class Application {
    /**
     * Private, so the class is never instantiated.
     */
    private Application() {
    }

    public static android.content.Context getApplicationContext(android.app.Application receiver) {
        return receiver.getApplicationContext();
    }

    public static android.content.pm.PackageManager getPackageManager(android.app.Application receiver) {
        return receiver.getPackageManager();
    }

    public static java.lang.String getPackageName(android.app.Application receiver) {
        return receiver.getPackageName();
    }

    /**
     * The int is the mode handed to the platform; the same name reaches the same preferences file
     * on every call.
     */
    public static android.content.SharedPreferences getSharedPreferences(android.app.Application receiver, java.lang.String arg0, int arg1) {
        return receiver.getSharedPreferences(arg0, arg1);
    }

    public static java.lang.String getString(android.app.Application receiver, int arg0) {
        return receiver.getString(arg0);
    }

    /**
     * The int flags go to the platform unchanged; both registerReceiver overloads return the
     * current sticky Intent matching the filter, or null when there is none.
     */
    public static android.content.Intent registerReceiver(android.app.Application receiver, android.content.BroadcastReceiver arg0, android.content.IntentFilter arg1, int arg2) {
        return receiver.registerReceiver(arg0, arg1, arg2);
    }

    public static android.content.Intent registerReceiver(android.app.Application receiver, android.content.BroadcastReceiver arg0, android.content.IntentFilter arg1) {
        return receiver.registerReceiver(arg0, arg1);
    }
}
