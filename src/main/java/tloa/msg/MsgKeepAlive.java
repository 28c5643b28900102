/*
 * Answers the keep-alive filter with plain text: the ping is the string "alive" and the reply is
 * "lived". Messages are matched by equality, so they must reach this factory as decoded strings.
 * MsgServer passes it to its KeepAliveFilter.
 */
package tloa.msg;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class MsgKeepAlive implements KeepAliveMessageFactory {
	private static Logger logger = MsgUtil.OthersLogger;

	public boolean isRequest(IoSession session, Object message) {
		boolean isRequest = false;
		if (message.equals("alive")) {
			isRequest = true;
		}
		return isRequest;
	}

	public boolean isResponse(IoSession session, Object message) {
		boolean isResponse = false;
		if (message.equals("lived")) {
			isResponse = true;
			logger.debug(MsgUtil.getIds(session) + " message=" + message + " isResponse=true");
		}
		return isResponse;
	}

	public Object getRequest(IoSession session) {
		logger.debug(MsgUtil.getIds(session) + " req=" + "alive");
		return "alive";
	}

	/**
	 * Only "alive" is turned into "lived"; any other request object is returned unchanged as its
	 * own response.
	 */
	public Object getResponse(IoSession session, Object request) {
		Object response = request;
		if ("alive".equals(request)) {
			response = "lived";
		}
		logger.debug(MsgUtil.getIds(session) + " request=" + request + " return=" + response);
		return response;
	}

}
