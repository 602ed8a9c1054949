/*
 * Holds the action strings, bundle keys and request names of the billing protocol, plus two enums
 * whose ordinals match the protocol's integer codes. BillingService builds its requests and reads
 * its responses with these keys. PurchaseDatabase stores PurchaseState ordinals, so reordering an
 * enum constant changes the meaning of every stored or received number.
 */
package kr.syrivan.zaparay;

/**
 * Names and codes of the Market's in-app billing protocol (version 2), shared by BillingService
 * and the Market it talks to.
 */
public class Consts {

	/** Response codes, in the order of the protocol's ints. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps a protocol int to its constant by position; for example, 4 gives
		 * RESULT_ITEM_UNAVAILABLE, and an index below 0 or above 6 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static ResponseCode valueOf(int index) {
			return values()[index];
		}
	}

	/** Purchase states, in the order of the protocol's ints. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Uses the same positional mapping: 2 gives REFUNDED, and 3 or more throws.
		 */
		public static PurchaseState valueOf(int index) {
			return values()[index];
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Request names
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";

	// Request Bundle keys
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// Response Bundle keys
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

	// PURCHASE_STATE_CHANGED extras
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
}
