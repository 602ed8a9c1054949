/*
 * Stand-in for the game's server (a game's server is not rebuilt here). It listens on 127.0.0.1,
 * decrypts each PTC_ENC_ASK packet with its own SecretDes128 and answers encrypted, in the layouts
 * that PictosoftNetwork.recvBody reads. It holds the gifts that its starter hands it and keeps
 * every packet it was sent. For charges it is a billing stand-in: a charge answers
 * RESULT_CHARGE_FAIL unless a test's own call has set it paid. The start and the tests start it.
 */
package gameserver;

import kr.syrivan.zaparay.SecretDes128;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import static kr.syrivan.zaparay.PictosoftNetwork.*;

public class GameServer implements Runnable {

	private static final int GIFT_NODE_SIZE = 4 + MAX_DATE_STRING + 256;
	private static final int LIMIT_AMOUNT = 50000;

	private static class Gift {
		final int seq, item, count;
		final String date, message;

		Gift(int seq, int item, int count, String date, String message) {
			this.seq = seq;
			this.item = item;
			this.count = count;
			this.date = date;
			this.message = message;
		}
	}

	private final ServerSocket serverSocket;
	private final Thread thread;
	private final SecretDes128 des = new SecretDes128();
	private final List<Gift> gifts = new ArrayList<Gift>();
	private int nextSequence = 1;
	private int userSequence = 0;
	private volatile boolean paid = false;

	/** Every packet it was sent, decrypted, as little-endian ints: length, code, body. */
	public final List<int[]> received = Collections.synchronizedList(new ArrayList<int[]>());
	/** Every charge: type, index, charge type and the result it answered. */
	public final List<int[]> charges = Collections.synchronizedList(new ArrayList<int[]>());

	public GameServer() throws IOException {
		this(SERVER_PORT);
	}

	public GameServer(int port) throws IOException {
		des.init();
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		thread = new Thread(this, "GameServer");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void addGift(int item, int count, String message) {
		String date = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		gifts.add(new Gift(nextSequence++, item, count, date, message));
	}

	public synchronized int giftCount() {
		return gifts.size();
	}

	/** For tests: whether charges are paid. */
	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** Stops listening, and waits for the connection in hand to end. */
	public void close() throws IOException, InterruptedException {
		serverSocket.close();
		thread.join(5000);
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				serve(socket);
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] header = new byte[8];
		while (true) {
			try {
				in.readFully(header);
			} catch (EOFException e) {
				return;
			}
			ByteBuffer outer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			byte[] body = new byte[outer.getInt(0) - 8];
			in.readFully(body);
			if (outer.getInt(4) != PTC_ENC_ASK)
				continue;

			ByteBuffer packet = ByteBuffer.wrap(des.decode(body.length, body)).order(ByteOrder.LITTLE_ENDIAN);
			int[] ints = new int[packet.getInt(0) / 4];
			for (int i = 0; i < ints.length; i++)
				ints[i] = packet.getInt(i * 4);
			received.add(ints);

			if (ints[1] == PTC_SERVER_LOGOUT_ASK)
				return;
			ByteBuffer reply = answer(ints);
			if (reply != null)
				send(out, reply);
		}
	}

	private ByteBuffer answer(int[] p) {
		int code = p[1];
		switch (code) {
		case PTC_SERVER_CONNECT_ASK:
			return reply(PTS_SERVER_CONNECT, 8 + MAX_PHONENUM)
					.putInt(RESULT_OK).putInt(++userSequence).put(new byte[MAX_PHONENUM]);
		case PTC_SMS_RECEIVE_ASK:
			return reply(code, 4).putInt(RESULT_OK);
		case PTC_MESSAGE_ASK:
			// result, message type, locate
			return reply(code, 12).putInt(RESULT_OK).putInt(p[2]).putInt(0);
		case PTC_PRE_CHARGE_ASK:
			// the reservation's charge codes: its number and the item index
			return reply(PTS_PRE_CHARGE, 28).putInt(RESULT_CHARGE_OK).putInt(p[2]).putInt(p[3]).putInt(p[4])
					.putInt(received.size()).putInt(p[3]).putInt(LIMIT_AMOUNT);
		case PTC_CHARGE_ASK:
			int result = paid ? RESULT_CHARGE_OK : RESULT_CHARGE_FAIL;
			charges.add(new int[] { p[2], p[3], p[4], result });
			return reply(PTS_CHARGE, 20).putInt(result).putInt(p[2]).putInt(p[3]).putInt(p[4]).putInt(LIMIT_AMOUNT);
		case PTC_GIFTBOX_LIST_ASK:
			return giftList(p[2]);
		case PTC_GIFTBOX_RECEIVE_ASK:
			return receiveGift(p[2]);
		default:
			// charge failure: no answer
			return null;
		}
	}

	private synchronized ByteBuffer giftList(int asked) {
		int count = Math.min(asked, gifts.size());
		ByteBuffer reply = reply(PTC_GIFTBOX_LIST_ASK, 12 + count * GIFT_NODE_SIZE)
				.putInt(RESULT_OK).putInt(gifts.size()).putInt(count);
		for (int i = 0; i < count; i++) {
			Gift gift = gifts.get(i);
			reply.putInt(gift.seq).put(field(gift.date, MAX_DATE_STRING)).put(field(gift.message, 256));
		}
		return reply;
	}

	private synchronized ByteBuffer receiveGift(int seq) {
		ByteBuffer reply = reply(PTC_GIFTBOX_RECEIVE_ASK, 16 + MAX_OPTION_SIZE);
		for (Iterator<Gift> it = gifts.iterator(); it.hasNext();) {
			Gift gift = it.next();
			if (gift.seq == seq) {
				it.remove();
				return reply.putInt(RESULT_OK).putInt(seq).putInt(gift.item).putInt(gift.count)
						.put(new byte[MAX_OPTION_SIZE]);
			}
		}
		return reply.putInt(0).putInt(seq).putInt(0).putInt(0).put(new byte[MAX_OPTION_SIZE]);
	}

	private static byte[] field(String text, int size) {
		byte[] field = new byte[size];
		byte[] bytes = text.getBytes();
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, size));
		return field;
	}

	/** A reply packet: its length, its code, then bodySize bytes for the caller to put. */
	private static ByteBuffer reply(int code, int bodySize) {
		return ByteBuffer.allocate(8 + bodySize).order(ByteOrder.LITTLE_ENDIAN).putInt(8 + bodySize).putInt(code);
	}

	private void send(OutputStream out, ByteBuffer reply) throws IOException {
		byte[] enc = des.encode(reply.capacity(), reply.array());
		ByteBuffer outer = ByteBuffer.allocate(8 + enc.length).order(ByteOrder.LITTLE_ENDIAN);
		outer.putInt(8 + enc.length).putInt(PTC_ENC_ASK).put(enc);
		out.write(outer.array());
		out.flush();
	}
}
