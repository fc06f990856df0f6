package duo.labs.webauthn.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.security.SecureRandom;

/**
 * A credential this authenticator made: its random id, the key store alias of its key pair, the
 * relying party, the user and the signature counter.
 */
@Entity(tableName = "credentials")
public class PublicKeyCredentialSource {
    private static final String KEYPAIR_PREFIX = "virgil-keypair-";
    private static final int ID_LENGTH = 32;

    @PrimaryKey(autoGenerate = true)
    public int roomUid;
    public byte[] id;
    public String keyPairAlias;
    public String rpId;
    public byte[] userHandle;
    public String userDisplayName;
    public String otherUI;
    public int keyUseCounter;

    @Ignore
    public String type = "public-key";

    public PublicKeyCredentialSource(String rpId, byte[] userHandle, String userDisplayName) {
        this.rpId = rpId;
        this.userHandle = userHandle;
        this.userDisplayName = userDisplayName;
        this.id = new byte[ID_LENGTH];
        new SecureRandom().nextBytes(this.id);
        this.keyPairAlias = KEYPAIR_PREFIX + android.util.Base64.encodeToString(id, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
        this.keyUseCounter = 1;
    }
}
