package draleVel.android.database.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The wrapper's SQLiteOpenHelper: its subclasses implement the plain onCreate/onUpgrade.
 */
public abstract class SQLiteOpenHelper extends android.database.sqlite.SQLiteOpenHelper {
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
