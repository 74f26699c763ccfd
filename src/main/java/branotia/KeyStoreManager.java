package branotia;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the keys that the device key store holds for the SDK.
 */
public final class KeyStoreManager {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    public static final String BIOMETRIC_KEY_ALIAS = "mk_biometric_key";

    public static KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // AndroidKeyStore takes no stream or password, but it must still be loaded before use.
        keyStore.load(null);
        return keyStore;
    }

    /**
     * @return the public key held under the alias, or null when the key store holds none
     */
    public static PublicKey getPublicKey(String alias) throws GeneralSecurityException, IOException {
        Certificate certificate = loadKeyStore().getCertificate(alias);
        // The key store hands out the public half through the alias's certificate.
        return certificate != null ? certificate.getPublicKey() : null;
    }

    /**
     * What the server needs to know of this device's keys.
     */
    public static JSONObject getKeyInfo(Context context, PreferenceStore prefs) throws GeneralSecurityException, IOException, JSONException {
        JSONObject keyInfo = new JSONObject();
        // Each call reloads the key store, so a key added since the last call is seen.
        keyInfo.put("has_biometric_key", loadKeyStore().containsAlias(BIOMETRIC_KEY_ALIAS));
        return keyInfo;
    }
}
