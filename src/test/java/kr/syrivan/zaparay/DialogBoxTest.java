/*
 * Calls DialogBox's static entry points, then checks what reached the shadowed native methods in
 * nativeCalls, along with the dialogs' titles, button texts and button visibility. Each dialog is
 * shown, the looper is idled so the dialog exists, and the dialog is then answered by a press or a
 * cancel. The test also pins PurchaseItem's lookup tables and the LogUtils helpers with fixed
 * inputs and outputs.
 */
package kr.syrivan.zaparay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.tnkfactory.ad.TnkSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class DialogBoxTest extends AppTestCase {

	@Test
	public void okDialogReportsZero() {
		DialogBox.showWithOk("title", "message");
		idle();
		AlertDialog dialog = latestAlert();
		assertEquals("title", title(dialog));
		assertEquals("確認", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		DialogBox.showWithOk("title", "message");
		idle();
		latestAlert().cancel();
		idle();
		// Pressing OK and cancelling both report 0 to response, so the two answers record the same
		// entry.
		assertEquals(Arrays.asList("response 0", "response 0"), nativeCalls);
	}

	/**
	 * A button of 0 means cancel instead of press; AlertDialog's button constants are negative, so
	 * 0 never matches one of them.
	 */
	private void answer(Runnable show, int button) {
		show.run();
		idle();
		AlertDialog dialog = latestAlert();
		if (button == 0) {
			dialog.cancel();
			idle();
		} else {
			press(dialog, button);
		}
	}

	@Test
	public void yesNoDialogsReportToTheirOwnReceivers() {
		Runnable[] shows = {
			new Runnable() { public void run() { DialogBox.showWithOkCancelForDeletePlayer("t", "m"); } },
			new Runnable() { public void run() { DialogBox.showWithOkCancelForInAppBilling("t", "m"); } },
			new Runnable() { public void run() { DialogBox.showWithOkCancelForNoCreditsToGoInAppBilling("t", "m"); } },
		};
		for (Runnable show : shows) {
			answer(show, AlertDialog.BUTTON_POSITIVE);
			answer(show, AlertDialog.BUTTON_NEGATIVE);
			answer(show, 0);
		}
		// Each dialog reports to its own receiver: positive gives 1, and both negative and cancel
		// give 0.
		assertEquals(Arrays.asList(
				"responseForDeletePlayer 1", "responseForDeletePlayer 0", "responseForDeletePlayer 0",
				"responseForInAppBilling 1", "responseForInAppBilling 0", "responseForInAppBilling 0",
				"responseForNoCreditToGoInAppBilling 1", "responseForNoCreditToGoInAppBilling 0",
				"responseForNoCreditToGoInAppBilling 0"), nativeCalls);
	}

	@Test
	public void wrongPhoneNumberEndsTheGame() {
		DialogBox.showWithOKToExitOfWrongPhoneNumber();
		idle();
		AlertDialog dialog = latestAlert();
		assertEquals("終了します。", title(dialog));
		assertEquals("確認", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void advertiseCountReachesNativeSide() {
		// setPoints supplies the third argument (baseCredits) and setAdvertise supplies the first
		// two, so the call records 4 120 30.
		TnkSession.setPoints(30);
		TnkSession.setAdvertise(4, 120);
		DialogBox.queryAdvertiseCount();
		idle();
		assertEquals(Arrays.asList("commitAdvertiseCount 4 120 30"), nativeCalls);
	}

	@Test
	public void tnkAdDialogChargesOrWithdraws() {
		TnkSession.setPoints(0);
		DialogBox.showTnkAd();
		idle();
		AlertDialog dialog = latestAlert();
		// With 0 points the negative button is gone and only the positive one remains; pressing it
		// writes one log entry under that tag.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals("チャージ", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, ShadowLog.getLogsForTag("TnkSession").size());

		TnkSession.setPoints(50);
		TnkSession.setAdvertise(2, 40);
		DialogBox.showTnkAd();
		idle();
		dialog = latestAlert();
		// With 50 points the negative button is shown; pressing it passes points 50, count 2 and
		// the advertise credits 40 to applyCreditsToModel.
		assertEquals("受信", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("applyCreditsToModel 50 2 40"), nativeCalls);
	}

	@Test
	public void moreGamesOpensItsAddress() {
		DialogBox.getMoreGames();
		// getMoreGames starts the ACTION_VIEW activity directly from the activity with no dialog,
		// so no idle() is needed before reading it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://moregames.example/d/index.php", intent.getDataString());
	}

	@Test
	public void purchaseItemTables() {
		int[] iap07 = new int[3], iap11 = new int[3];
		// itemIndex depends on both the product id and the slot: iap07 maps slots 0 to 2 onto 1,
		// 3, 2, while iap11 maps them onto 4, 5, 6. Unknown ids give -1.
		for (int slot = 0; slot < 3; slot++) {
			iap07[slot] = new PurchaseItem("com.oasis.venomblast.iap07", slot).itemIndex();
			iap11[slot] = new PurchaseItem("com.oasis.venomblast.iap11", slot).itemIndex();
		}
		assertArrayEquals(new int[] { 1, 3, 2 }, iap07);
		assertArrayEquals(new int[] { 4, 5, 6 }, iap11);
		assertEquals(0, new PurchaseItem("com.oasis.venomblast.iap08", 2).itemIndex());
		assertEquals(7, new PurchaseItem("com.oasis.venomblast.iap06", 0).itemIndex());
		assertEquals(-1, new PurchaseItem("unknown", 0).itemIndex());

		assertEquals(3, new PurchaseItem("specialfighter", 0).itemType());
		assertEquals(2, new PurchaseItem("credits5000", 0).itemType());

		// getItemName and getSKTChargeCode take a type and an index; pairs that have no entry give
		// the empty string.
		assertEquals("openallstages", PurchaseItem.getItemName(3, 3));
		assertEquals("credits11000", PurchaseItem.getItemName(2, 3));
		assertEquals("", PurchaseItem.getItemName(2, 1));
		assertEquals("", PurchaseItem.getItemName(3, -1));
		assertEquals("0900329690", PurchaseItem.getSKTChargeCode(3, 3));
		assertEquals("0900233926", PurchaseItem.getSKTChargeCode(2, 3));
		assertEquals("", PurchaseItem.getSKTChargeCode(2, 9));
	}

	@Test
	public void logUtilsHelpers() {
		assertEquals("Dial", LogUtils.getClassName("kr.syrivan.zaparay.DialogBox"));
		assertEquals("Ab", LogUtils.getClassName("Ab"));
		assertNull(LogUtils.getClassName(null));
		// getHexString pads to the full width of its argument type: 8 hex digits for an int and 16
		// for a long, so -1 prints as eight f's.
		assertEquals("0x000000ff", LogUtils.getHexString(255));
		assertEquals("0xffffffff", LogUtils.getHexString(-1));
		assertEquals("0x0000000100000002", LogUtils.getHexString(0x100000002L));
		assertEquals("ff", LogUtils.byteToHex((byte) -1));
		assertEquals("0a", LogUtils.byteToHex((byte) 10));
		// Four bytes are read little-endian from the offset: 1, 2, 0, 0 gives 1 + 2*256 = 513.
		assertEquals(513, LogUtils.byteArrToInt(new byte[] { 9, 1, 2, 0, 0 }, 1));
		assertEquals(-1, LogUtils.byteArrToInt(new byte[] { -1, -1, -1, -1 }, 0));
	}
}
