/*
 * Builds the SQLite open helper for schema version 1. It creates the credentials table and the
 * master row with the identity hash, drops only that table on a destructive rebuild, and on a
 * migration compares the real table with the expected columns, refusing to open on any difference.
 * The invalidation tracker watches the credentials table so observable queries run again after
 * writes. clearAllTables empties the table, then checkpoints and vacuums, and the DAO is built
 * lazily, once per database.
 */
package duo.labs.webauthn.util.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * CredentialDatabase as Room's compiler generates it: the "credentials" table and its DAO.
 */
public final class CredentialDatabase_Impl extends CredentialDatabase {
    /**
     * Volatile so that the double-checked locking in credentialDao publishes a fully built DAO to
     * other threads.
     */
    private volatile CredentialDao _credentialDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version passed to Delegate matches the @Database version. The two "credentials-1"
        // strings are the identity hashes checked against the master table when the database
        // opens.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Only roomUid and keyUseCounter are NOT NULL; the other columns may hold null.
                // validateMigration expects exactly this shape.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `credentials` (`roomUid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` BLOB, `keyPairAlias` TEXT, `rpId` TEXT, `userHandle` BLOB, `userDisplayName` TEXT, `otherUI` TEXT, `keyUseCounter` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single master row even if the table creation runs
                // again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'credentials-1')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `credentials`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the open handle in the base class before the invalidation tracker is set
                // up on it.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(8);
                // The Column arguments are name, type, not-null and primary-key position: roomUid
                // is key column 1, and 0 marks the columns outside the key.
                _columns.put("roomUid", new TableInfo.Column("roomUid", "INTEGER", true, 1));
                _columns.put("id", new TableInfo.Column("id", "BLOB", false, 0));
                _columns.put("keyPairAlias", new TableInfo.Column("keyPairAlias", "TEXT", false, 0));
                _columns.put("rpId", new TableInfo.Column("rpId", "TEXT", false, 0));
                _columns.put("userHandle", new TableInfo.Column("userHandle", "BLOB", false, 0));
                _columns.put("userDisplayName", new TableInfo.Column("userDisplayName", "TEXT", false, 0));
                _columns.put("otherUI", new TableInfo.Column("otherUI", "TEXT", false, 0));
                _columns.put("keyUseCounter", new TableInfo.Column("keyUseCounter", "INTEGER", true, 0));
                final TableInfo _info = new TableInfo("credentials", _columns,
                        new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existing = TableInfo.read(_db, "credentials");
                // Columns, foreign keys and indices must all match. Any difference throws, so the
                // database never opens with a schema other than the one the DAO expects.
                if (!_info.equals(_existing)) {
                    throw new IllegalStateException("Migration didn't properly handle credentials. Expected:\n" + _info + "\n Found:\n" + _existing);
                }
            }
        }, "credentials-1", "credentials-1");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The table named here is the one that observable queries such as getAllLive are notified
        // about.
        return new InvalidationTracker(this, "credentials");
    }

    @Override
    public void clearAllTables() {
        // This throws on the main thread, even though the builder allows main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // If the delete fails, setTransactionSuccessful is never reached and endTransaction
            // rolls the delete back.
            _db.execSQL("DELETE FROM `credentials`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint writes the WAL back into the database file first. VACUUM runs only
            // outside a transaction, because SQLite rejects it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CredentialDao credentialDao() {
        // The fast path reads the volatile field without taking the lock, and the lock is taken
        // only while the DAO is still null.
        if (_credentialDao != null) {
            return _credentialDao;
        }
        synchronized (this) {
            if (_credentialDao == null) {
                _credentialDao = new CredentialDao_Impl(this);
            }
            return _credentialDao;
        }
    }
}
