/* Stand-in for the Play in-app billing inventory: it holds no purchase. */
package com.selsatec.app.billing;

public class Inventory {
    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
