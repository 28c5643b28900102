/*
 * Runs a MINA TCP server that reads and writes newline-delimited text lines and pings idle
 * sessions with MsgKeepAlive. It keeps a map from lowercased cid to one session, and per broadcast
 * group a list of sessions, for lookup by other classes. listen binds the port, registers the
 * server's own cid with MsgClient and starts MsgTimer; releaseAll closes every session, stops the
 * timer and exits the JVM.
 */
package tloa.msg;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * socket Server<br/>
 * Hold ioSession,所有同一时间在线的ioSession都会被一直hold住 The same connection (IoSession) is held until that connection is closed<br/>
 * 一个cid(The Client Id)，只存一个连接到sessionMap<br/>
 * 注意，所有连接都必须有不同的cid<br/>
 *
 * @see MsgClient
 */
public class MsgServer {
	private static Logger logger = MsgUtil.ServerLogger;

	/**
	 * One session per lowercased cid; putting a cid again replaces the earlier session.
	 */
	private static Map<String, IoSession> sessionMap = new ConcurrentHashMap<String, IoSession>();

	/**
	 * detail key=broadcast_group<br/>
	 * detail value=session key=x_unit or epid
	 */
	private static Map<String, List<IoSession>> broadcastGroupSessionsMap = new ConcurrentHashMap<String, List<IoSession>>();

	/**
	 * Session idle time in seconds
	 */
	private static final int IDLE_TIMEOUT = 35;

	/**
	 * Keep-alive request interval in seconds; KEEP_ALIVE_TIMEOUT below works out to 30 / 2 = 15
	 * seconds.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 30;// 客户端最好对应为半分钟发动一次keep alive<br/>
	/**
	 * 50%KEEP_ALIVE_INTERVAL Timeout <br/>
	 */
	private static final int KEEP_ALIVE_TIMEOUT = KEEP_ALIVE_INTERVAL / 2;

	private static SocketAcceptor acceptor;
	private static String mySocketurl;

	/**
	 * Closes the session at once with close(true) when no "lived" reply arrives within the request
	 * timeout.
	 */
	static KeepAliveRequestTimeoutHandler KA_CLOSE = new KeepAliveRequestTimeoutHandler() {

		public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session)
				throws Exception {
			logger.warn("Closing the session " + MsgUtil.getIds(session)
					+ " because a keep-alive response message was not received within "
					+ filter.getRequestTimeout() + " second(s).");
			session.close(true);
		}

	};

	/**
	 * @param port
	 *            servier port
	 */
	public static void listen(int port) throws Exception {
		acceptor = new NioSocketAcceptor();

		DefaultIoFilterChainBuilder filterChain = acceptor.getFilterChain();
		IoSessionConfig sessionConfig = acceptor.getSessionConfig();

		TextLineCodecFactory lineCodec = new TextLineCodecFactory(Msg.MSG_CHARSET);// 设置编码，防止出现乱码，不加这个客户端发送中文可能会导致服务器接收时乱码

		lineCodec.setDecoderMaxLineLength(Msg.MAX_LENGTH); // 1M
		lineCodec.setEncoderMaxLineLength(Msg.MAX_LENGTH);// 1M

		filterChain.addLast("codec", new ProtocolCodecFilter(lineCodec));

		acceptor.setHandler(new MsgServerHandler());
		// Read buffer of 2048 bytes; BOTH_IDLE fires after 35 seconds with neither read nor write.
		sessionConfig.setReadBufferSize(2048);
		sessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress(port));// start listening

		// Added after the codec, so incoming lines are already decoded to strings when
		// MsgKeepAlive compares them with "alive" and "lived".
		KeepAliveFilter kaFilter = new KeepAliveFilter(new MsgKeepAlive(), IdleStatus.BOTH_IDLE, KA_CLOSE,
				KEEP_ALIVE_INTERVAL, KEEP_ALIVE_TIMEOUT);
		filterChain.addLast("kaFilter", kaFilter);

		logger.debug("java.class.path=" + System.getProperty("java.class.path"));

		logger.info("SocketServer listen on port: " + port);
		logger.info("Related client=" + getCid());
		// The server also acts as a client, using the cid derived from my_socketurl.
		MsgClient.setCid(getCid());
		MsgTimer.init(true);
	}

	public static void putSession(String cid, IoSession session) {
		if (cid != null) {
			// Lowercased so getSession and removeSession, which also lowercase, find the same
			// entry.
			cid = cid.toLowerCase();
			sessionMap.put(cid, session);
			logger.info("加入业务连接  " + cid + " " + MsgUtil.getIds(session));
		} else {
			logger.error("cid=null,没法加入连接");
		}
	}

	/**
	 * BrocastGroup有成员加入
	 *
	 * @param broadcastGroup
	 *            去掉空，然后退出
	 * @param session
	 */
	public static synchronized void addBroadcastGroupSession(String broadcastGroup, IoSession session) {
		// Null or blank group names are logged and ignored.
		if (broadcastGroup == null || broadcastGroup.trim().isEmpty()) {
			logger.warn("broadcastGroup=" + broadcastGroup + ",do nothing");
			return;
		}
		// Synchronized so two concurrent adds to a new group cannot each create a list and lose
		// one. The same session added twice is stored twice.
		List<IoSession> list = getBroadcastGroupSessions(broadcastGroup);
		if (list == null) {
			// A copy-on-write list lets removeSession and printSessions iterate while members are
			// added or removed.
			list = new CopyOnWriteArrayList<IoSession>();
		}
		list.add(session);
		broadcastGroupSessionsMap.put(broadcastGroup, list);
		logger.info("success add key=" + broadcastGroup + ",session=" + MsgUtil.getIds(session)
				+ " to broadcastGroupSessionsMap");
	}

	public static IoSession getSession(String cid) {
		if (cid == null) {
			return null;
		}
		cid = cid.toLowerCase();

		return sessionMap.get(cid);
	}

	public static void removeSession(String cid) {

		// Looks up the session's broadcast_group attribute and drops every member of that group
		// whose cid attribute matches, ignoring case. Removing while looping is allowed because
		// the copy-on-write iterator walks a snapshot.
		IoSession s = getSession(cid);
		if (s != null) {
			String key = MsgUtil.getSessAttr(s, "broadcast_group");// broadcast_group ,
																	// x_unit=hip,epid=95
			List<IoSession> list = getBroadcastGroupSessions(key);
			if (list != null) {
				Iterator<IoSession> iter = list.iterator();
				while (iter.hasNext()) {
					IoSession groupSession = iter.next();
					String sessionCid = MsgUtil.getSessAttr(groupSession, "cid");
					if (cid.equalsIgnoreCase(sessionCid)) {
						list.remove(groupSession);
					}
				}
			}
		}

		logger.info("cid=" + cid);
		// The cid entry is removed even when no session was found for it.
		sessionMap.remove(cid.toLowerCase());
	}

	public static Map<Long, IoSession> getManagedSessions() {
		if (acceptor == null) {
			// Returns null until listen has created the acceptor.
			return null;
		}
		return acceptor.getManagedSessions();
	}

	public static SocketAcceptor getAcceptor() {
		return acceptor;
	}

	/**
	 * Release all sessions and listeners for gracefully exit.<br>
	 * 启新线程异步处理
	 */
	public static void releaseAll() {
		if (acceptor == null) {
			logger.error("server is null,return now");
			return;
		}
		// Runs on a new thread so the caller returns at once. Each close waits at most 10 seconds;
		// after all sessions the timer is destroyed, the acceptor disposed and the JVM exits with
		// status 0.
		new Thread() {
			@Override
			public void run() {
				Map<Long, IoSession> sessions = getManagedSessions();
				Iterator<Map.Entry<Long, IoSession>> iter = sessions.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Long, IoSession> entry = iter.next();
					IoSession session = entry.getValue();
					if (logger.isDebugEnabled()) {
						logger.debug(MsgUtil.getIds(session) + " closing ");
					}
					CloseFuture cf = session.close(true);
					cf.awaitUninterruptibly(10 * 1000);

				}
				MsgTimer.destroy();
				getAcceptor().dispose();
				logger.info("All session closed,server timer disposed");
				System.exit(0);
			}
		}.start();
	}

	/**
	 *
	 * @return 1st mina count , then biz count
	 */
	public static List<String> printSessions() {
		List<String> ret = null;

		if (acceptor == null) {
			logger.error("server is null,return now");
			return ret;
		}
		ret = new ArrayList<String>();

		// The Mina count covers every connected socket, while Biz counts only sessions registered
		// through putSession, so the two can differ.
		String line = "sessionCount Mina=" + acceptor.getManagedSessionCount();// this count is different from the count below
		line = line + " Biz=" + sessionMap.size();
		ret.add(line);

		Map<Long, IoSession> sessions = acceptor.getManagedSessions();
		Iterator<Map.Entry<Long, IoSession>> iter = sessions.entrySet().iterator();
		line = "<sessions Mina>";
		ret.add(line);
		while (iter.hasNext()) {
			Map.Entry<Long, IoSession> entry = iter.next();
			IoSession session = entry.getValue();
			line = MsgUtil.getIds(session);
			ret.add(line);
		}
		Iterator<Map.Entry<String, IoSession>> iter2 = sessionMap.entrySet().iterator();
		line = "<sessions Biz>";
		ret.add(line);
		while (iter2.hasNext()) {
			Map.Entry<String, IoSession> entry = iter2.next();
			IoSession session = entry.getValue();
			line = MsgUtil.getIds(session);
			ret.add(line);
		}

		Iterator<Map.Entry<String, List<IoSession>>> iter3 = broadcastGroupSessionsMap.entrySet().iterator();
		ret.add("<broadcastGroupSessions>");
		while (iter3.hasNext()) {
			Map.Entry<String, List<IoSession>> entry = iter3.next();
			line = entry.getKey();
			List<IoSession> list = entry.getValue();
			// Each group becomes one line: its key followed by the ids of all its sessions.
			for (int i = 0; i < list.size(); i++) {
				IoSession s = list.get(i);
				line += " " + MsgUtil.getIds(s);
			}
			ret.add(line);
		}
		return ret;
	}

	public static String getMySocketurl() {
		// Read once and cached; while the property is missing it is looked up again on each call.
		if (mySocketurl == null) {
			mySocketurl = MsgUtil.getProperty("my_socketurl");
		}
		return mySocketurl;
	}

	private static String getCid() {
		String cid = getMySocketurl();
		if (cid != null) {// 转化成cid
			// Dots become "-" and colons "_", so "a.b:9000" gives the cid "a-b_9000".
			cid = cid.replace(".", "-");
			cid = cid.replace(":", "_");
		}
		return cid;
	}

	public static List<IoSession> getBroadcastGroupSessions(String key) {
		List<IoSession> ret = null;
		// Null or blank keys return null with a warning instead of a map lookup.
		if (key == null || key.trim().isEmpty()) {
			logger.warn("key=" + key + ",return null");
			return ret;
		}
		ret = broadcastGroupSessionsMap.get(key);
		return ret;
	}

	public static void main(String[] args) {
		int port = 0;
		try {
			// The port comes from the "port" property; a parse or bind failure is only logged,
			// leaving the port value at 0 in the message if parsing failed.
			port = Integer.parseInt(MsgUtil.getProperty("port"));
			MsgServer.listen(port);
		} catch (Exception e) {
			logger.error("Start msg server error on port" + port, e);
		}
	}

}
