package kr.syrivan.zaparay;

import static kr.syrivan.zaparay.PictosoftNetwork.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.pictosoft.webtest.CustomDialog;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NetworkTest extends AppTestCase {
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	/** The codes of the packets the server was sent, once the last connection has ended. */
	private List<Integer> receivedCodes() throws Exception {
		server.close();
		List<Integer> codes = new ArrayList<Integer>();
		for (int[] packet : server.received)
			codes.add(packet[1]);
		return codes;
	}

	private AlertDialog expectDialog(String title) {
		AlertDialog dialog = latestAlert();
		assertEquals(title, title(dialog));
		return dialog;
	}

	@Test
	public void firstRunCertificationWithSmsConsent() throws Exception {
		PictosoftNetwork.certificateSMS();
		idle();
		press(expectDialog("Acmegames SMS 受信案内"), AlertDialog.BUTTON_POSITIVE);
		press(expectDialog("認証完了"), AlertDialog.BUTTON_POSITIVE);
		press(expectDialog("使用者認証案内"), AlertDialog.BUTTON_POSITIVE);
		press(expectDialog("認証完了"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("setUsedExecute"), nativeCalls);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertEquals(Arrays.asList(PTC_SERVER_CONNECT_ASK, PTC_SMS_RECEIVE_ASK, PTC_SERVER_LOGOUT_ASK,
				PTC_SERVER_CONNECT_ASK, PTC_SERVER_LOGOUT_ASK), receivedCodes());
	}

	@Test
	public void certificationWithoutConsentOrServer() throws Exception {
		PictosoftNetwork.certificateSMS();
		idle();
		press(expectDialog("Acmegames SMS 受信案内"), AlertDialog.BUTTON_NEGATIVE);
		expectDialog("使用者認証案内");
		assertTrue(receivedCodes().isEmpty());

		// server.close() above: nothing listens now
		PictosoftNetwork.certificateSMS();
		idle();
		press(expectDialog("Acmegames SMS 受信案内"), AlertDialog.BUTTON_POSITIVE);
		expectDialog("認証失敗");
	}

	@Test
	public void messageIsAnswered() throws Exception {
		assertTrue(PictosoftNetwork.actionMessage());
		assertEquals(Arrays.asList(PTC_SERVER_CONNECT_ASK, PTC_MESSAGE_ASK, PTC_SERVER_LOGOUT_ASK), receivedCodes());
	}

	@Test
	public void giftBoxGrantsPendingGifts() throws Exception {
		server.addGift(3, 2, "gift one");
		server.addGift(9, 1, "gift two");
		PictosoftNetwork.fetchGiftBox();
		idle();
		assertEquals(Arrays.asList("completeGiftBoxItem rebirthitem1 0 2", "completeGiftBoxItem openharddifficulty 0 1"),
				nativeCalls);
		AlertDialog dialog = expectDialog("プレゼント !!");
		String message = org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
		assertTrue(message.contains("復活アイテム (スロット1) 2 個") && message.contains("ハードレベルオープン"));
		assertEquals(0, server.giftCount());

		// none pending: no dialog
		PictosoftNetwork.fetchGiftBox();
		idle();
		assertSame(dialog, latestAlert());
		assertEquals(2, nativeCalls.size());
	}

	@Test
	public void serverPurchaseStaysUnpaid() throws Exception {
		assertTrue(PictosoftNetwork.actionPurchase(2, 3, 0));
		assertEquals(Arrays.asList(PTC_SERVER_CONNECT_ASK, PTC_PRE_CHARGE_ASK, PTC_CHARGE_ASK, PTC_SERVER_LOGOUT_ASK),
				receivedCodes());
		assertArrayEquals(new int[] { 20, PTC_PRE_CHARGE_ASK, 2, 3, CHARGE_TYPE_CASH }, server.received.get(1));
		assertArrayEquals(new int[] { 2, 3, CHARGE_TYPE_CASH, RESULT_CHARGE_FAIL }, server.charges.get(0));
	}

	@Test
	public void chargeFailureIsReported() throws Exception {
		PictosoftNetwork network = new PictosoftNetwork();
		network.mItemType = CHARGE_BUY_UNIQUE_ITEM;
		network.mItemIndex = 5;
		assertTrue(network.process(ACTION_CHARGE_FAIL));
		receivedCodes();
		assertArrayEquals(new int[] { 20, PTC_CHARGE_FAIL_ASK, CHARGE_BUY_UNIQUE_ITEM, 5, CHARGE_TYPE_CASH },
				server.received.get(1));
	}

	@Test
	public void byteOrderIsLittleEndian() {
		byte[] arr = new byte[6];
		intToByteArr(44, arr, 1);
		assertArrayEquals(new byte[] { 0, 0x2C, 0, 0, 0, 0 }, arr);
		byte[] word = Arrays.copyOfRange(arr, 1, 5);
		assertEquals(44, getData4(word, true));
		assertEquals(0x2C000000, getData4(word, false));
		intToByteArr(-2, arr, 0);
		assertEquals(-2, getData4(arr, true));
		assertEquals(-2, LogUtils.byteArrToInt(arr, 0));
	}

	@Test
	public void pidStringIsPaddedToFiveDigits() {
		PictosoftNetwork network = new PictosoftNetwork();
		assertEquals("00042", network.getPidString(42));
		assertEquals("0900233934", network.getPidString(9002) + network.getPidString(33934));
		assertEquals("123456", network.getPidString(123456));
		assertEquals("000-5", network.getPidString(-5));
	}

	@Test
	public void readArrayKeepsToItsBounds() throws Exception {
		PictosoftNetwork network = new PictosoftNetwork();
		for (int size : new int[] { -1, MAX_RECV_PACKET_SIZE + 1 }) {
			try {
				network.readArray(size);
				fail("size " + size);
			} catch (Exception expected) {
			}
		}
		// a stream that hands out one byte a read
		InputStream trickle = new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 }) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		network.clientIn = new DataInputStream(trickle);
		assertTrue(network.readArray(4));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(network.szBuf, 4));
		try {
			network.readArray(2);
			fail("end of stream");
		} catch (Exception expected) {
		}
	}

	@Test
	public void giftBoxNodeNeedsAWholeNode() {
		byte[] data = new byte[300];
		intToByteArr(77, data, 28);
		System.arraycopy("201212251200".getBytes(), 0, data, 32, 12);
		STGiftBoxNode node = new STGiftBoxNode(data, 28);
		assertEquals(77, node.getSequence());
		assertEquals("201212251200", node.getSendDate());
		assertEquals(-1, new STGiftBoxNode(data, 29).getSequence());
	}

	@Test
	public void desRoundTrip() {
		SecretDes128 des = new SecretDes128();
		des.init();
		byte[] encoded = des.encode(5, "hello".getBytes());
		assertEquals(8, encoded.length);
		assertFalse(Arrays.equals(Arrays.copyOf("hello".getBytes(), 8), encoded));
		assertArrayEquals(Arrays.copyOf("hello".getBytes(), 8), des.decode(8, encoded));
	}
}
