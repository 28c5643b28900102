/*
 * MsgClient is a static client that keeps one MINA session per server address of the form
 * host:port and sends each message as one text line. Each public sender builds a Msg, converts it
 * with MsgUtil.msg2xml and passes the string to send(String,String). That method gets a session
 * from getSession, which reuses the cached session or calls openSession. openSession builds the
 * shared connector when none exists, connects, caches the session and sends an identity message.
 * setCid must be called first, or every send returns false. releaseAll tears down all sessions and
 * the connector, and the next send builds them again.
 */
package tloa.msg;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 每个msgServerUrl保持一个session,调用MsgClient的静态公有方法时自动建立连接
 * 使用前必须先调用setCid()
 */
public class MsgClient {
	
	static Logger logger = MsgUtil.ClientLogger;

	/**
	 * Sent as the "from" detail of each identity message.
	 */
	private static String from ="java";	//来源应用名称
	private static String cid;	//必须外部先调用setCid()
	private static String handlerClassName="tloa.msg.MsgClientHandler";
	private static String broadcastGroup;	//公众号
	
	private static NioSocketConnector connector;
	/**
	 * Plain HashMap, guarded by the class lock that getSession and releaseAll hold.
	 */
	private static Map<String,IoSession> sessionMap=new HashMap<String, IoSession>();	//每个msgServerUrl=[key]保持一个session						

	/**
	 * 获取msgServerUrl对应的session,没有或已关闭则重新连接
	 * @param msgServerUrl 形如host:port
	 * @return 失败时返回null
	 */
	static synchronized IoSession getSession(final String msgServerUrl){
		// Addresses shorter than five characters are rejected here, for example "h:80" (four
		// characters). Nothing else is checked, so a malformed longer address fails inside
		// openSession.
		if(msgServerUrl==null||msgServerUrl.length()<5){
			logger.error("msgServerUrl="+msgServerUrl+",没法打开连接,直接返回");
			return null;
		}
		if(cid==null){
			logger.error("Must set cid before getSession,直接返回");
			return null;
		}
		IoSession session=null;
		
		session = sessionMap.get(msgServerUrl);
		
		// A session that is closing is replaced: openSession overwrites its map entry with the new
		// session.
		if(session==null){	
			logger.info("新连接 "+msgServerUrl);
			session = openSession(msgServerUrl);
		}else if(session.isClosing()){
			logger.error(session.getId()+" 被某种原因关闭了，重新获取连接 "+msgServerUrl);
			session = openSession(msgServerUrl);
		}

		logger.debug("msgServerUrl="+msgServerUrl+" session="+session);

		return session;
	}
	
	/**
	 * 首次调用时创建connector,然后连接msgServerUrl并发送身份消息
	 * @return
	 */
	private static IoSession openSession(String msgServerUrl){
		// The connector, codec and handler are set up once and reused for every URL, until
		// releaseAll disposes the connector and sets this field back to null.
		if(connector==null){
			connector = new NioSocketConnector();
			connector.setConnectTimeoutMillis(Msg.CONNECT_TIMEOUT);
			// Each message is one UTF-8 line, and both directions allow lines up to MAX_LENGTH.
			TextLineCodecFactory lineCodec = new TextLineCodecFactory(Msg.MSG_CHARSET);
			lineCodec.setDecoderMaxLineLength(Msg.MAX_LENGTH);
			lineCodec.setEncoderMaxLineLength(Msg.MAX_LENGTH);
			ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(lineCodec);
			if (!connector.getFilterChain().contains(codecFilter)) {
				connector.getFilterChain().addLast("codec",codecFilter);
			}
			List<IoFilterChain.Entry> filters = connector.getFilterChain().getAll();
			Iterator<IoFilterChain.Entry> iter = filters.iterator();
			while(iter.hasNext()){
				IoFilterChain.Entry entry = iter.next();
				logger.info(entry.getName()+" filter="+entry.getFilter());
			}
			
			IoHandler ioHandler;
			try {
				// The handler is built by reflection with its no-argument constructor. Any failure
				// falls back to MsgClientHandler, including a missing class, a class that is not
				// an IoHandler, or a constructor error.
				ioHandler = (IoHandler)Class.forName(handlerClassName).newInstance();
			} catch (Exception e) {	//使用系统自带的
				logger.error("实例化"+handlerClassName+"时出错，将用系统自带的MsgClientHandler",e);
				ioHandler=new MsgClientHandler();
			}
			connector.setHandler(ioHandler);
		}

		IoSession session=null;
		try {
			// "localhost:6061" gives host "localhost" and port 6061. An address without a colon
			// throws ArrayIndexOutOfBoundsException, which the catch below logs.
			String[] parts=  msgServerUrl.split(":");
			String host = parts[0];
			int port = Integer.parseInt(parts[1]);
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
			// Waits at most CONNECT_TIMEOUT, 10 seconds, and does not throw on timeout.
			future.awaitUninterruptibly(Msg.CONNECT_TIMEOUT);
			session = future.getSession();// 建立连接后获取连接的session对象
			// The session is cached before identity is sent, so the map keeps it even if the
			// identity send fails.
			sessionMap.put(msgServerUrl, session);
			// The CID attribute marks that this session has identified itself. It is set before
			// the send, so identity goes out at most once per session.
			if(session.getAttribute(Msg.CID)==null){
				session.setAttribute(Msg.CID, cid);
				boolean ok = sendIdentity(session,from,cid);
				logger.info("客户端 sendIdentity to "+msgServerUrl+",ok="+ok);
			}
		} catch (Exception e) {
			logger.error("客户端连接"+msgServerUrl+"失败",e);
		}
		
		return session;
	}
	
	/**
	 * Closes every session immediately, without flushing pending writes, then clears the map and
	 * the connector, so a later send connects anew.
	 */
	public static synchronized void releaseAll(){
		if(connector==null){
			logger.error("connector is null,return now");
			return;
		}
		Iterator<Map.Entry<String, IoSession>> iter = sessionMap.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, IoSession> entry = iter.next();
			IoSession session = entry.getValue();
			CloseFuture future = session.close(true);
			// Each close is awaited for up to 10 seconds in turn, so with many sessions the whole
			// call can take a multiple of that.
			future.awaitUninterruptibly(Msg.CONNECT_TIMEOUT);

		}
		connector.dispose();
		connector = null;
		// With the map empty and the connector null, the next getSession opens a new connection
		// and builds a new connector.
		sessionMap.clear();
		logger.info("cid="+cid+",broadcastGroup="+broadcastGroup+",All session closed and connector disposed");
	}
	
	
	/**
	 * 发送<msg type='00'>指定cid
	 * @param from 来源应用名称
	 * @param cid  来源cid
	 * @return
	 */
	private static boolean sendIdentity(IoSession session,String from,String cid){
		// Identity is a type "00" message carrying from and cid, plus broadcast_group when one is
		// set. The boolean from MsgUtil.syncSend is returned as is.
		Msg msg = new Msg(Msg.TYPE_CLIENT_IDENTITY);
		msg.addDetail("from", from)
		.addDetail(Msg.CID, cid);
		if(broadcastGroup!=null){
			msg.addDetail(Msg.BROADCAST_GROUP, broadcastGroup);
		}
		return MsgUtil.syncSend(session, MsgUtil.msg2xml(msg));
	}
	
	/**
	 * 发送简单文本
	 * @param msgServerUrl
	 * @param toCid  目标cid
	 * @param content 待推送的内容
	 * @return
	 */
	public static boolean sendText2Customer(String msgServerUrl,String toCid,String content){
		// Details are serialized in the order added, because the map is a LinkedHashMap.
		Msg msg = new Msg("10")
		.addDetail(Msg.TO_CID, toCid)
		.addDetail("text", content);
		return send(msgServerUrl,msg);
	}
	/**
	 * 发送上传日志指令
	 * @param msgServerUrl
	 * @param toCid
	 * @return
	 */
	public static boolean sendUploadLogCmd(String msgServerUrl,String toCid){
		Msg msg = new Msg("11");
		msg.addDetail(Msg.TO_CID, toCid);
		return send(msgServerUrl, msg);
	}
	
	/**
	 * 发送logout指令
	 * @param msgServerUrl
	 * @param toCid 目标cid
	 * @return
	 */
	public static boolean sendLogoutCmd(String msgServerUrl,String toCid){
		Msg msg = new Msg("12");
		msg.addDetail(Msg.TO_CID, toCid);
		return send(msgServerUrl, msg);
	}
	
	/**
	 * 通知数据有变化
	 * @param toCid  目标cid
	 * @param epid 不同模块加以区别
	 * @param tableName 数据库表名
	 * @return
	 */
	public static boolean sendDataChanged(String msgServerUrl,String toCid,String epid, String tableName){
		Msg msg = new Msg("20")
		.addDetail(Msg.TO_CID, toCid)
		.addDetail(Msg.EPID, epid)
		.addDetail("table", tableName);
		return send(msgServerUrl, msg);
	}
	/**
	 * 发送业务通知
	 * @param toCid  目标cid
	 * @param epid 不同模块加以区别
	 * @param bizType 业务类型
	 * @param bizId 具体业务id
	 * @return
	 */
	public static boolean sendCustomerBiz(String msgServerUrl,String toCid,String epid,String bizType,String bizId){
		Msg msg = new Msg("30")
		.addDetail(Msg.TO_CID, toCid)
		.addDetail(Msg.EPID, epid)
		.addDetail("biz_type", bizType)
		.addDetail("biz_id", bizId);
		return send(msgServerUrl, msg);
	}
	
	/**
	 * 
	 * @param msgServerUrl
	 * @param toCid
	 * @param epid
	 * @param text 
	 * @return
	 */
	public static boolean sendCustomerText(String msgServerUrl,String toCid,String epid,String text){
		Msg msg = new Msg("40")
		.addDetail(Msg.TO_CID, toCid)
		.addDetail(Msg.EPID, epid)
		.addDetail("text", text);
		return send(msgServerUrl, msg);
	}
	
	/**
	 * msg转xml,调用send(xml)
	 * @param msgServerUrl
	 * @param msg
	 * @return
	 */
	public static boolean send(String msgServerUrl,Msg msg){
		String xml = MsgUtil.msg2xml(msg);
		return MsgClient.send(msgServerUrl, xml);
	}
	
	/**
	 * 
	 * @param msgServerUrl 
	 * @param s  待发送的xml
	 * @return
	 */
	public static boolean send(String msgServerUrl,String s){
		// The guard avoids building the message string when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug("msgServerUrl="+msgServerUrl+" s="+s);
		}
		
		IoSession session = getSession(msgServerUrl);
		
		// A null payload is checked only after getSession, so it can still open a connection
		// before false is returned.
		if(session==null||s==null){
			logger.error("连接或待发送内容为空，直接返回");
			return false;
		}
		
		return MsgUtil.syncSend(session, s);
	}

	public static String getCid() {
		return cid;
	}

	/**
	 * Sessions already opened keep the cid they sent in their identity; only sessions opened later
	 * use the new value.
	 */
	public static void setCid(String cid) {
		MsgClient.cid = cid;
	}

	public static String getHandlerClassName() {
		return handlerClassName;
	}

	/**
	 * The name is read only when the connector is built, so a change takes effect on the first
	 * connection or after releaseAll.
	 */
	public static void setHandlerClassName(String handlerClassName) {
		MsgClient.handlerClassName = handlerClassName;
	}
	
	static void testSend() throws Exception{
		String url = "localhost:6061";
		String text="统一升级统一升级统一升级统一升级";
		String id = "cloudWeb25";
		String toCid="14:99:e2:d8:75:c5";
		setCid(id);

		sendText2Customer(url, toCid, text);
		
		// Sleeps 30 seconds so replies can be received and logged before every session is closed.
		Thread.sleep(30000);
		MsgClient.releaseAll();
		
	}

	public static void main(String[] args) throws Exception{
		testSend();
	}

	/**
	 * Read only in sendIdentity, so it affects sessions opened after this call.
	 */
	public static void setBroadcastGroup(String broadcastGroup) {
		MsgClient.broadcastGroup = broadcastGroup;
	}
	
	public static String getBroadcastGroup() {
		return broadcastGroup;
	}
}
