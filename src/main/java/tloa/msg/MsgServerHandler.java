/*
 * Handles each event of the message server's network sessions: every received text is parsed into
 * a Msg and dispatched by its numeric type to identification, management, cluster queueing or
 * delivery. Identification stores cid, epid and broadcast_group as session attributes and
 * registers the session with MsgServer, and later deliveries look the target up there by to_cid
 * and compare epid. A delivery is written to a local session, forwarded to another server through
 * MsgClient when to_socketurl names a different server, or stored as an offline message through
 * MsgO2O. Closing a session removes it from the registry, and an I/O error closes it after any
 * unsent message is kept offline.
 */
package tloa.msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import tloa.msg.order.RedisOrderDAO;

/**
 * 消息服务端处理器
 * 
 */
public class MsgServerHandler extends IoHandlerAdapter {

	/**
	 * The same "Server" category MsgUtil logs to, so handler and helper lines interleave in one
	 * log.
	 */
	private static Logger logger = MsgUtil.ServerLogger;
	/**
	 * Read once at class load; changing the log level at runtime does not switch these debug lines
	 * on or off.
	 */
	private static boolean isDebugEnabled = logger.isDebugEnabled();
	
	/**
	 * sessionClosed事件，session断开时server端调用.
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		// Set only by clientIdentity; a session that never sent a type 0 message has no cid and is
		// only logged.
		String cid = (String)session.getAttribute("cid");
		if (cid!=null) {
			MsgServer.removeSession(cid);
		}else {
			logger.info(MsgUtil.getIds(session)+" closed");
		}
	}

	/**
	 * 服务端异常
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		// The message being written when the error struck, if any; when the session has a cid it
		// is stored offline for that client so it is not lost.
		String message = (String)session.getCurrentWriteMessage();
		String cid = (String)session.getAttribute("cid");
		if (cid!=null) {
			//将当前未写出的消息保存为离线消息
			MsgO2O.addOfflineMsg(cid,message);
		}
		String msg = MsgUtil.getIds(session);		
		// Only I/O errors close the session, at once and without flushing queued writes; other
		// exceptions are logged and the session stays open.
		if(cause instanceof IOException){
			session.close(true);
			msg = msg+" will be closed.";
		}		
		logger.error(msg,cause);
	}

	/**
	 * 接收到消息.会设置到下列属性：
	 * 	cid 客户标识
	 * 	epid 回话标识
	 * 	
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		logger.info(MsgUtil.getIds(session)+" Received="+message);
		// A parse failure in xml2msg yields null, so a malformed text is logged and dropped
		// without a reply.
		String xml = ((String) message).trim();
		Msg msg = MsgUtil.xml2msg(xml);
		if (msg==null) {
			logger.error(MsgUtil.getIds(session)+ " Msg is null,return now");
			return;
		}
		String epid = msg.getDetVal("epid");
		// A non-numeric type makes parseInt throw out of this method. Type 0 identifies the
		// client, 2 is a management request, 81 is queued for a cluster, and every other type is
		// delivered by transfer.
		int iType = Integer.parseInt(msg.getType());
		switch (iType) {
			case 0: {
				clientIdentity(session, msg, epid);
				break;
			}
			case 2: {
				manage(session, msg);
				break;
			}
			
			case 81:{ //转发到joc
				transferJOC(session, msg, xml);
				break;
			}
			default: {
				transfer(session, msg, xml, epid);
				break;
			}
		}
	}

	/**
	 * sessionIdle
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		if(isDebugEnabled){
			logger.debug(MsgUtil.getIds(session)+status);
		}
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		if(isDebugEnabled){
			logger.debug(MsgUtil.getIds(session));
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		logger.info(MsgUtil.getIds(session)+" sent="+message);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		if(isDebugEnabled){
			logger.debug(MsgUtil.getIds(session));
		}
	}	
	
	/**
	 * 管理
	 * @param session
	 * @param msg
	 */
	private void manage(IoSession session, Msg msg) {
		// Lowercased so act matching ignores case; a missing act stays null and matches no branch.
		String act = MsgUtil.lower(msg.getDetVal("act"));
		if(isDebugEnabled){
			logger.debug("act="+act);
		}		
		// is_online only reads state, so it is answered for any remote host, before the loopback
		// check.
		if("is_online".equals(act)){
			manageIsOnline(session, msg);
			return;
		}
		// The other acts stop the server, write files or delete stored keys: only a client on this host may ask
		if (!((InetSocketAddress) session.getRemoteAddress()).getAddress().isLoopbackAddress()) {
			logger.error(MsgUtil.getIds(session)+" act="+act+" refused,not from this host");
			return;
		}
		// Separate ifs rather than else-if; since act is compared for equality, at most one branch
		// runs.
		if("stop_server".equals(act)){
			MsgServer.releaseAll();
		}		
		if("print_sessions".equals(act)){
			managePrintSessions(session, msg);
		}	
		if("del_expire".equals(act)){
			MsgO2O.delExpireOfflineMsgs();
		}		
		if("del_key_like".equals(act)){
			MsgO2O.delKeyLike(msg.getDetVal("pattern"));
		}
		if ("reload_web_config".equals(act)) {
			MsgUtil.clearClusterWebCountMap();
		}
	}

	/**
	 * 将服务端所有session写入临时文件
	 * 每行一个session id=1,cid=user01,epid=demo_home
	 * @param session
	 * @param msg
	 */
	private void managePrintSessions(IoSession session, Msg msg) {
		// A null list writes nothing; otherwise sessions.txt in the temp directory is overwritten
		// with one line per session.
		List<String> list = MsgServer.printSessions();
		if (list!=null) {
			MsgUtil.writeTempFile("sessions.txt", list);
		}
		
	}

	/**
	 * 管理:判断是否在线
	 *  <code>
		100:不在线
		101:在线
		</code>
	 * send:<msg type="2"><det key="act" value="is_online"/>
	 * <det key="cid" value="user01"/></msg>
	 * return:<msg type='01'>
	 * <det key='cid' value='user01'/>
	 * <det key='code' value='100'/> </msg>
	 * @param session
	 * @param msg
	 */
	private void manageIsOnline(IoSession session, Msg msg) {
		String cid = msg.getDetVal("cid");
		IoSession sess = MsgServer.getSession(cid);
		Msg msgResult = new Msg(Msg.TYPE_RESULT);
		msgResult.addDetail("cid", cid);
		// The same test as MsgUtil.isOk: registered, connected and not closing. The reply goes
		// back on the asking session, not on the one looked up.
		if (sess!=null&&sess.isConnected() && !sess.isClosing()) {
			msgResult.addDetail("code", "101");
			session.write(MsgUtil.msg2xml(msgResult));
		}else {
			msgResult.addDetail("code", "100");
			session.write(MsgUtil.msg2xml(msgResult));
		}
		
	}

	/**
	 * 客户端标识:<msg type="0"><det key="cid" value="user01"/>
	 * <det key="epid" value="demo_home"/></msg>
	 * @param session
	 * @param msg 
	 */
	private void clientIdentity(IoSession session, Msg msg,String epid) {
		String cid = MsgUtil.lower(msg.getDetVal("cid"));
		session.setAttribute("cid", cid);
		if (epid!=null) {
			session.setAttribute("epid", epid);
		}
		/**
		 * broadcast_group,出现对应这个编号的消息都转发到改组广播到客户端
		 */		
		String broadcastGroup = msg.getDetVal("broadcast_group");
		// Joining a group means a later delivery to this client is copied to every session of the
		// group (see write).
		if(broadcastGroup!=null){
			session.setAttribute("broadcast_group", broadcastGroup);
			MsgServer.addBroadcastGroupSession(broadcastGroup,session);
		}
		// Registered last, after the attributes are set, so a lookup by cid finds a session whose
		// epid and broadcast_group are already in place.
		MsgServer.putSession(cid,session);
	}
	
	private void clientIdentitySetAttr(IoSession session, Msg msg,String key) {
		String v = MsgUtil.lower(msg.getDetVal(key));
		if (v!=null) {
			session.setAttribute(key, v);
		}
	}	

	/**
	 * 转发消息量:根据消息中的url转发消息或写入客户端
	 * @param session
	 * @param msg
	 * @param xml
	 */
	private void transfer(IoSession session, Msg msg, String xml,String epid) {
    	String toSocketurl = msg.getToSocketurl();
    	String mySocketurl = MsgServer.getMySocketurl();
    	if(isDebugEnabled){
    		logger.debug("session="+session+",msg="+msg+",xml="+xml+",epid="+epid+",toSocketurl="+toSocketurl
    				+",mySocketurl="+mySocketurl);
    	}		
    	// Routing: no target server, or a target equal to this server, means local delivery; any
    	// other value forwards the XML. Example: own url a and target b forwards to b, while
    	// target a delivers here.
    	if (mySocketurl!=null) {
	    	if (toSocketurl==null) {//发送给客户端
	    		transferToClient(session, msg, xml,epid);
	    	}else if (mySocketurl.equals(toSocketurl)) { //相等，说明发送给自己的客户端
	    		transferToClient(session, msg, xml,epid);
	    	}else {
		    	transferToServer(toSocketurl, xml);
	    	}    		
    	}else {//未设置我的sockeurl,存在风险
    		logger.error("Are you forgot set my_socketurl ?");
    		// Without its own url the server cannot tell local from remote, so it delivers locally
    		// even when to_socketurl is set.
    		transferToClient(session, msg, xml,epid);
    	}

	}

    /**
     * 转发到client端
     * @param session
     * @param xml
     * @param epid
     */	
	private void transferToClient(IoSession session,Msg msg, String xml,String epid) {
		if(isDebugEnabled){
			logger.debug("xml="+xml+",epid="+epid);
		}
		// Turned on only by delay_to='1' on the root element; such messages are just queued, and
		// the sender gets no offline notice.
		if (msg.isDelayTo()) {//延迟发送
			transferToClientDelay(session, msg, xml, epid);
		}else { //非延迟发送
			transferToClientNoDelay(session, msg, xml, epid);
		}
		
	}

    /**
     * delayTo
     * 当发送给to方不在线时不需要通知发送方该状况
     * @param session
     * @param msg
     * @param xml
     * @param epid
     */	
	private void transferToClientDelay(IoSession session, Msg msg,String xml,
			String epid) {
		//保存为离线消息，由定时任务发送
		String toCid = msg.getDetVal("to_cid");
		// The full XML, command attributes included, is stored under to_cid and delivered later
		// rather than written now.
		MsgO2O.addOfflineMsg(toCid,xml);
	}

    /**
     * 非延迟发送
     * @param session
     * @param msg
     * @param xml
     * @param msgEpid
     */
	private void transferToClientNoDelay(IoSession session, Msg msg, String xml, String msgEpid) {
		String toCid = msg.getDetVal("to_cid");
		IoSession toSession = MsgServer.getSession(toCid);
		// Target reachable: write only when the epid matches, and a message without epid matches
		// any session. Example: epid demo_home sent to a session with epid other is not written,
		// only saved if save_offline allows it.
		if (MsgUtil.isOk(toSession)) {
			if (MsgUtil.isSameEpid(msgEpid, toSession)) {
				write(toSession, xml);
			}else {//不在一个组织中
				save(msg, toCid, xml);
			}			
		}else {
			// Target missing or closing: the sender gets the offline result first, then the
			// message is stored unless save_offline='0'.
			String offlineResult = MsgUtil.msg2xml(Msg.RESULT_OFFLINE);
			session.write(offlineResult);
			save(msg, toCid, xml);
		}
	}

	private void write(IoSession toSession, String xml) {
		// Command attributes are stripped so the client receives only the type and the details.
		String clientXml = MsgUtil.removeCmdAttrs(xml);
		String broadcastGroup = MsgUtil.getSessAttr(toSession, "broadcast_group");
		if (broadcastGroup==null) {
			toSession.write(clientXml);
		}else {//广播
			// When the target has a broadcast_group, the copy goes to each session listed for that
			// group instead of only to the target; a null list sends nothing.
			List<IoSession> list = MsgServer.getBroadcastGroupSessions(broadcastGroup);
			if (list!=null) {
				Iterator<IoSession> iter = list.iterator();
				while(iter.hasNext()){
					IoSession ios = iter.next();
					ios.write(clientXml);
				}
			}
		}
	}

	/**
	 * 离线保存
	 * 如果msg中save_offline不为0,则离线保存消息
	 * @param msg
	 * @param toCid
	 * @param xml
	 */
	private void save(Msg msg,String toCid,String xml) {
		// False only when the root element had save_offline='0'; any other value, or none, keeps
		// saving.
		if (msg.isSaveOffline()) {
			MsgO2O.addOfflineMsg(toCid, xml);//离线保存
		}		
	}

	/**
	 * 发送消息到另一server
	 * @param toSocketUrl
	 * @param xml
	 */
	private void transferToServer(String toSocketUrl, String xml) {
		if(isDebugEnabled){
			logger.debug("toSocketUrl="+toSocketUrl+",xml="+xml);
		}
		// to_socketurl is removed so that, when transfer handles it on the receiving server, it
		// takes the local delivery path instead of being forwarded again.
		xml = MsgUtil.removeAttribute(xml, "to_socketurl");
		if(isDebugEnabled){
			logger.debug("xml="+xml);
		}		
		MsgClient.send(toSocketUrl,xml);
	}
	
	/**
	 * 转发joc消息
	 * @param session
	 * @param msg
	 * @param xml
	 */
	private void transferJOC(IoSession session, Msg msg,String xml) {
		String toCluster = msg.getDetVal("to_cluster");		
		// Without a cluster there is no list to push to, so the message is only written to the
		// nagios log.
		if(toCluster==null||toCluster.trim().length()<1){
			String line = "toCluster="+toCluster+",xml="+xml;
			transferJOCAppendTempFile(line);			
			return;
		}			
		// At least 1 (see MsgUtil.getClusterWebCountFromFile), so the modulo below cannot divide
		// by zero.
		int webCount = MsgUtil.getClusterWebCount(toCluster);		
		int toEpidInt = -1;
		// A missing or non-numeric to_epid is logged and, like a negative one, falls back to 0,
		// which means list 0.
		try {
			String toEpid = msg.getDetVal("to_epid");
			toEpidInt = Integer.parseInt(toEpid);
		} catch (Exception e) {
			logger.error("get to_epid error",e);
		}
		if (toEpidInt<0) {
			toEpidInt = 0;
		}
		// Spreads a cluster's messages over one list per web host, keyed by epid. Example: to_epid
		// 7 and webCount 3 give index 1, list SSlist:<cluster>:1.
		int listIndex = toEpidInt%webCount;
		String listName = MsgUtil.getRedisListName(toCluster,listIndex);
		long count = RedisOrderDAO.lpush(listName, xml);	
		// A negative count from lpush is taken as failure, and the message is kept in the nagios
		// log instead.
		if (count<0) {
			String line = "listName="+listName+",xml="+xml;
			transferJOCAppendTempFile(line);
		}
	}	
	private void transferJOCAppendTempFile(String line) {
		MsgUtil.nagiosLogger.info(line);
	}

}
