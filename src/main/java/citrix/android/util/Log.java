package citrix.android.util;

/**
 * Static calls on {@link android.util.Log}: each takes the receiver first and makes the same call on it.
 */
public final class Log {
    private Log() {
    }

    public static int e(java.lang.String arg0, java.lang.String arg1, java.lang.Throwable arg2) {
        return android.util.Log.e(arg0, arg1, arg2);
    }

    public static java.lang.String getStackTraceString(java.lang.Throwable arg0) {
        return android.util.Log.getStackTraceString(arg0);
    }

    public static int i(java.lang.String arg0, java.lang.String arg1) {
        return android.util.Log.i(arg0, arg1);
    }

    public static int println(int arg0, java.lang.String arg1, java.lang.String arg2) {
        return android.util.Log.println(arg0, arg1, arg2);
    }

    public static int w(java.lang.String arg0, java.lang.String arg1) {
        return android.util.Log.w(arg0, arg1);
    }
}
