/*
 * Runs MsgTimerTask on one named java.util.Timer thread, once at start and then every 30 seconds;
 * init starts the timer and destroy cancels it.
 */
package tloa.msg;

import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * 消息定时类
 * 
 */
public class MsgTimer {
	private static Logger logger = MsgUtil.OthersLogger;
	private static final long PERIOD = 1000*30;
	private static Timer timer;
	private static String name = "MsgTimer";
	
	public static void init(boolean isDaemon) {
		logger.info(name+" inited,isDaemon="+isDaemon);
		timer = new Timer(name,isDaemon);
		timer.schedule(new MsgTimerTask(), 0, PERIOD);
	}
	
	public static void destroy() {
		if (timer!=null) {
			timer.cancel();
			logger.info(name+" canceled");
		}
	}

	public static void main(String[] args) {
		// A non-daemon timer keeps the JVM running the task after main returns.
		init(false);
	}
}
