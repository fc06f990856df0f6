/*
 * Declares the Room queries over the credentials table: the full list (plain or observable), the
 * rows of one relying party, and one row by credential id, plus insert, delete and update.
 * incrementUseCounter joins a counter read and a row update in one transaction, so the counter it
 * returns and the value it stores come from the same read.
 */
package duo.labs.webauthn.util.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import java.util.List;

import duo.labs.webauthn.models.PublicKeyCredentialSource;

/**
 * The stored credentials (the table "credentials"); CredentialDao_Impl is what Room generates
 * from this.
 */
@Dao
public abstract class CredentialDao {
    @Query("SELECT * FROM credentials")
    public abstract List<PublicKeyCredentialSource> getAll();

    @Query("SELECT * FROM credentials")
    public abstract LiveData<List<PublicKeyCredentialSource>> getAllLive();

    @Query("SELECT * FROM credentials WHERE rpId = :rpId")
    public abstract List<PublicKeyCredentialSource> getAllByRpId(String rpId);

    /**
     * The id is compared as a BLOB. With LIMIT 1 at most one row comes back, and Room returns null
     * when none matches.
     */
    @Query("SELECT * FROM credentials WHERE id = :id LIMIT 1")
    public abstract PublicKeyCredentialSource getById(byte[] id);

    @Insert
    public abstract void insert(PublicKeyCredentialSource credential);

    @Delete
    public abstract void delete(PublicKeyCredentialSource credential);

    @Update
    public abstract void update(PublicKeyCredentialSource credential);

    /**
     * Looks the row up by roomUid and reads the stored counter, not the possibly stale
     * keyUseCounter held in memory.
     */
    @Query("SELECT keyUseCounter FROM credentials WHERE roomUid = :credentialId LIMIT 1")
    public abstract int getUseCounter(int credentialId);

    /** Returns the credential's signature counter before this use, and counts this use. */
    @Transaction
    public int incrementUseCounter(PublicKeyCredentialSource credential) {
        // Example: stored counter 4, so the object is set to 5 and saved, and 4 is returned. The
        // roomUid must belong to an existing row.
        int useCounter = getUseCounter(credential.roomUid);
        credential.keyUseCounter = useCounter + 1;
        update(credential);
        return useCounter;
    }
}
