/*
 * MsgClientHandler answers each heartbeat line with the reply string and logs every other received
 * message and, at debug level, every sent one.
 */
package tloa.msg;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端消息处理：回应心跳，记录收到和发送的消息
 *
 */
public class MsgClientHandler extends  IoHandlerAdapter{
	private static Logger logger = MsgUtil.ClientLogger;
	/**
	 * A static flag shared by every handler instance; when it is false, received messages go to
	 * standard output instead of the log.
	 */
	private static boolean useLogger = true;

	@Override
    public void messageReceived(IoSession session, Object message) throws Exception {
    	// With the text-line codec, messages arrive as Strings, so this matches only the exact
    	// line "alive".
    	if(Msg.KEEP_ALIVE_REQ.equals(message)){
    		if(logger.isDebugEnabled()){
    			logger.debug(MsgUtil.getIds(session)+" Received="+message+" write="+Msg.KEEP_ALIVE_RESP);
    		}
    		session.write(Msg.KEEP_ALIVE_RESP);
    	}else{
    		if(useLogger){
    			logger.info(MsgUtil.getIds(session)+" Received="+message);
    		}else{
    			System.out.println(message);
    		}
    	}
    	
    }
	
	@Override
	public void messageSent(IoSession session, Object message) throws Exception {
		if(logger.isDebugEnabled()){
			logger.debug(MsgUtil.getIds(session)+" sent="+message);
		}
	}
	
	public static void setUseLogger(boolean useLogger) {
		MsgClientHandler.useLogger = useLogger;
	}
}
