/*
 * An implementer is handed a pending intent to open the buy page, learns each purchase's state
 * with its item, quantity, time and payload, and gets whether billing is supported and the
 * response codes of purchase and restore requests.
 */
package com.pelmetro.inappbilling;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives the billing results that {@link ResponseHandler} forwards.
 */
public interface PurchaseObserver {
	void onBillingSupported(boolean supported);

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	void postPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
