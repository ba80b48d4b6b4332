package room;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import gui.GameUtil;

/**
 * Test helper: another player, speaking the lobby protocol (lobby.md §1), the game link (the
 * message layouts at game.Match's constants) and the chat through the stand-in on game server A.
 */
final class SecondPlayer implements AutoCloseable {
	static final int READY = 0x203, MOVE = 0x204, REGRET = 0x205, DRAW = 0x206, RESTART = 0x207, SWAP = 0x208,
			RESULT = 0x20A, REPLY = 0x80000000;

	final String name;
	final Channel lobby;
	Channel link, chat;
	int table = -1, seat = -1, chatPort;
	byte[] session = new byte[40];
	private final String password, room;

	/** Logs in to game server A (127.0.0.1) and enters the room. */
	SecondPlayer(String name, String password, String room) throws IOException {
		this.name = name;
		this.password = password;
		this.room = room;
		lobby = new Channel("127.0.0.1", 2100);
		lobby.send(str(str(msg(0x100, 52).putInt(8, 10002), 12, name), 32, password).putInt(48, 0xdb));
		expect(lobby.await(0x80000100), 1);
		lobby.send(msg(0x102, 4).putInt(8, 10002));
		lobby.await(0x80000102);
		lobby.send(str(str(str(msg(0x104, 92), 8, name), 28, password), 44, room));
		ByteBuffer r = expect(lobby.await(0x80000104), 1);
		chatPort = r.getShort(104);
	}

	/** Registers an account at the login server, as RegisterScreen does by hand. */
	static void register(String name, String password) throws IOException {
		try (Channel c = new Channel("127.0.0.1", 2000)) {
			c.send(str(str(str(msg(0x16, 92).putInt(8, 0x80000000), 20, name), 40, name), 60, password));
			expect(c.await(0x80000016), 1);
		}
	}

	void sit(int t, int s) {
		lobby.send(msg(0x107, 24).putShort(8, (short) 1).putShort(10, (short) t).putShort(12, (short) s));
		lobby.await(0x80000107, m -> name.equals(text(m, 12)) && m.getShort(34) == t);
		table = t;
		seat = s;
	}

	void stand() {
		lobby.send(msg(0x107, 24).putShort(10, (short) -1).putShort(12, (short) -1));
		lobby.await(0x80000107, m -> name.equals(text(m, 12)) && m.getShort(34) == -1);
		table = seat = -1;
	}

	/** Ready, and the start request the client sends once both seats are ready; the last game's link goes first. */
	void ready() {
		if (link != null) {
			link.close();
		}
		lobby.send(msg(0x10C, 4).putInt(8, 1));
		lobby.send(msg(0x108, 12).putShort(8, (short) table).putInt(12, 2));
	}

	/** Waits for the game start and joins the table's game link. */
	void join() throws IOException {
		System.arraycopy(lobby.await(0x80000108, m -> m.getShort(12) == table).array(), 16, session, 0, 40);
		link = new Channel("127.0.0.1", 2100);
		ByteBuffer j = put(msg(0x200, 108), 28, session).putInt(108, table).putShort(110, (short) seat).putInt(112, 7);
		link.send(str(str(j, 8, name), 68, room));
		expect(link.await(0x80000200), 1);
	}

	/** Says Ready once the other player did. */
	void begin() {
		link.await(READY);
		link.send(str(msg(READY, 40).putInt(8, seat + 1).putInt(12, 1200), 28, name));
	}

	/** A move in this player's own bottom-side coordinates. */
	void move(int fx, int fy, int tx, int ty) {
		link.send(msg(MOVE, 36).putInt(8, fx).putInt(12, fy).putInt(16, tx).putInt(20, ty).putInt(24, seat + 1));
	}

	/** A request (8-byte header, len 8) or a reply (id|REPLY, len 4: code, value). */
	void send(int id, int a, int b) {
		link.send(msg(id, id < 0 ? 4 : 8).putInt(8, a).putInt(12, b));
	}

	/** Joins the chat group of the running game (ChatSession's compact, extended login). */
	void joinChat() throws IOException {
		chat = new Channel("127.0.0.1", chatPort);
		chat.send(msg(0x309, 12).putInt(8, 0x80020005).putShort(16, (short) 936).putShort(18, (short) 11));
		ByteBuffer m = str(put(msg(0x305, 736), 12, session), 116, password).putInt(648, 96).putInt(652, 4);
		m.putInt(656, 20).putInt(660, 20).putInt(664, 16).putInt(668, 16);
		chat.send(str(str(str(m, 672, name), 692, name), 728, "1000"));
		expect(chat.await(0x8000033A), 1);
	}

	void say(String text) {
		byte[] b = GameUtil.toBytes(text);
		ByteBuffer m = str(str(msg(0x80000308, 56 + b.length), 12, name), 32, name).putInt(56, 1).putInt(60, b.length);
		chat.send(put(m, 68, b));
	}

	public void close() {
		for (Channel c : new Channel[] { chat, link, lobby }) {
			if (c != null) {
				c.close();
			}
		}
	}

	static ByteBuffer expect(ByteBuffer m, int code) {
		if (m.getInt(8) != code) {
			throw new AssertionError("reply 0x" + Integer.toHexString(m.getInt(0)) + " code " + m.getInt(8));
		}
		return m;
	}

	static ByteBuffer msg(int id, int len) {
		return ByteBuffer.allocate(len + (id < 0 ? 12 : 8)).order(ByteOrder.LITTLE_ENDIAN).putInt(0, id).putInt(4, len);
	}

	static ByteBuffer str(ByteBuffer m, int off, String s) {
		return put(m, off, GameUtil.toBytes(s));
	}

	static ByteBuffer put(ByteBuffer m, int off, byte[] b) {
		System.arraycopy(b, 0, m.array(), off, b.length);
		return m;
	}

	/** The zero-terminated string at off, in the client's code. */
	static String text(ByteBuffer m, int off) {
		byte[] b = new byte[m.capacity() - off + 1];
		System.arraycopy(m.array(), off, b, 0, b.length - 1);
		return GameUtil.readString(b);
	}

	/** One socket; a reader thread keeps every whole message until a test takes it. */
	static final class Channel implements AutoCloseable {
		private final Socket socket;
		private final List<ByteBuffer> got = new ArrayList<>();

		Channel(String host, int port) throws IOException {
			socket = new Socket(host, port);
			Thread t = new Thread(this::read);
			t.setDaemon(true);
			t.start();
		}

		private void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] head = new byte[8];
					in.readFully(head);
					ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
					byte[] m = new byte[h.getInt(4) + (h.getInt(0) < 0 ? 12 : 8)];
					System.arraycopy(head, 0, m, 0, 8);
					in.readFully(m, 8, m.length - 8);
					synchronized (got) {
						got.add(ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN));
						got.notifyAll();
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		void send(ByteBuffer m) {
			try {
				socket.getOutputStream().write(m.array());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}

		ByteBuffer await(int id) {
			return await(id, m -> true);
		}

		/** Takes the first message with this id that p accepts, waiting up to 10 s. */
		ByteBuffer await(int id, Predicate<ByteBuffer> p) {
			ByteBuffer m = poll(id, p, 10000);
			if (m == null) {
				throw new AssertionError("no message 0x" + Integer.toHexString(id));
			}
			return m;
		}

		/** The first message with this id within ms, or null. */
		ByteBuffer poll(int id, Predicate<ByteBuffer> p, long ms) {
			long end = System.currentTimeMillis() + ms;
			synchronized (got) {
				while (true) {
					for (ByteBuffer m : got) {
						if (m.getInt(0) == id && p.test(m)) {
							got.remove(m);
							return m;
						}
					}
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						return null;
					}
					try {
						got.wait(left);
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}
	}
}
