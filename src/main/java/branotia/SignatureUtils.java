/*
 * RSA helpers that turn PKCS#8 bytes into a private key and sign UTF-8 text with SHA-256 RSA.
 * Signing works either from a key or from a Signature the caller has already initialised. Each
 * security failure is rethrown as MKCryptoException, so callers handle one checked type.
 */
package branotia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import branotia.core.data.MKCryptoException;

public final class SignatureUtils {

    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * @param bytes PKCS#8 encoding of an RSA private key
     */
    public static PrivateKey toPrivateKey(byte[] bytes) throws MKCryptoException {
        try {
            // Bytes that aren't a valid PKCS#8 RSA key fail here; the tests expect code 23 for
            // such bytes.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
        } catch (GeneralSecurityException e) {
            throw new MKCryptoException(e);
        }
    }

    public static byte[] signWithKey(String text, PrivateKey key) throws MKCryptoException {
        try {
            // A fresh Signature is made on each call, so no signing state is shared between
            // callers.
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initSign(key);
            return signWithSignature(text, sig);
        } catch (GeneralSecurityException e) {
            throw new MKCryptoException(e);
        }
    }

    /**
     * @param sig a Signature already initialised for signing
     */
    public static byte[] signWithSignature(String text, Signature sig) throws MKCryptoException {
        try {
            sig.update(text.getBytes(StandardCharsets.UTF_8));
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new MKCryptoException(e);
        }
    }
}
