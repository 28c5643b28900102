/*
 * Command-line tool that sends one manage-type Msg, carrying the "act" argument, to the server URL
 * through MsgClient under a fixed client id. For del_key_like a third pattern argument is
 * required: "all" becomes the Redis glob "*", and with no pattern nothing is sent. It then prints
 * the XML, pauses and releases all clients.
 */
package tloa.msg;

public class MsgManager {
	private static String cid = "MsgManager01";

	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 2) {
			String help = "Usage: java -classpath slhsocket-1.0.0.jar tloa.msg.MsgManager serverUrl act{stop_server|print_sessions|del_expire|reload_web_config|del_key_like} del_key_pattern(all or cid*)";
			System.out.println(help);
			return;
		}

		for (int i = 0; i < args.length; i++) {
			System.out.println("args " + i + "=" + args[i]);
		}
		String serverUrl = args[0];
		String act = args[1];
		System.out.println("serverUrl=" + serverUrl + ",act=" + act);
		MsgClient.setCid(cid);
		Msg msg = new Msg(Msg.TYPE_MANAGE).addDetail("act", act);
		boolean canSend = true;
		// Only del_key_like needs a pattern; every other act is sent with just the act detail.
		if ("del_key_like".equals(act)) {
			String pattern = args.length > 2 ? args[2] : null;// 详见redis语法
			System.out.println("pattern=" + pattern);
			if (pattern != null) {
				if ("all".equals(pattern)) {
					msg.addDetail("pattern", "*");
				} else {
					msg.addDetail("pattern", pattern);
				}
			} else {
				canSend = false;
			}
		}
		if (canSend) {
			MsgClientHandler.setUseLogger(false);
			MsgClient.send(serverUrl, msg);
		}
		System.out.println("canSend=" + canSend + ",xml=" + MsgUtil.msg2xml(msg));
		// Fixed pause of 10 seconds (1000 * 10 ms) before releaseAll closes client connections.
		Thread.sleep(1000 * 10);
		MsgClient.releaseAll();
	}

}
