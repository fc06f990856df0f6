package citrix.android.content;

/**
 * Static calls on {@link android.content.CursorLoader}: each takes the receiver first and makes the same call on it.
 */
public final class CursorLoader {
    private CursorLoader() {
    }

    public static android.content.CursorLoader createObject(android.content.Context arg0, android.net.Uri arg1, java.lang.String[] arg2, java.lang.String arg3, java.lang.String[] arg4, java.lang.String arg5) {
        return new android.content.CursorLoader(arg0, arg1, arg2, arg3, arg4, arg5);
    }
}
