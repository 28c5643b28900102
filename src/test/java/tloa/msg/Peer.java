package tloa.msg;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import redis.clients.jedis.Jedis;

/**
 * Test helper: the server under test (one per JVM), a plain TCP client of it that writes and
 * reads lines, the two Redis stores, and child JVMs.
 */
class Peer implements Closeable {
	static final int PORT = Integer.parseInt(MsgUtil.getProperty("port"));
	static final String URL = "127.0.0.1:" + PORT;
	/**
	 * This matches the MMdd date suffix of the Redis keys that the tests build, such as
	 * "o2ooff-:-" + TODAY.
	 */
	static final String TODAY = new SimpleDateFormat("MMdd").format(new Date());
	static final Jedis OFFLINE = new Jedis(MsgUtil.getProperty("redis_host"),
			Integer.parseInt(MsgUtil.getProperty("redis_port")));
	static final Jedis ORDERS = new Jedis(MsgUtil.getProperty("order_redis_host"),
			Integer.parseInt(MsgUtil.getProperty("order_redis_port")));
	/**
	 * Every test class calls startServer, so the guard keeps it to one listen on PORT per JVM.
	 */
	private static boolean listening;

	private final Socket socket;
	private final BufferedReader in;
	private final Writer out;

	static synchronized void startServer() throws Exception {
		if (!listening) {
			MsgServer.listen(PORT);
			listening = true;
		}
	}

	Peer(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Msg.MSG_CHARSET));
		out = new OutputStreamWriter(socket.getOutputStream(), Msg.MSG_CHARSET);
	}

	/**
	 * Connects to the server; with a cid, identifies as it (with the extra dets) and waits until
	 * the server holds the session.
	 */
	static Peer online(String cid, String dets) throws Exception {
		final Peer p = new Peer(new Socket("127.0.0.1", PORT));
		if (cid != null) {
			p.send("<msg type='00'><det key='cid' value='" + cid + "'/>" + dets + "</msg>");
			// Identification is handled asynchronously, so the caller waits until the session is
			// registered.
			until(() -> MsgServer.getSession(cid) != null);
		}
		return p;
	}

	void send(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
	}

	/** The next line, or null when none comes within the time. */
	String read(int millis) throws IOException {
		// The timeout applies to each read. readLine also returns null when the server closes the
		// stream.
		socket.setSoTimeout(millis);
		try {
			return in.readLine();
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/**
	 * Sends a message, then an is_online query, and returns the query's answer: the server handles
	 * a session's lines in order, so the message has been handled by then.
	 */
	String handled(String line) throws IOException {
		send(line);
		// The cid 'none' is never identified. Only the fact that an answer arrives matters, not
		// its code.
		send("<msg type='02'><det key='act' value='is_online'/><det key='cid' value='none'/></msg>");
		return read(5000);
	}

	public void close() throws IOException {
		socket.close();
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// This allows 200 polls of 25 ms, which is 5 s, matching the failure message.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
		}
		assertTrue("waited 5 s", condition.call());
	}

	/** Starts a class of this project in its own JVM, with the folder (if any) first on its class path. */
	static Process java(File first, String... args) throws IOException {
		String cp = System.getProperty("java.class.path");
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", first == null ? cp : first + File.pathSeparator + cp));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so output() and await() see both.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Collects a child's output as it comes. */
	static StringBuffer output(final Process p) {
		final StringBuffer sb = new StringBuffer();
		// Reading on its own thread keeps the child from blocking on a full pipe. StringBuffer is
		// synchronized, so await can read while this thread appends.
		new Thread(() -> {
			try (Reader r = new InputStreamReader(p.getInputStream())) {
				for (int c; (c = r.read()) != -1;) {
					sb.append((char) c);
				}
			} catch (IOException e) {
				// The exception text lands in the buffer, so it shows in a failed await's message.
				sb.append(e);
			}
		}).start();
		return sb;
	}

	static void await(StringBuffer output, String text) throws Exception {
		// This allows 600 polls of 50 ms, which is 30 s.
		for (int i = 0; i < 600 && output.indexOf(text) < 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(output.toString(), output.indexOf(text) >= 0);
	}
}
