/*
 * Sends billing requests to the Market's bound billing service and passes its answers and purchase
 * broadcasts on to ResponseHandler. setContext must come first, because it stores the context that
 * binding and request bundles use and registers the broadcast receiver. A request runs at once
 * when mService is set; otherwise it is queued while a bind starts, and onServiceConnected drains
 * the queue in order. A RemoteException or a disconnect clears mService, so the next request
 * queues again and binds again.
 */
package kr.syrivan.zaparay;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Client of the Market's in-app billing service. Requests wait until the service is bound, and
 * the Market's purchase state broadcasts reach ResponseHandler order by order.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final int API_VERSION = 2;

	private Context mContext;
	private IMarketBillingService mService;
	/**
	 * Holds requests waiting for onServiceConnected, first in first out; it is emptied whenever a
	 * bind fails.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Purchase state changes, sent by the Market as signed JSON data.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			purchaseStateChanged(context, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	};

	public void setContext(Context context) {
		mContext = context;
		mContext.registerReceiver(mReceiver, new IntentFilter(Consts.ACTION_PURCHASE_STATE_CHANGED));
	}

	abstract class BillingRequest {
		abstract void run() throws RemoteException;

		/**
		 * Runs now when the service is bound; otherwise waits for the bind. False when the
		 * Market can't be bound.
		 */
		boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// The request is queued before the bind starts so that onServiceConnected finds it.
			// The return value reports only whether the bind began, not whether the request later
			// succeeds.
			mPendingRequests.add(this);
			return bindToMarketBillingService();
		}

		boolean runIfConnected() {
			try {
				run();
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Clearing mService routes the next request through a fresh bind and stops the
				// drain loop in onServiceConnected.
				mService = null;
				return false;
			}
		}

		/**
		 * Every request carries the method name, API version 2 and this app's package name;
		 * mContext must already be set by setContext.
		 */
		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		void run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			// Only RESULT_OK counts as supported, and the type argument passed on here is always
			// null.
			ResponseHandler.checkBillingSupportedResponse(
					responseCode == Consts.ResponseCode.RESULT_OK.ordinal(), null);
		}
	}

	public class RequestPurchase extends BillingRequest {
		final String mProductId;
		final String mItemType;
		final String mDeveloperPayload;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// The buy page opens only when the Market returns a pending intent, but the response
			// code is reported in either case.
			if (pendingIntent != null) {
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
			ResponseHandler.responseCodeReceived(mContext, this,
					Consts.ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
		}
	}

	/** Nothing starts a restore yet; the class names its answers. */
	public class RestoreTransactions {
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		return new RequestPurchase(productId, itemType, developerPayload).runRequest();
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		try {
			// BIND_AUTO_CREATE starts the service if needed; a false return and a
			// SecurityException both fall through to the failure path below.
			if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "security exception: " + e);
		}
		Log.e(TAG, "could not bind to service.");
		// The request that runRequest just queued is dropped along with the rest, so it never runs
		// on a later successful bind.
		mPendingRequests.clear();
		return false;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d(TAG, "Billing service connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Draining stops once runIfConnected clears mService after a RemoteException; requests
		// still in the queue wait for the next connect.
		while (mService != null && (request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		mService = null;
	}

	private void purchaseStateChanged(Context context, String signedData) {
		try {
			// When the payload has no orders array, optJSONArray returns null and the loop runs
			// zero times.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Orders reach ResponseHandler in array order. purchaseState is an index into
				// PurchaseState, so 0 gives PURCHASED, and a missing developerPayload becomes
				// null.
				ResponseHandler.purchaseResponse(context,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getString("orderId"),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			// A malformed order ends the loop, so later orders in the same broadcast are not
			// reported.
			Log.e(TAG, "JSON exception: ", e);
		}
	}
}
