/*
 * Accepted currencies with numeric codes as strings; INR is the only one.
 */
package branotia;

public enum Currency {
    INR("356");

    /**
     * ISO 4217 numeric code
     */
    public final String code;

    Currency(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
