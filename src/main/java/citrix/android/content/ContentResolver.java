/*
 * Hands each data-access call to the given ContentResolver and returns the provider's answer
 * unchanged, throwing what the platform throws.
 */
package citrix.android.content;

/**
 * Static calls on {@link android.content.ContentResolver}: each takes the receiver first and makes the same call on it.
 */
public final class ContentResolver {
    private ContentResolver() {
    }

    /**
     * The int result is the number of rows the provider reports deleted; the where string uses "?"
     * placeholders filled in order from the String array.
     */
    public static int delete(android.content.ContentResolver receiver, android.net.Uri arg0, java.lang.String arg1, java.lang.String[] arg2) {
        return receiver.delete(arg0, arg1, arg2);
    }

    public static android.net.Uri insert(android.content.ContentResolver receiver, android.net.Uri arg0, android.content.ContentValues arg1) {
        return receiver.insert(arg0, arg1);
    }

    public static java.io.InputStream openInputStream(android.content.ContentResolver receiver, android.net.Uri arg0) throws java.io.FileNotFoundException {
        return receiver.openInputStream(arg0);
    }

    /**
     * The returned Cursor can be null and, when it is not, belongs to the caller, who must close
     * it.
     */
    public static android.database.Cursor query(android.content.ContentResolver receiver, android.net.Uri arg0, java.lang.String[] arg1, java.lang.String arg2, java.lang.String[] arg3, java.lang.String arg4) {
        return receiver.query(arg0, arg1, arg2, arg3, arg4);
    }

    public static int update(android.content.ContentResolver receiver, android.net.Uri arg0, android.content.ContentValues arg1, java.lang.String arg2, java.lang.String[] arg3) {
        return receiver.update(arg0, arg1, arg2, arg3);
    }
}
