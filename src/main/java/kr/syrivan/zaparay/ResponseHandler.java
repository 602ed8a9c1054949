package kr.syrivan.zaparay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 응답을 처리하기 위한 핸들러 구현부
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";
	private final static String TAG_KIMTHWIND = "kimthwind_handler";
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Registers an observer that tracks the state of purchases and pushes
	 * updates to the UI.
	 * 
	 * @param observer
	 *            the observer
	 */
	public static synchronized void register(PurchaseObserver observer) {

		Log.d(TAG_KIMTHWIND, "register()");
		sPurchaseObserver = observer;
	}

	/**
	 * Unregisters an observer so that it will no longer receive purchase state
	 * changes.
	 * 
	 * @param observer
	 *            the observer to be unregistered
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		Log.d(TAG_KIMTHWIND, "unregister()");
		sPurchaseObserver = null;
	}

	/**
	 * Forwards the billing-supported result to the registered observer.
	 * 
	 * @param supported
	 * @param type
	 */
	public static void checkBillingSupportedResponse(boolean supported,
			String type) {

		Log.d(TAG_KIMTHWIND, "checkBillingSupportedResponse()");
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported, type);
		}
	}

	/**
	 * Forwards the buy page intent to the registered observer.
	 * 
	 * @param pendingIntent
	 * @param intent
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		Log.d(TAG_KIMTHWIND, "buyPageIntentResponse()");
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * This is called when we receive a response code for a RequestPurchase
	 * request that we made. This is NOT used for any purchase state changes;
	 * those are received in the purchaseResponse method.
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the RequestPurchase request for which we made a purchase
	 * @param responseCode
	 *            a response code indicating what type of error occurred
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		Log.d(TAG_KIMTHWIND, "responseCodeReceived()");
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * This is called when we receive a response code for a
	 * RestoreTransactions request. This is NOT used for any purchase state
	 * changes; those are received in the purchaseResponse method.
	 * 
	 * @param context
	 *            the context
	 * @param request
	 *            the RestoreTransactions request
	 * @param responseCode
	 *            a response code indicating what type of error occurred
	 */
	public static void responseCodeReceived(Context context,
			BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		Log.d(TAG_KIMTHWIND, "responseCodeReceived()");
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request,
					responseCode);
		}
	}

	/**
	 * Stores a purchase state change in the local database on a background
	 * thread and then notifies the registered observer.
	 * 
	 * @param context
	 *            the context
	 * @param purchaseState
	 *            the new purchase state
	 * @param productId
	 *            the product id
	 * @param orderId
	 *            the order id
	 * @param purchaseTime
	 *            the purchase time
	 * @param developerPayload
	 *            the developer payload
	 */
	public static void purchaseResponse(final Context context,
			final Consts.PurchaseState purchaseState, final String productId,
			final String orderId, final long purchaseTime,
			final String developerPayload) {
		new Thread(new Runnable() {
			public void run() {
				Log.d(TAG_KIMTHWIND, "run()");
				PurchaseDatabase db = new PurchaseDatabase(context);
				// 구매요청 성공 Consts.PurchaseState.PURCHASED
				int quantity = db.updatePurchase(orderId, productId,
						purchaseState, purchaseTime, developerPayload);
				db.close();
				synchronized (ResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postPurchaseStateChange(purchaseState,
								productId, quantity, purchaseTime,
								developerPayload);
					}
				}
			}
		}).start();
	}
}
