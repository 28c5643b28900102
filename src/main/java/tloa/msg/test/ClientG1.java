/*
 * Test driver registered as ClientG1 in broadcast group bg1, paired with ClientG2; its two methods
 * send the type 02 admin actions reload_web_config and print_sessions to the local server.
 */
package tloa.msg.test;

import tloa.msg.MsgClient;

public class ClientG1 {

    private static String cid;
    private static String broadcastGroup;
	private static String url;

	static{
    	cid="ClientG1"; 
    	broadcastGroup="bg1"; //广播组要和ClientG2的一样
    	MsgClient.setCid(cid);
    	MsgClient.setBroadcastGroup(broadcastGroup);
    	url="127.0.0.1:6061";
    	
    }

    public void reloadWebConfig(){
		String xml = "<?xml version='1.0' encoding='UTF-8'?>";
		xml +="<msg type='02'><det key='act' value='reload_web_config'/></msg>";
		MsgClient.send(url,xml);
	}
    
	public void printSessions(){
		String xml = "<?xml version='1.0' encoding='UTF-8'?>";
		xml +="<msg type='02'><det key='act' value='print_sessions'/></msg>";
		MsgClient.send(url,xml);
	}
	

}
