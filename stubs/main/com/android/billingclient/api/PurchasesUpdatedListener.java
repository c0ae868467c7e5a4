// Stand-in for the billing library: told the outcome of a purchase flow.
package com.android.billingclient.api;

import androidx.annotation.Nullable;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);
}
