/*
 * Writes a sample print_sessions admin message to MsgUtil.nagiosLogger so that logger's output can
 * be checked.
 */
package tloa.msg.test;

import tloa.msg.MsgUtil;

public class LogTest {
	
	public static void main(String[] args) {
		testNagiosLog();
	}

	static void testNagiosLog() {
		String xml = "<?xml version='1.0' encoding='UTF-8'?>";
		xml +="<msg type='02'><det key='act' value='print_sessions'/></msg>";
		MsgUtil.nagiosLogger.info(xml);
	}


	
}
