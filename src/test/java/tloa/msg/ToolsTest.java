/*
 * Runs the command-line tools against the shared server: MsgManager in this JVM and as child JVMs,
 * the Tester console as a child fed through its stdin, and a second MsgServer process stopped with
 * stop_server. Child output is gathered by Peer.output and matched by Peer.await, which polls
 * because that output thread may lag behind the process.
 */
package tloa.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tloa.msg.Peer.OFFLINE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MsgManager, the Tester console and stop_server, each run as its own process. */
public class ToolsTest {
	/**
	 * The folder holds the properties file for the spawned server and is deleted after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer();
	}

	@Test
	public void managerPrintsUsageOrSendsTheAct() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setOut(new PrintStream(usage));
		try {
			MsgManager.main(new String[] { Peer.URL });
		} finally {
			// Restoring System.out in finally keeps a failing main from leaving it redirected for
			// later tests.
			System.setOut(stdout);
		}
		// Given only a url and no act, main prints its usage.
		assertTrue(usage.toString().startsWith("Usage: java -classpath slhsocket-1.0.0.jar tloa.msg.MsgManager"));

		String key = "manager-:-" + Peer.TODAY;
		OFFLINE.sadd(key, "x");
		// del_key_like without a pattern is started and left running; its output is checked last
		// and shows canSend=false.
		StringBuffer noPattern = Peer.output(Peer.java(null, "tloa.msg.MsgManager", Peer.URL, "del_key_like"));
		Process all = Peer.java(null, "tloa.msg.MsgManager", Peer.URL, "del_key_like", "all");
		StringBuffer allOut = Peer.output(all);
		assertTrue(all.waitFor(30, TimeUnit.SECONDS));
		// The argument "all" becomes pattern '*' in the message sent.
		Peer.await(allOut, "canSend=true,xml=<?xml version='1.0' encoding='UTF-8'?><msg type='02'>"
				+ "<det key='act' value='del_key_like'/><det key='pattern' value='*'/></msg>");
		assertFalse(OFFLINE.exists(key));
		Peer.await(noPattern, "canSend=false,");
	}

	@Test
	public void testerCallsTheChosenMethodUntilAnEmptyLine() throws Exception {
		Process tester = Peer.java(null, "tloa.msg.test.Tester");
		StringBuffer out = Peer.output(tester);
		OutputStream in = tester.getOutputStream();
		// The first line picks Client2, after which Tester lists its methods; a method name runs
		// it and an empty line ends the process with exit code 0.
		in.write("Client2\n".getBytes());
		in.flush();
		Peer.await(out, "sendIdentity reloadWebConfig send81 testBadServer testBroadcastGroup printSessions");
		in.write("testBadServer\n".getBytes());
		in.flush();
		Peer.await(out, "send to " + MsgUtil.getProperty("bad_server_url") + " ok=false");
		in.write("\n".getBytes());
		in.flush();
		assertTrue(tester.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, tester.exitValue());
	}

	@Test
	public void stopServerEndsTheServerProcess() throws Exception {
		int port;
		// Binding port 0 finds a free port, and the socket is closed so the child server can take
		// it.
		try (ServerSocket spare = new ServerSocket(0)) {
			port = spare.getLocalPort();
		}
		Properties settings = new Properties();
		// The test class path's properties are copied with only port and my_socketurl changed.
		settings.load(getClass().getResourceAsStream("/slhsocket.properties"));
		settings.setProperty("port", "" + port);
		settings.setProperty("my_socketurl", "127.0.0.1:" + port);
		File dir = folder.newFolder();
		try (OutputStream file = new FileOutputStream(new File(dir, "slhsocket.properties"))) {
			settings.store(file, null);
		}
		// The folder comes first on the child's class path, so a lookup of /slhsocket.properties
		// finds the copy before the original.
		Process server = Peer.java(dir, "tloa.msg.MsgServer");
		Peer.await(Peer.output(server), "SocketServer listen on port: " + port);
		// stop_server is sent on an unidentified connection, and the server process exits with
		// code 0.
		new Peer(new Socket("127.0.0.1", port)).send("<msg type='02'><det key='act' value='stop_server'/></msg>");
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}
}
