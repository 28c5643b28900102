/*
 * Times 10,000 calls to MsgO2O.addOfflineMsg, each storing under cid Client1 a numbered type 10
 * message for Client2.
 */
package tloa.msg.test;

import tloa.msg.MsgO2O;

public class Stress {

    /**
     * 添加一万条离线消息并输出平均耗时
     */
    public void addOfflineMsg10k(){
    	int count = 10000;
    	String cid = "Client1";
    	long start = System.currentTimeMillis();
    	for(int i=0;i<count;i++){
    		String xml = "<?xml version='1.0' encoding='UTF-8'?>"
        			+ "<msg type='10'>"
        			+"<det key='to_cid' value='Client2'/>"
        			+"<det key='text' value='压力测试"+i+"'/>"
        			+"</msg>";
    		MsgO2O.addOfflineMsg(cid, xml);
    	}
    	long end = System.currentTimeMillis();
    	
    	// Multiplying by 1.0 makes the division floating point, so 5000 ms over 10000 calls prints
    	// 0.5 rather than 0.
    	System.out.println("avg(ms)="+(end-start)*1.0/count);
    	
    }


}
