package branotia;

/**
 * The outcome of a consent submission: status 0 for success, 1 for failure, with a code telling
 * why.
 */
public class ConsentResult {

    public final int status;
    /**
     * Zero when the server reply carries no code field.
     */
    public final int code;

    /**
     * ConsentService fills this from the reply's status and code fields.
     */
    public ConsentResult(int status, int code) {
        this.status = status;
        this.code = code;
    }
}
