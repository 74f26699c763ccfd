package branotia.core.data;

/**
 * Thrown when a key can't be read or a signature can't be made.
 */
public class MKCryptoException extends Exception {

    /**
     * Keeps the underlying security exception as the cause, so logs show it.
     */
    public MKCryptoException(Throwable cause) {
        super(cause);
    }
}
