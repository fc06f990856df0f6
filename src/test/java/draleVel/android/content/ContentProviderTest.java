/*
 * Checks that a query sent through the application's ContentResolver ends up in the ctx_query hook
 * of a subclass of this package's ContentProvider. HookedProvider notes that ctx_onCreate ran and
 * answers a query with a one-row cursor holding the URI path and the first selection argument. The
 * test reads both values back through the resolver.
 */
package draleVel.android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {
    /**
     * The authority that setupContentProvider registers the provider under; the query URI must use
     * the same authority to be routed to it.
     */
    private static final String AUTHORITY = "com.pelvaro.test.hooked";

    public static class HookedProvider extends ContentProvider {
        /**
         * Set by ctx_onCreate; the test expects it to be true once the provider has been set up.
         */
        boolean created;

        @Override
        public boolean ctx_onCreate() {
            created = true;
            return true;
        }

        @Override
        public Cursor ctx_query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"path", "selection"});
            // Reads selectionArgs[0] without a check, so a query with null or empty selection
            // arguments fails here; the test always passes one.
            cursor.addRow(new Object[]{uri.getPath(), selectionArgs[0]});
            return cursor;
        }

        @Override
        public Uri ctx_insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int ctx_update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int ctx_delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void contentResolverQueryIsAnsweredByTheHook() {
        // Robolectric creates the provider, attaches it under AUTHORITY and registers it with the
        // shadow ContentResolver, so the resolver's query below reaches this instance.
        HookedProvider provider = Robolectric.setupContentProvider(HookedProvider.class, AUTHORITY);

        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + AUTHORITY + "/tokens"), null, "id = ?", new String[]{"7"}, null)) {
            assertTrue(provider.created);
            assertTrue(cursor.moveToFirst());
            assertEquals("/tokens", cursor.getString(0));
            assertEquals("7", cursor.getString(1));
        }
    }
}
