package branotia;

/**
 * PaymentConsentBuilder switches on the ordinal: keep this order.
 */
public enum PaymentMethod {
    CREDIT_CARD,
    DEBIT_CARD,
    NET_BANKING
}
