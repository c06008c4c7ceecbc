/* Stand-in for a Play in-app billing purchase: its sku, order id and whether it renews (subscriptions do). */
package com.selsatec.app.billing;

public class Purchase {
    private final String sku;
    private final String orderId;
    private final boolean autoRenewing;

    Purchase(String sku, String orderId, boolean autoRenewing) {
        this.sku = sku;
        this.orderId = orderId;
        this.autoRenewing = autoRenewing;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
