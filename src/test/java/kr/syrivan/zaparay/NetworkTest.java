/*
 * Runs PictosoftNetwork against a local GameServer that is started before each test and closed
 * after it. The tests then check the packet codes the server recorded and the dialogs and native
 * calls that followed. Other tests feed the protocol helpers directly: output streams that fail on
 * a chosen write, an input stream that yields one byte per read, and byte arrays for the
 * little-endian, padding, gift box node and DES helpers.
 */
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
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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

	/** Waits for the dialog after this one, which an exchange off the main thread shows. */
	private AlertDialog awaitDialogAfter(AlertDialog dialog, String title) throws Exception {
		// The comparison is by identity, so any new dialog ends the wait whatever its title;
		// expectDialog then checks the title.
		awaitUntil(() -> latestAlert() != dialog);
		return expectDialog(title);
	}

	/**
	 * Presses a button that starts an exchange while the server still serves another client: the
	 * main thread goes on at once, and the result dialog comes once the server is free.
	 */
	private AlertDialog pressWhileServerBusy(AlertDialog dialog, int button, String title) throws Exception {
		// Holding this connection open keeps the server busy, so the exchange that the press
		// starts has to wait for it.
		final Socket other = new Socket("127.0.0.1", SERVER_PORT);
		// frees the server even when the main thread is blocked
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				try {
					other.close();
				} catch (IOException e) {
				}
			}
		}, 5000);
		press(dialog, button);
		// The alert is still the one pressed, which shows the press returned before the exchange
		// finished.
		assertSame(dialog, latestAlert());
		// Closing the other client frees the server so the waiting exchange can go on; the timer's
		// later close of an already closed socket does nothing.
		other.close();
		return awaitDialogAfter(dialog, title);
	}

	@Test
	public void firstRunCertificationWithSmsConsent() throws Exception {
		PictosoftNetwork.certificateSMS();
		idle();
		// Accepting consent runs the SMS exchange and brings up 認証完了; its OK leads to the user
		// certification dialog, which runs a second exchange.
		press(pressWhileServerBusy(expectDialog("Acmegames SMS 受信案内"), AlertDialog.BUTTON_POSITIVE, "認証完了"),
				AlertDialog.BUTTON_POSITIVE);
		press(pressWhileServerBusy(expectDialog("使用者認証案内"), AlertDialog.BUTTON_POSITIVE, "認証完了"),
				AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("setUsedExecute"), nativeCalls);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		// The first exchange sends connect, SMS receive and logout; the second sends connect and
		// logout with nothing in between.
		assertEquals(Arrays.asList(PTC_SERVER_CONNECT_ASK, PTC_SMS_RECEIVE_ASK, PTC_SERVER_LOGOUT_ASK,
				PTC_SERVER_CONNECT_ASK, PTC_SERVER_LOGOUT_ASK), receivedCodes());
	}

	@Test
	public void certificationWithoutConsentOrServer() throws Exception {
		PictosoftNetwork.certificateSMS();
		idle();
		// Declining consent skips the server: the next dialog appears at once and no packet is
		// recorded.
		press(expectDialog("Acmegames SMS 受信案内"), AlertDialog.BUTTON_NEGATIVE);
		expectDialog("使用者認証案内");
		assertTrue(receivedCodes().isEmpty());

		// server.close() above: nothing listens now
		PictosoftNetwork.certificateSMS();
		idle();
		AlertDialog ask = expectDialog("Acmegames SMS 受信案内");
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// With nothing listening, the connect fails and the exchange off the main thread shows
		// 認証失敗.
		awaitDialogAfter(ask, "認証失敗");
	}

	@Test
	public void messageIsAnswered() throws Exception {
		assertTrue(PictosoftNetwork.actionMessage());
		assertEquals(Arrays.asList(PTC_SERVER_CONNECT_ASK, PTC_MESSAGE_ASK, PTC_SERVER_LOGOUT_ASK), receivedCodes());
	}

	@Test
	public void giftBoxGrantsPendingGifts() throws Exception {
		// The second addGift argument becomes the quantity in completeGiftBoxItem (2 and 1), and
		// the first one selects the item name.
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
		// actionPurchase runs on the test thread. Its pre-charge packet carries type 2, index 3
		// and the cash charge type, and the server records that charge as RESULT_CHARGE_FAIL.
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
	public void failedExchangeClosesTheConnection() throws Exception {
		PictosoftNetwork network = new PictosoftNetwork();
		byte[] connectReply = new byte[8];
		intToByteArr(8, connectReply, 0);
		intToByteArr(PTS_SERVER_CONNECT, connectReply, 4);
		// the connect request's send fails; the message's send fails; the logout's send fails
		int[][] cases = { { ACTION_MESSAGE, 0 }, { ACTION_MESSAGE, 1 }, { ACTION_FIRST_NOTSMS, 1 } };
		for (final int[] c : cases) {
			network.bConnect = true; // as connect() leaves an opened socket
			network.clientIn = new DataInputStream(new ByteArrayInputStream(connectReply));
			network.clientOut = new DataOutputStream(new OutputStream() {
				// Counts down the writes allowed to succeed: 0 fails the very first write, and 1
				// lets one write through and fails the next.
				int writes = c[1];

				@Override
				public void write(int b) throws IOException {
					if (writes-- == 0)
						throw new IOException("connection lost");
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Array writes funnel into the single-byte write, so a call to either method
					// counts once against writes.
					write(0);
				}
			});
			assertFalse(network.process(c[0]));
			// After any failed send the connection flag must be false, so the failure path always
			// closes the connection.
			assertFalse("action " + c[0] + ", writes " + c[1], network.bConnect);
		}
	}

	@Test
	public void byteOrderIsLittleEndian() {
		byte[] arr = new byte[6];
		// 44 is 0x2C; written little-endian at offset 1 it sets bytes 1 to 4 to 2C 00 00 00 and
		// leaves bytes 0 and 5 at zero.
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
		// Five-digit padding lets two parts join: 09002 and 33934 make 0900233934. Longer numbers
		// are not cut, and a minus sign takes one of the five positions.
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
			// Only one byte is left, so asking for 2 reaches the end of the stream and must throw.
			network.readArray(2);
			fail("end of stream");
		} catch (Exception expected) {
		}
	}

	@Test
	public void giftBoxNodeNeedsAWholeNode() {
		byte[] data = new byte[300];
		// A node read from offset 28 takes its sequence from the int there and its 12-character
		// send date from the bytes that follow.
		intToByteArr(77, data, 28);
		System.arraycopy("201212251200".getBytes(), 0, data, 32, 12);
		STGiftBoxNode node = new STGiftBoxNode(data, 28);
		assertEquals(77, node.getSequence());
		assertEquals("201212251200", node.getSendDate());
		// From offset 29 the 300-byte array is too short to hold a whole node, so the sequence
		// comes back as -1.
		assertEquals(-1, new STGiftBoxNode(data, 29).getSequence());
	}

	@Test
	public void desRoundTrip() {
		SecretDes128 des = new SecretDes128();
		des.init();
		// Input is padded to the 8-byte block: 5 bytes encode to 8, and decoding returns the input
		// followed by three zero bytes.
		byte[] encoded = des.encode(5, "hello".getBytes());
		assertEquals(8, encoded.length);
		assertFalse(Arrays.equals(Arrays.copyOf("hello".getBytes(), 8), encoded));
		assertArrayEquals(Arrays.copyOf("hello".getBytes(), 8), des.decode(8, encoded));
	}
}
