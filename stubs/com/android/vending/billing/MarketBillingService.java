/*
 * Stand-in for the Market's in-app billing service (a billing service is not rebuilt here). It
 * answers CHECK_BILLING_SUPPORTED with RESULT_OK and REQUEST_PURCHASE with RESULT_OK and a
 * PendingIntent for its buy page. It never reports a purchase by itself, so every purchase stays
 * unpaid: only a test's own call of reportPurchaseStateChanged sends the PURCHASE_STATE_CHANGED
 * broadcast for an order. The start and the tests hand it to the app's bind with Robolectric.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kr.syrivan.zaparay.Consts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MarketBillingService extends IMarketBillingService.Stub {

	public static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";

	private final Context mContext;
	/** The product ids of the purchase requests received, in order. */
	public final List<String> requestedItems = new ArrayList<String>();

	public MarketBillingService(Context context) {
		mContext = context;
	}

	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString(Consts.BILLING_REQUEST_METHOD);
		if (Consts.CHECK_BILLING_SUPPORTED.equals(method)) {
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
		} else if (Consts.REQUEST_PURCHASE.equals(method)) {
			String itemId = request.getString(Consts.BILLING_REQUEST_ITEM_ID);
			requestedItems.add(itemId);
			Intent buyPage = new Intent(ACTION_BUY_PAGE)
					.putExtra(Consts.BILLING_REQUEST_ITEM_ID, itemId);
			response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(
					mContext, requestedItems.size(), buyPage, PendingIntent.FLAG_IMMUTABLE));
			// No request id is put in this reply, where the Market adds one to a purchase
			// request's response.
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
		} else {
			response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_DEVELOPER_ERROR.ordinal());
		}
		return response;
	}

	/** For tests: reports one order's new state to the app, as the Market's broadcast does. */
	public void reportPurchaseStateChanged(String orderId, String productId,
			Consts.PurchaseState state, String developerPayload) throws JSONException {
		JSONObject order = new JSONObject()
				.put("orderId", orderId)
				.put("productId", productId)
				.put("purchaseState", state.ordinal())
				.put("purchaseTime", System.currentTimeMillis())
				.put("developerPayload", developerPayload);
		String signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
		// The signature is empty, where the Market sends a signature of signedData, and only after
		// an IN_APP_NOTIFY round.
		mContext.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(Consts.INAPP_SIGNED_DATA, signedData)
				.putExtra(Consts.INAPP_SIGNATURE, ""));
	}
}
