/*
 * Base class for the app's billing callbacks: subclasses implement the four abstract methods, and
 * ResponseHandler calls the package-private helpers. startBuyPageActivity launches the Market's
 * pending intent through the activity given to the constructor. postPurchaseStateChange wraps a
 * state change in a Runnable so that onPurchaseStateChange runs on the Handler's thread.
 */
package kr.syrivan.zaparay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the Market's answers through ResponseHandler. Purchase state changes arrive on a
 * background thread and are handed to the handler's thread.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Opens the Market's buy page from the activity.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// A zero flag mask and zero flag values leave the intent's flags unchanged; a send
			// failure is only logged.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting buy page", e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		// The parameters are final so the Runnable can read them after this method returns.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
