/*
 * Persists and reads credential records in the SQLite table `credentials` through Room, mapping
 * each column to a field of PublicKeyCredentialSource. Each write method runs one prepared
 * statement inside its own transaction, so a failing statement leaves the table unchanged. The
 * read methods bind their argument, run a SELECT, and copy every cursor row into a new object
 * built from rpId, userHandle and userDisplayName, then fill the remaining fields by assignment.
 * getAllLive wraps the same row mapping in LiveData that re-queries whenever the table changes.
 * Every method works against the single RoomDatabase handed to the constructor.
 */
package duo.labs.webauthn.util.database;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import duo.labs.webauthn.models.PublicKeyCredentialSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Concrete DAO for CredentialDao; the three adapters are built once in the constructor and reused
 * by every insert, delete and update call.
 */
public class CredentialDao_Impl extends CredentialDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfPublicKeyCredentialSource;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPublicKeyCredentialSource;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPublicKeyCredentialSource;
  public CredentialDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: its statement is prepared from createQuery and bind fills it per entity.
    this.__insertionAdapterOfPublicKeyCredentialSource = new EntityInsertionAdapter<PublicKeyCredentialSource>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL in roomUid when the object still holds 0, so an unsaved object
        // with roomUid 0 goes in as NULL while one with roomUid 5 goes in as 5. OR ABORT makes a
        // constraint violation fail the statement with an exception instead of replacing the
        // existing row.
        return "INSERT OR ABORT INTO `credentials`(`roomUid`,`id`,`keyPairAlias`,`rpId`,`userHandle`,`userDisplayName`,`otherUI`,`keyUseCounter`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PublicKeyCredentialSource value) {
        // Placeholder numbers follow the column list: 1 roomUid, 2 id, 3 keyPairAlias, 4 rpId, 5
        // userHandle, 6 userDisplayName, 7 otherUI, 8 keyUseCounter. Reference fields are checked
        // for null and bound as NULL; the two numeric fields are bound directly.
        stmt.bindLong(1, value.roomUid);
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.id);
        }
        if (value.keyPairAlias == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.keyPairAlias);
        }
        if (value.rpId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.rpId);
        }
        if (value.userHandle == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.userHandle);
        }
        if (value.userDisplayName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.userDisplayName);
        }
        if (value.otherUI == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.otherUI);
        }
        stmt.bindLong(8, value.keyUseCounter);
      }
    };
    // Delete adapter: the row is found by roomUid alone, so the other fields of the passed object
    // play no part, and an object whose roomUid matches no row deletes nothing.
    this.__deletionAdapterOfPublicKeyCredentialSource = new EntityDeletionOrUpdateAdapter<PublicKeyCredentialSource>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `credentials` WHERE `roomUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PublicKeyCredentialSource value) {
        stmt.bindLong(1, value.roomUid);
      }
    };
    this.__updateAdapterOfPublicKeyCredentialSource = new EntityDeletionOrUpdateAdapter<PublicKeyCredentialSource>(__db) {
      @Override
      public String createQuery() {
        // Update rewrites every column, including roomUid, but the WHERE clause takes the same
        // roomUid value, so the key itself never changes through this statement.
        return "UPDATE OR ABORT `credentials` SET `roomUid` = ?,`id` = ?,`keyPairAlias` = ?,`rpId` = ?,`userHandle` = ?,`userDisplayName` = ?,`otherUI` = ?,`keyUseCounter` = ? WHERE `roomUid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PublicKeyCredentialSource value) {
        stmt.bindLong(1, value.roomUid);
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.id);
        }
        if (value.keyPairAlias == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.keyPairAlias);
        }
        if (value.rpId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.rpId);
        }
        if (value.userHandle == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.userHandle);
        }
        if (value.userDisplayName == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.userDisplayName);
        }
        if (value.otherUI == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.otherUI);
        }
        stmt.bindLong(8, value.keyUseCounter);
        // Placeholder 9 repeats roomUid for the WHERE clause; if no row has that key, the update
        // changes nothing and raises no error.
        stmt.bindLong(9, value.roomUid);
      }
    };
  }

  @Override
  public void insert(final PublicKeyCredentialSource credential) {
    // setTransactionSuccessful is reached only when the adapter returns normally; endTransaction
    // in finally then commits, or rolls back if an exception skipped that call.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPublicKeyCredentialSource.insert(credential);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PublicKeyCredentialSource credential) {
    __db.beginTransaction();
    try {
      // handle binds this one entity and runs the DELETE statement.
      __deletionAdapterOfPublicKeyCredentialSource.handle(credential);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PublicKeyCredentialSource credential) {
    __db.beginTransaction();
    try {
      // Same transaction pattern as delete, running the UPDATE statement for this entity.
      __updateAdapterOfPublicKeyCredentialSource.handle(credential);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int incrementUseCounter(final PublicKeyCredentialSource credential) {
    __db.beginTransaction();
    try {
      // The superclass method runs inside this transaction, so all the database work it does
      // commits together or is rolled back together if it throws; its result is returned only
      // after the commit is marked.
      int _result = super.incrementUseCounter(credential);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<PublicKeyCredentialSource>> getAllLive() {
    final String _sql = "SELECT * FROM credentials";
    // No placeholders, so the query is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs when the LiveData first becomes active and again after each invalidate,
    // delivering a fresh list each time.
    return new ComputableLiveData<List<PublicKeyCredentialSource>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<PublicKeyCredentialSource> compute() {
        // The observer is created and registered lazily on the first compute and only once; later
        // recomputes reuse it.
        if (_observer == null) {
          // Watches the `credentials` table; any write to it calls invalidate, which schedules
          // another compute.
          _observer = new InvalidationTracker.Observer("credentials") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          // Registered weakly so the tracker's reference does not keep this LiveData reachable on
          // its own.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
          // The cursor is closed after each compute, but the statement is kept for the next
          // recompute, so it is not released here.
          final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query; a missing column makes
          // getColumnIndexOrThrow throw instead of reading the wrong field.
          final int _cursorIndexOfRoomUid = _cursor.getColumnIndexOrThrow("roomUid");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfKeyPairAlias = _cursor.getColumnIndexOrThrow("keyPairAlias");
          final int _cursorIndexOfRpId = _cursor.getColumnIndexOrThrow("rpId");
          final int _cursorIndexOfUserHandle = _cursor.getColumnIndexOrThrow("userHandle");
          final int _cursorIndexOfUserDisplayName = _cursor.getColumnIndexOrThrow("userDisplayName");
          final int _cursorIndexOfOtherUI = _cursor.getColumnIndexOrThrow("otherUI");
          final int _cursorIndexOfKeyUseCounter = _cursor.getColumnIndexOrThrow("keyUseCounter");
          // The list is sized to the row count up front; an empty table yields an empty list,
          // never null.
          final List<PublicKeyCredentialSource> _result = new ArrayList<PublicKeyCredentialSource>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PublicKeyCredentialSource _item;
            final String _tmpRpId;
            _tmpRpId = _cursor.getString(_cursorIndexOfRpId);
            final byte[] _tmpUserHandle;
            _tmpUserHandle = _cursor.getBlob(_cursorIndexOfUserHandle);
            final String _tmpUserDisplayName;
            _tmpUserDisplayName = _cursor.getString(_cursorIndexOfUserDisplayName);
            // The constructor takes rpId, userHandle and userDisplayName, so those three are read
            // first and the other columns are copied into fields afterwards.
            _item = new PublicKeyCredentialSource(_tmpRpId,_tmpUserHandle,_tmpUserDisplayName);
            // roomUid is read with getInt, the same key the delete and update statements bind.
            _item.roomUid = _cursor.getInt(_cursorIndexOfRoomUid);
            final byte[] _tmpUid;
            _tmpUid = _cursor.getBlob(_cursorIndexOfId);
            _item.id = _tmpUid;
            final String _tmpKeyPairAlias;
            _tmpKeyPairAlias = _cursor.getString(_cursorIndexOfKeyPairAlias);
            _item.keyPairAlias = _tmpKeyPairAlias;
            final String _tmpOtherUI;
            _tmpOtherUI = _cursor.getString(_cursorIndexOfOtherUI);
            _item.otherUI = _tmpOtherUI;
            final int _tmpKeyUseCounter;
            _tmpKeyUseCounter = _cursor.getInt(_cursorIndexOfKeyUseCounter);
            _item.keyUseCounter = _tmpKeyUseCounter;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this LiveData object is finalized, since compute may
        // reuse it any number of times.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<PublicKeyCredentialSource> getAll() {
    // Same row mapping as getAllLive but run once; an empty table returns an empty list.
    final String _sql = "SELECT * FROM credentials";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoomUid = _cursor.getColumnIndexOrThrow("roomUid");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfKeyPairAlias = _cursor.getColumnIndexOrThrow("keyPairAlias");
      final int _cursorIndexOfRpId = _cursor.getColumnIndexOrThrow("rpId");
      final int _cursorIndexOfUserHandle = _cursor.getColumnIndexOrThrow("userHandle");
      final int _cursorIndexOfUserDisplayName = _cursor.getColumnIndexOrThrow("userDisplayName");
      final int _cursorIndexOfOtherUI = _cursor.getColumnIndexOrThrow("otherUI");
      final int _cursorIndexOfKeyUseCounter = _cursor.getColumnIndexOrThrow("keyUseCounter");
      final List<PublicKeyCredentialSource> _result = new ArrayList<PublicKeyCredentialSource>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PublicKeyCredentialSource _item;
        final String _tmpRpId;
        _tmpRpId = _cursor.getString(_cursorIndexOfRpId);
        final byte[] _tmpUserHandle;
        _tmpUserHandle = _cursor.getBlob(_cursorIndexOfUserHandle);
        final String _tmpUserDisplayName;
        _tmpUserDisplayName = _cursor.getString(_cursorIndexOfUserDisplayName);
        _item = new PublicKeyCredentialSource(_tmpRpId,_tmpUserHandle,_tmpUserDisplayName);
        _item.roomUid = _cursor.getInt(_cursorIndexOfRoomUid);
        final byte[] _tmpUid;
        _tmpUid = _cursor.getBlob(_cursorIndexOfId);
        _item.id = _tmpUid;
        final String _tmpKeyPairAlias;
        _tmpKeyPairAlias = _cursor.getString(_cursorIndexOfKeyPairAlias);
        _item.keyPairAlias = _tmpKeyPairAlias;
        final String _tmpOtherUI;
        _tmpOtherUI = _cursor.getString(_cursorIndexOfOtherUI);
        _item.otherUI = _tmpOtherUI;
        final int _tmpKeyUseCounter;
        _tmpKeyUseCounter = _cursor.getInt(_cursorIndexOfKeyUseCounter);
        _item.keyUseCounter = _tmpKeyUseCounter;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // This statement is used only for this call, so it is released together with the cursor.
      _statement.release();
    }
  }

  @Override
  public List<PublicKeyCredentialSource> getAllByRpId(final String rpId) {
    final String _sql = "SELECT * FROM credentials WHERE rpId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null rpId binds NULL, and the SQL comparison rpId = NULL is never true, so a null argument
    // returns an empty list.
    if (rpId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, rpId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoomUid = _cursor.getColumnIndexOrThrow("roomUid");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfKeyPairAlias = _cursor.getColumnIndexOrThrow("keyPairAlias");
      final int _cursorIndexOfRpId = _cursor.getColumnIndexOrThrow("rpId");
      final int _cursorIndexOfUserHandle = _cursor.getColumnIndexOrThrow("userHandle");
      final int _cursorIndexOfUserDisplayName = _cursor.getColumnIndexOrThrow("userDisplayName");
      final int _cursorIndexOfOtherUI = _cursor.getColumnIndexOrThrow("otherUI");
      final int _cursorIndexOfKeyUseCounter = _cursor.getColumnIndexOrThrow("keyUseCounter");
      // Each row whose rpId equals the argument is mapped exactly as in getAll.
      final List<PublicKeyCredentialSource> _result = new ArrayList<PublicKeyCredentialSource>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PublicKeyCredentialSource _item;
        final String _tmpRpId;
        _tmpRpId = _cursor.getString(_cursorIndexOfRpId);
        final byte[] _tmpUserHandle;
        _tmpUserHandle = _cursor.getBlob(_cursorIndexOfUserHandle);
        final String _tmpUserDisplayName;
        _tmpUserDisplayName = _cursor.getString(_cursorIndexOfUserDisplayName);
        _item = new PublicKeyCredentialSource(_tmpRpId,_tmpUserHandle,_tmpUserDisplayName);
        _item.roomUid = _cursor.getInt(_cursorIndexOfRoomUid);
        final byte[] _tmpUid;
        _tmpUid = _cursor.getBlob(_cursorIndexOfId);
        _item.id = _tmpUid;
        final String _tmpKeyPairAlias;
        _tmpKeyPairAlias = _cursor.getString(_cursorIndexOfKeyPairAlias);
        _item.keyPairAlias = _tmpKeyPairAlias;
        final String _tmpOtherUI;
        _tmpOtherUI = _cursor.getString(_cursorIndexOfOtherUI);
        _item.otherUI = _tmpOtherUI;
        final int _tmpKeyUseCounter;
        _tmpKeyUseCounter = _cursor.getInt(_cursorIndexOfKeyUseCounter);
        _item.keyUseCounter = _tmpKeyUseCounter;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PublicKeyCredentialSource getById(final byte[] uid) {
    // The id column is compared as a blob, so a match needs the same bytes in the same order;
    // LIMIT 1 returns at most one row.
    final String _sql = "SELECT * FROM credentials WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      // The byte array is bound as a BLOB to match how insert stores the id column.
      _statement.bindBlob(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRoomUid = _cursor.getColumnIndexOrThrow("roomUid");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfKeyPairAlias = _cursor.getColumnIndexOrThrow("keyPairAlias");
      final int _cursorIndexOfRpId = _cursor.getColumnIndexOrThrow("rpId");
      final int _cursorIndexOfUserHandle = _cursor.getColumnIndexOrThrow("userHandle");
      final int _cursorIndexOfUserDisplayName = _cursor.getColumnIndexOrThrow("userDisplayName");
      final int _cursorIndexOfOtherUI = _cursor.getColumnIndexOrThrow("otherUI");
      final int _cursorIndexOfKeyUseCounter = _cursor.getColumnIndexOrThrow("keyUseCounter");
      final PublicKeyCredentialSource _result;
      // moveToFirst is false when nothing matched, including when uid is null, because id = NULL
      // never matches.
      if(_cursor.moveToFirst()) {
        final String _tmpRpId;
        _tmpRpId = _cursor.getString(_cursorIndexOfRpId);
        final byte[] _tmpUserHandle;
        _tmpUserHandle = _cursor.getBlob(_cursorIndexOfUserHandle);
        final String _tmpUserDisplayName;
        _tmpUserDisplayName = _cursor.getString(_cursorIndexOfUserDisplayName);
        _result = new PublicKeyCredentialSource(_tmpRpId,_tmpUserHandle,_tmpUserDisplayName);
        _result.roomUid = _cursor.getInt(_cursorIndexOfRoomUid);
        final byte[] _tmpUid;
        _tmpUid = _cursor.getBlob(_cursorIndexOfId);
        _result.id = _tmpUid;
        final String _tmpKeyPairAlias;
        _tmpKeyPairAlias = _cursor.getString(_cursorIndexOfKeyPairAlias);
        _result.keyPairAlias = _tmpKeyPairAlias;
        final String _tmpOtherUI;
        _tmpOtherUI = _cursor.getString(_cursorIndexOfOtherUI);
        _result.otherUI = _tmpOtherUI;
        final int _tmpKeyUseCounter;
        _tmpKeyUseCounter = _cursor.getInt(_cursorIndexOfKeyUseCounter);
        _result.keyUseCounter = _tmpKeyUseCounter;
      } else {
        // Callers receive null, not an exception, when no credential has this id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getUseCounter(final int credentialId) {
    // credentialId is matched against roomUid, not the blob id column that getById searches.
    final String _sql = "SELECT keyUseCounter FROM credentials WHERE roomUid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, credentialId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Only keyUseCounter is selected, so it is read from column 0.
        _result = _cursor.getInt(0);
      } else {
        // A missing row yields 0, which cannot be told apart from a stored counter of 0; for
        // example, credentialId 42 with no row returns 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released in finally so the statement is returned even if reading the cursor throws.
      _statement.release();
    }
  }
}
