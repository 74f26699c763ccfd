/*
 * Plain holder for the bank's details in a payment request; nothing is checked, so unset numbers
 * stay 0 and the name stays null.
 */
package branotia;

public class BankInfo {

    private String bankName;
    private int authApiVersion;
    /**
     * Selects the consent text's wording: the tests show version 1 gives a shorter sentence than
     * version 2.
     */
    private int consentStringVersion;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public int getAuthApiVersion() {
        return authApiVersion;
    }

    public void setAuthApiVersion(int authApiVersion) {
        this.authApiVersion = authApiVersion;
    }

    public int getConsentStringVersion() {
        return consentStringVersion;
    }

    public void setConsentStringVersion(int consentStringVersion) {
        this.consentStringVersion = consentStringVersion;
    }
}
