/*
 * Checks that MsgUtil.xml2msg reads a msg element's type, command attributes and ordered det
 * entries, and that msg2xml writes them back so they read the same. It also checks that an
 * external entity declared in a DOCTYPE is not read from disk, and that MsgClient.send returns
 * false for unusable server urls and when no cid is set. The class setup starts the shared server
 * once for the JVM through Peer.startServer.
 */
package tloa.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Msg XML and MsgClient's refusals. */
public class MsgLibraryTest {

	@BeforeClass
	public static void start() throws Exception {
		Peer.startServer();
	}

	@Test
	public void xmlKeepsTypeDetailsAndCommandAttributes() {
		// Detail b is CDATA holding markup, an apostrophe and an ampersand, so writing it back out
		// must encode them in a form that reads back to the same text.
		String xml = "<msg type='30' save_offline='0' delay_to='1' to_socketurl='h:1'><det key='a' value='1'/>"
				+ "<det key='b'><![CDATA[<main x='y'>it's & more</main>]]></det><det key='c' value='3'/></msg>";
		Msg msg = MsgUtil.xml2msg(xml);
		// save_offline='0' reads as saveOffline=false and delay_to='1' as delayTo=true, while the
		// CDATA content becomes b's plain value.
		assertEquals("Msg [type=30, saveOffline=false, delayTo=true, toSocketurl=h:1, details={a=1, "
				+ "b=<main x='y'>it's & more</main>, c=3}]", msg.toString());
		// Details keep the order of the det elements: a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(msg.getDetails().keySet().toArray()));
		String out = MsgUtil.msg2xml(msg);
		assertEquals(msg.toString(), MsgUtil.xml2msg(out).toString());
		// With the command attributes stripped, the parsed msg falls back to saveOffline=true,
		// delayTo=false and toSocketurl=null, and the details stay the same.
		assertEquals("Msg [type=30, saveOffline=true, delayTo=false, toSocketurl=null, details={a=1, "
				+ "b=<main x='y'>it's & more</main>, c=3}]", MsgUtil.xml2msg(MsgUtil.removeCmdAttrs(out)).toString());
	}

	@Test
	public void externalEntityIsNotResolved() throws Exception {
		File secret = File.createTempFile("entity", ".txt");
		FileUtils.writeStringToFile(secret, "secret", "UTF-8");
		Msg msg = MsgUtil.xml2msg("<!DOCTYPE msg [<!ENTITY e SYSTEM '" + secret.toURI() + "'>]>"
				+ "<msg type='10'><det key='t'>&e;</det></msg>");
		// The entity expands to nothing, so t reads as an empty string rather than the file's
		// text.
		assertEquals("", msg.getDetVal("t"));
		secret.delete();
	}

	@Test
	public void clientRefusesBadUrlsAndMissingCid() throws Exception {
		assertFalse(MsgClient.send(MsgUtil.getProperty("bad_server_url"), "<msg type='02'/>"));
		assertFalse(MsgClient.send((String) null, "<msg type='02'/>"));
		assertFalse(MsgClient.send("a:1", "<msg type='02'/>"));

		// The cid is restored in finally because other tests use MsgClient's cid.
		String cid = MsgClient.getCid();
		MsgClient.setCid(null);
		try (ServerSocket server = new ServerSocket(0)) {
			// accept times out after 500 ms; that SocketTimeoutException is the expected outcome
			// and shows send never connected.
			server.setSoTimeout(500);
			assertFalse(MsgClient.send("127.0.0.1:" + server.getLocalPort(), "<msg type='02'/>"));
			server.accept();
			fail("connected without a cid");
		} catch (SocketTimeoutException expected) {
		} finally {
			MsgClient.setCid(cid);
		}
	}
}
