// Stand-in for the app store's billing service (a billing service, not rebuilt here): every
// purchase is answered unpaid.
package com.pelmetro.inappbilling;

import android.content.Context;

/**
 * Asks the store for a purchase. This build has no store to pay in, so every purchase is
 * answered as cancelled: the request gets RESULT_USER_CANCELED and the item stays unpaid.
 */
public class BillingService {
	private final Context mContext;

	public BillingService(Context context) {
		mContext = context;
	}

	/** A purchase asked of the store. */
	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	/** A request to restore earlier purchases. */
	public class RestoreTransactions {
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(mContext, new RequestPurchase(productId),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.CANCELED, productId, null,
				System.currentTimeMillis(), developerPayload);
		return true;
	}
}
