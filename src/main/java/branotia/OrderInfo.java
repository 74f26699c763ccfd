/*
 * Holds the merchant's order id, which the consent text quotes.
 */
package branotia;

public class OrderInfo {

    private String orderId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
