/*
 * Checks the billing path against the registered MarketBillingService: the support check at
 * startup, a purchase request that opens the buy page, purchase broadcasts that are stored and
 * passed to the native side, and the database's counting. The broadcast tests wait on a log line
 * because the order is stored off the main thread.
 */
package kr.syrivan.zaparay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.MarketBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

public class BillingTest extends AppTestCase {

	@Test
	public void billingCheckAtStartReachesTheObserver() {
		assertTrue(logged("kimthwind", "onBillingSupported()"));
	}

	@Test
	public void buyOpensTheMarketsBuyPageAndPurchasesNothing() {
		PictosoftNetwork.purchaseItem("com.oasis.venomblast.iap01", 0);
		idle();
		assertEquals(Arrays.asList("com.oasis.venomblast.iap01"), market.requestedItems);
		ShadowActivity.IntentSenderRequest buyPage = shadowOf(activity).getLastIntentSenderRequest();
		buyPage.send();
		assertEquals(MarketBillingService.ACTION_BUY_PAGE,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertTrue(logged("kimthwind", "onRequestPurchaseResponse()"));
		// Opening the buy page grants nothing, so no native call is recorded before a purchase
		// broadcast arrives.
		assertTrue(nativeCalls.isEmpty());

		// an id that itemIndex doesn't know sends nothing
		PictosoftNetwork.purchaseItem("com.oasis.venomblast.iap99", 0);
		idle();
		assertEquals(1, market.requestedItems.size());
	}

	/** The order is stored on a background thread, which then posts to the observer. */
	private void awaitPurchaseStateChange() throws InterruptedException {
		awaitUntil(() -> logged("kimthwind", "onPurchaseStateChange()"));
	}

	@Test
	public void deliveredPurchaseIsRecordedAndCompleted() throws Exception {
		// Reported as PURCHASED with an empty developer payload, which leads to
		// completePurchasedItem for this product.
		market.reportPurchaseStateChanged("order-1", "com.oasis.venomblast.iap02", Consts.PurchaseState.PURCHASED, "");
		idle();
		awaitPurchaseStateChange();
		assertEquals(Arrays.asList("completePurchasedItem com.oasis.venomblast.iap02"), nativeCalls);

		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// Row order-1, written by the broadcast above, already counts, so a second purchased order
		// of the same product gives 2.
		assertEquals(2, db.updatePurchase("order-2", "com.oasis.venomblast.iap02", Consts.PurchaseState.PURCHASED, 0, null));
		db.close();
	}

	@Test
	public void canceledPurchaseIsNotCompleted() throws Exception {
		market.reportPurchaseStateChanged("order-3", "com.oasis.venomblast.iap03", Consts.PurchaseState.CANCELED, "");
		idle();
		awaitPurchaseStateChange();
		assertTrue(logged("kimthwind", "onPurchaseStateChange()"));
		assertEquals(Collections.emptyList(), nativeCalls);
	}

	@Test
	public void repeatedOrderReplacesItsRow() {
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// Trace: order a gives 1, rewriting a keeps 1, adding b makes 2, and refunding a leaves
		// only b, so 1. Order c belongs to another product and is not PURCHASED, so it gives 0.
		assertEquals(1, db.updatePurchase("a", "p", Consts.PurchaseState.PURCHASED, 1, null));
		assertEquals(1, db.updatePurchase("a", "p", Consts.PurchaseState.PURCHASED, 2, null));
		assertEquals(2, db.updatePurchase("b", "p", Consts.PurchaseState.PURCHASED, 3, null));
		assertEquals(1, db.updatePurchase("a", "p", Consts.PurchaseState.REFUNDED, 4, null));
		assertEquals(0, db.updatePurchase("c", "q", Consts.PurchaseState.CANCELED, 5, null));
		db.close();
	}
}
