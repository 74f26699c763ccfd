/*
 * Mutable holder of one payment, filled through setters by the merchant app and read when a
 * consent is built and sent. Nothing here validates or copies values, so nulls, zeros and false
 * stay as set. The nested BankInfo and OrderInfo objects are stored by reference and stay shared
 * with whoever set them.
 */
package branotia;

/**
 * A payment that the merchant app asks the customer to consent to. The amount is in minor units
 * of the currency: 12345 with exponent 2 is 123.45.
 */
public class PaymentRequest {

    /**
     * Must be set: the tests show that a request without it fails with code 22 and nothing is
     * sent.
     */
    private BankInfo bankInfo;
    private OrderInfo orderInfo;
    /**
     * Its constant name is sent as payment_method and picks the card or net-banking wording of the
     * consent text.
     */
    private PaymentMethod paymentMethod;
    /**
     * Scaled by currencyExponent when shown: 49900 with exponent 2 reads 499.00.
     */
    private long amount;
    /**
     * Its name, such as INR, follows the amount in the consent text.
     */
    private Currency currency;
    private int currencyExponent;
    private String phoneNumber;
    /**
     * Quoted in the consent text for card payments, as in "credit card id card-42".
     */
    private String cardId;
    /**
     * Sent as its own net_banking_acct_id field, while the account ref below is what the consent
     * text quotes.
     */
    private String netBankingAccountId;
    private String netBankingAccountRef;
    private String bankTransactionId;
    private String bankCustomData;
    private int bankTxnTimeout;
    private String flowType;
    private boolean hasIframe;

    public BankInfo getBankInfo() {
        return bankInfo;
    }

    public void setBankInfo(BankInfo bankInfo) {
        this.bankInfo = bankInfo;
    }

    public OrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public int getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(int currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getNetBankingAccountId() {
        return netBankingAccountId;
    }

    public void setNetBankingAccountId(String netBankingAccountId) {
        this.netBankingAccountId = netBankingAccountId;
    }

    public String getNetBankingAccountRef() {
        return netBankingAccountRef;
    }

    public void setNetBankingAccountRef(String netBankingAccountRef) {
        this.netBankingAccountRef = netBankingAccountRef;
    }

    public String getBankTransactionId() {
        return bankTransactionId;
    }

    public void setBankTransactionId(String bankTransactionId) {
        this.bankTransactionId = bankTransactionId;
    }

    public String getBankCustomData() {
        return bankCustomData;
    }

    public void setBankCustomData(String bankCustomData) {
        this.bankCustomData = bankCustomData;
    }

    public int getBankTxnTimeout() {
        return bankTxnTimeout;
    }

    public void setBankTxnTimeout(int bankTxnTimeout) {
        this.bankTxnTimeout = bankTxnTimeout;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    /**
     * Boolean getter named hasIframe rather than isHasIframe.
     */
    public boolean hasIframe() {
        return hasIframe;
    }

    public void setHasIframe(boolean hasIframe) {
        this.hasIframe = hasIframe;
    }
}
