/*
 * Payment kinds; requests carry the constant's name, such as NET_BANKING.
 */
package branotia;

public enum PaymentMethod {
    CREDIT_CARD,
    DEBIT_CARD,
    NET_BANKING
}
