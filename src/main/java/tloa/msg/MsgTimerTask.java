/*
 * On each timer tick, sends stored offline messages, then deletes expired ones, logging the thread
 * at the start and end.
 */
package tloa.msg;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 消息定时任务
 * 
 */
public class MsgTimerTask extends TimerTask {
	private static Logger logger = MsgUtil.OthersLogger;
	
	@Override
	public void run() {
		String t = "ThreadId="+Thread.currentThread().getId()+" "+Thread.currentThread().getName();
		logger.info(t+" start");
		// Exceptions are caught so a failing run does not end the Timer thread and stop all later
		// runs.
		try {
			MsgO2O.sendOfflineMsgs();//发送离线信息
			MsgO2O.delExpireOfflineMsgs();//删除过期离线消息
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		logger.info(t+" end");
	}
}
