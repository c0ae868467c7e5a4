// Stand-in for the billing library: a purchase, known only by its token.
package com.android.billingclient.api;

public class Purchase {

    private final String purchaseToken;

    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
