/*
 * Keeps a single Room database per process, named "credentialmetadata", whose only entity is the
 * credential source; getDatabase builds it on first call and returns the same instance after that.
 */
package duo.labs.webauthn.util.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import duo.labs.webauthn.models.PublicKeyCredentialSource;

/** The authenticator's credential store (Room; CredentialDatabase_Impl is its generated form). */
@Database(entities = {PublicKeyCredentialSource.class}, version = 1, exportSchema = false)
public abstract class CredentialDatabase extends RoomDatabase {
    private static final String NAME = "credentialmetadata";
    private static CredentialDatabase sInstance;

    // Synchronized so that two first callers cannot build two databases. The application context
    // is kept so the database does not hold on to the caller's activity.
    public static synchronized CredentialDatabase getDatabase(Context context) {
        if (sInstance == null) {
            // allowMainThreadQueries lets DAO calls run on the main thread without Room throwing.
            sInstance = Room.databaseBuilder(context.getApplicationContext(), CredentialDatabase.class, NAME)
                    .allowMainThreadQueries()
                    .build();
        }
        return sInstance;
    }

    public abstract CredentialDao credentialDao();
}
