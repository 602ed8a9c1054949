/*
 * Starts the app through startApp(false), then checks that its window is shown and that the
 * kimthwind log never records onBillingSupported().
 */
package kr.syrivan.zaparay;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class NoMarketTest extends AppTestCase {

	@Override
	@Before
	public void startApp() {
		startApp(false);
	}

	@Test
	public void startCompletesWithoutMarket() {
		assertTrue(activity.getWindow().getDecorView().isShown());
		assertFalse(logged("kimthwind", "onBillingSupported()"));
	}
}
