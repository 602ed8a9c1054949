/*
 * Base class for the app's Robolectric tests. Before each test it clears nativeCalls, optionally
 * registers a MarketBillingService for the billing intent so that BillingService's bind succeeds,
 * then builds VenomBlastActivity and idles the main looper. The two shadow classes replace
 * DialogBox and PictosoftNetwork methods so that each call becomes a string in nativeCalls, which
 * tests compare with expected lists. The static helpers idle the looper, wait on conditions, read
 * the latest alert and press its buttons.
 */
package kr.syrivan.zaparay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the start does: the stand-in Market handed to the billing bind, then
 * VenomBlastActivity through create, start and resume. The native side's calls are recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestCase.NativeDialogBox.class, AppTestCase.NativeNetwork.class })
public abstract class AppTestCase {
	// Written from whichever thread calls a shadowed method, so the list is synchronized. Each
	// entry is the method name followed by its arguments, separated by spaces, for example
	// "response 0".
	static final List<String> nativeCalls = Collections.synchronizedList(new ArrayList<String>());

	protected MarketBillingService market;
	protected ActivityController<VenomBlastActivity> controller;
	protected VenomBlastActivity activity;

	@Before
	public void startApp() {
		startApp(true);
	}

	protected void startApp(boolean withMarket) {
		nativeCalls.clear();
		if (withMarket) {
			market = new MarketBillingService(RuntimeEnvironment.getApplication());
			// The intent must match exactly, package included, for bindToMarketBillingService's
			// bindService call to succeed and receive market as its binder.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
					new ComponentName(Consts.MARKET_PACKAGE, MarketBillingService.class.getName()), market);
		}
		// setup() drives the activity through create, start and resume; idle() then runs whatever
		// those steps posted to the main looper.
		controller = Robolectric.buildActivity(VenomBlastActivity.class).setup();
		activity = controller.get();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Work on another thread posts to the main looper: idles it until the condition holds, 5 s at most. */
	static void awaitUntil(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so one that already holds returns at once.
		// After 500 rounds of 10 ms the method returns without failing and leaves the failure to
		// the assertion that follows.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	static boolean logged(String tag, String text) {
		// Matches a substring of each message logged under the tag, so the caller's text need not
		// be the whole message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(text))
				return true;
		return false;
	}

	static void press(AlertDialog dialog, int button) {
		// Idling after the click lets the dialog's listener and anything it posted run before the
		// test checks nativeCalls.
		dialog.getButton(button).performClick();
		idle();
	}

	@Implements(DialogBox.class)
	public static class NativeDialogBox {
		@Implementation
		public void response(int input) { nativeCalls.add("response " + input); }
		@Implementation
		public void responseForDeletePlayer(int input) { nativeCalls.add("responseForDeletePlayer " + input); }
		@Implementation
		public void responseForInAppBilling(int input) { nativeCalls.add("responseForInAppBilling " + input); }
		@Implementation
		public void responseForNoCreditToGoInAppBilling(int input) { nativeCalls.add("responseForNoCreditToGoInAppBilling " + input); }
		@Implementation
		public static void commitAdvertiseCount(int count, int credits, int baseCredits) {
			nativeCalls.add("commitAdvertiseCount " + count + " " + credits + " " + baseCredits);
		}
		@Implementation
		public static void applyCreditsToModel(int credits, int count, int logicalPoint) {
			nativeCalls.add("applyCreditsToModel " + credits + " " + count + " " + logicalPoint);
		}
	}

	@Implements(PictosoftNetwork.class)
	public static class NativeNetwork {
		@Implementation
		public static void setUsedExecute() { nativeCalls.add("setUsedExecute"); }
		@Implementation
		public static void completePurchasedItem(String itemName) { nativeCalls.add("completePurchasedItem " + itemName); }
		@Implementation
		public static void completeGiftBoxItem(String productName, int productIdx, int qty) {
			nativeCalls.add("completeGiftBoxItem " + productName + " " + productIdx + " " + qty);
		}
	}
}
