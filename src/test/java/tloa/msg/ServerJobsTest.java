/*
 * Exercises the server's message jobs end to end against one server listening in this JVM. Peer
 * clients connect over TCP, identify with a cid and read the server's lines, while assertions
 * inspect the offline and order Redis stores and, through reflection, private static fields. The
 * tests share that server and Redis, so each uses its own cids and keys and deletes the keys it
 * counts before use. Offline keys join a lowercased cid with "-:-" and the MMdd date in TODAY.
 */
package tloa.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tloa.msg.Peer.OFFLINE;
import static tloa.msg.Peer.ORDERS;
import static tloa.msg.Peer.TODAY;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.mina.core.session.DummySession;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's jobs, through a server started by MsgServer.listen and clients over TCP. */
public class ServerJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer();
	}

	/**
	 * attrs goes right after the type attribute, so it must start with a space; to("x", "
	 * delay_to='1'", "hi") gives "<msg type='10' delay_to='1'><det key='to_cid' value='x'/><det
	 * key='text' value='hi'/></msg>".
	 */
	private static String to(String cid, String attrs, String text) {
		return "<msg type='10'" + attrs + "><det key='to_cid' value='" + cid + "'/><det key='text' value='" + text
				+ "'/></msg>";
	}

	@Test
	public void identifiedClientIsOnlineUntilItDisconnects() throws Exception {
		// Passing a null cid connects without identifying, so asker is not itself a session.
		Peer asker = Peer.online(null, "");
		Peer id = Peer.online("idClient", "");
		String isOnline = "<msg type='02'><det key='act' value='is_online'/><det key='cid' value='idClient'/></msg>";
		asker.send(isOnline);
		// An is_online reply has type 01, echoes the asked cid and gives code 101 while the cid is
		// online; 100 follows once it is gone.
		assertEquals("<?xml version='1.0' encoding='UTF-8'?><msg type='01'><det key='cid' value='idClient'/>"
				+ "<det key='code' value='101'/></msg>", asker.read(5000));
		id.close();
		// The server sees the close some time later, so the test polls until the session is
		// dropped.
		Peer.until(() -> MsgServer.getSession("idClient") == null);
		asker.send(isOnline);
		assertTrue(asker.read(5000).contains("<det key='code' value='100'/>"));
	}

	@Test
	public void messageReachesOnlineTargetWithoutCommandAttributes() throws Exception {
		Peer target = Peer.online("directTo", "");
		Peer from = Peer.online("directFrom", "");
		// to_socketurl names this same server, so the message is delivered here rather than
		// forwarded.
		from.send(to("directTo", " save_offline='1' delay_to='0' to_socketurl='" + MsgServer.getMySocketurl() + "'", "hi"));
		// The three command attributes are removed but the spaces before them remain, hence three
		// spaces before '>'.
		assertEquals("<msg type='10'   ><det key='to_cid' value='directTo'/><det key='text' value='hi'/></msg>",
				target.read(5000));

		// Text with an apostrophe, markup and an ampersand, sent through MsgClient, reaches the
		// target unchanged.
		assertTrue(MsgClient.sendText2Customer(Peer.URL, "directTo", "it's <b> & more"));
		assertEquals("it's <b> & more", MsgUtil.xml2msg(target.read(5000)).getDetVal("text"));
	}

	@Test
	public void offlineAndDelayedMessagesAreKeptUntilTheTimerDeliversThem() throws Exception {
		String offKey = "o2ooff-:-" + TODAY, delayKey = "o2odelay-:-" + TODAY;
		// Clearing leftovers from earlier runs keeps the scard count down to this run's message.
		OFFLINE.del(offKey, delayKey);
		Peer from = Peer.online("o2oFrom", "");
		Peer delayed = Peer.online("o2oDelay", "");

		// Each message to an offline cid gets a code 100 reply; by default the message is stored,
		// but save_offline='0' drops it, so the set ends with one member.
		from.send(to("o2oOff", "", "kept"));
		assertTrue(from.read(5000).contains("<det key='code' value='100'/>"));
		from.send(to("o2oOff", " save_offline='0'", "dropped"));
		assertTrue(from.read(5000).contains("<det key='code' value='100'/>"));
		assertEquals(1, OFFLINE.scard(offKey).longValue());
		assertTrue(OFFLINE.smembers(offKey).iterator().next().contains("kept"));

		// the delayed message is stored, so the plain one sent after it arrives first
		from.send(to("o2oDelay", " delay_to='1'", "later"));
		from.send(to("o2oDelay", "", "now"));
		assertTrue(delayed.read(5000).contains("'now'"));
		// The delayed message is stored as sent, delay_to attribute included.
		assertTrue(OFFLINE.sismember(delayKey, to("o2oDelay", " delay_to='1'", "later")));

		Peer off = Peer.online("o2oOff", "");
		// 35 s are allowed because the stored message comes from the timer, not at once when
		// o2oOff identifies.
		assertEquals(to("o2oOff", "", "kept"), off.read(35000));
		// The delivered copy has delay_to removed, leaving one space before '>'.
		assertEquals(to("o2oDelay", " ", "later"), delayed.read(5000));
		Peer.until(() -> !OFFLINE.exists(offKey) && !OFFLINE.exists(delayKey));
	}

	@Test
	public void messageForAnotherEpidIsStoredNotDelivered() throws Exception {
		// Messages for another epid are kept under a key holding cid, epid and date.
		String key = "epidto-:-6-:-" + TODAY;
		OFFLINE.del(key);
		Peer target = Peer.online("epidTo", "<det key='epid' value='5'/>");
		Peer from = Peer.online("epidFrom", "");
		from.send("<msg type='10'><det key='to_cid' value='epidTo'/><det key='epid' value='6'/></msg>");
		from.send("<msg type='10'><det key='to_cid' value='epidTo'/><det key='epid' value='5'/></msg>");
		// The first line the target reads is the epid 5 message, so the epid 6 one sent before it
		// was not delivered.
		assertTrue(target.read(5000).contains("value='5'"));
		assertTrue(OFFLINE.exists(key));
	}

	@Test
	public void broadcastGroupMembersAllReceiveAndLeaveOnDisconnect() throws Exception {
		String group = "<det key='broadcast_group' value='bgTest'/>";
		Peer g1 = Peer.online("bgOne", group);
		Peer g2 = Peer.online("bgTwo", group);
		Peer from = Peer.online("bgFrom", "");
		// Sent to bgOne alone, yet every member of its broadcast group receives it.
		from.send(to("bgOne", "", "all"));
		assertTrue(g1.read(5000).contains("'all'"));
		assertTrue(g2.read(5000).contains("'all'"));

		g2.close();
		Peer.until(() -> MsgServer.getSession("bgTwo") == null);
		// The disconnected member has left the group, leaving one session.
		assertEquals(1, MsgServer.getBroadcastGroupSessions("bgTest").size());
		from.send(to("bgOne", "", "left"));
		assertTrue(g1.read(5000).contains("'left'"));
	}

	@Test
	public void otherSocketurlIsForwardedThroughMsgClient() throws Exception {
		// A local listening socket acts as the other server; since to_socketurl names it, the
		// message is forwarded through MsgClient.
		try (ServerSocket other = new ServerSocket(0)) {
			other.setSoTimeout(5000);
			Peer.online("fwFrom", "").send(to("far", " to_socketurl='127.0.0.1:" + other.getLocalPort() + "'", "fw"));
			Peer far = new Peer(other.accept());
			// MsgClient first identifies with its own cid, then sends the message with
			// to_socketurl removed and one space left.
			assertTrue(far.read(5000).contains("<det key='cid' value='" + MsgClient.getCid() + "'/>"));
			assertEquals("<msg type='10' ><det key='to_cid' value='far'/><det key='text' value='fw'/></msg>", far.read(5000));
			// the server's MsgClientHandler answers the other server's keep-alive
			far.send(Msg.KEEP_ALIVE_REQ);
			assertEquals(Msg.KEEP_ALIVE_RESP, far.read(5000));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void ordersGoToTheListOfTheirWebHostOrToTheNagiosLog() throws Exception {
		ORDERS.del("SSlist:tc81:0", "SSlist:tc81:1");
		// The cached web-host count for cluster tc81 is set to 3, under which the order for epid 7
		// lands in list SSlist:tc81:1.
		Field counts = MsgUtil.class.getDeclaredField("clusterWebCountMap");
		counts.setAccessible(true);
		((Map<String, Integer>) counts.get(null)).put("tc81", 3);
		String order = "<msg type='81'><det key='to_epid' value='7'/><det key='to_cluster' value='tc81'/></msg>";
		Peer admin = Peer.online(null, "");
		// handled waits for the is_online answer, so the order has been handled before Redis is
		// read.
		admin.handled(order);
		assertEquals(order, ORDERS.lpop("SSlist:tc81:1"));

		// reload_web_config forgets the cached count, which without db.config is 1
		admin.handled("<msg type='02'><det key='act' value='reload_web_config'/></msg>");
		admin.handled(order);
		// With the count back at 1, the same order goes to list 0.
		assertEquals(order, ORDERS.lpop("SSlist:tc81:0"));

		// nanoTime keeps this order unique, so the log cannot match a line from an earlier run.
		String noCluster = "<msg type='81'><det key='to_epid' value='" + System.nanoTime() + "'/></msg>";
		admin.handled(noCluster);
		assertTrue(FileUtils.readFileToString(new File("/tmp/slhsocket/nagios.log"), "UTF-8").contains(noCluster));
	}

	@Test
	public void adminActsPrintSessionsAndDeleteKeys() throws Exception {
		// The old file is removed so its contents can only come from this act.
		File sessions = new File("/tmp/slhsocket/sessions.txt");
		sessions.delete();
		Peer admin = Peer.online("adminPeer", "");
		admin.handled("<msg type='02'><det key='act' value='print_sessions'/></msg>");
		// Sessions are written with the cid lowercased.
		assertTrue(FileUtils.readFileToString(sessions, "UTF-8").contains(",cid=adminpeer"));

		OFFLINE.sadd("dkl-a-:-" + TODAY, "x");
		OFFLINE.sadd("dkm-:-" + TODAY, "x");
		// Only keys matching dkl-* go; dkm stays.
		admin.handled("<msg type='02'><det key='act' value='del_key_like'/><det key='pattern' value='dkl-*'/></msg>");
		assertFalse(OFFLINE.exists("dkl-a-:-" + TODAY));
		assertTrue(OFFLINE.exists("dkm-:-" + TODAY));
		// the same act from a client on another host is refused
		DummySession remote = new DummySession();
		remote.setRemoteAddress(new InetSocketAddress(InetAddress.getByAddress(new byte[] { (byte) 192, 0, 2, 1 }), 1));
		// The handler is called directly with a session from a non-local address, and the key
		// survives.
		new MsgServerHandler().messageReceived(remote,
				"<msg type='02'><det key='act' value='del_key_like'/><det key='pattern' value='dkm-*'/></msg>");
		assertTrue(OFFLINE.exists("dkm-:-" + TODAY));

		Calendar old = Calendar.getInstance();
		// This date is msg_offline_hold_days back from today.
		old.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(MsgUtil.getProperty("msg_offline_hold_days")));
		String oldKey = "exp-:-" + new SimpleDateFormat("MMdd").format(old.getTime());
		OFFLINE.sadd(oldKey, "x");
		// the dates worked out by a server started on that old day must not be kept
		Field holdDates = MsgO2O.class.getDeclaredField("holdDates");
		holdDates.setAccessible(true);
		holdDates.set(null, new String[] { oldKey.substring(6) });
		// del_expire must delete the old key even though holdDates lists its date, and must spare
		// today's key.
		admin.handled("<msg type='02'><det key='act' value='del_expire'/></msg>");
		assertFalse(OFFLINE.exists(oldKey));
		assertTrue(OFFLINE.exists("dkm-:-" + TODAY));
		OFFLINE.del("dkm-:-" + TODAY);
	}

	@Test
	public void keepAliveRequestIsAnswered() throws Exception {
		Peer p = Peer.online(null, "");
		p.send(Msg.KEEP_ALIVE_REQ);
		assertEquals(Msg.KEEP_ALIVE_RESP, p.read(5000));
		MsgKeepAlive ka = new MsgKeepAlive();
		// A null session is enough here: "alive" counts only as a request and "lived" only as a
		// response.
		assertTrue(ka.isRequest(null, "alive") && !ka.isRequest(null, "lived"));
		assertTrue(ka.isResponse(null, "lived") && !ka.isResponse(null, "alive"));
	}
}
