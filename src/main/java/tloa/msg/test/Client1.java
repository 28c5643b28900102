/*
 * Manual test driver that registers as Client1 and sends hand-built type 10 messages to the local
 * message server through MsgClient.send. The static block hands the client id to MsgClient when
 * the class is initialized, so it has already run before any test method, including calls made
 * through Tester's reflection. Each public method covers one case, set through message attributes:
 * addressed to itself, to_socketurl, save_offline, delay_to, repeated sends and a paced series.
 */
package tloa.msg.test;

import tloa.msg.MsgClient;

public class Client1 {

    /**
     * Serves both as the id registered with MsgClient and as to_cid in the self-addressed cases.
     */
    private static String cid;
    private static String url;
    static{
    	cid="Client1";
    	MsgClient.setCid(cid);
    	// Target in host:port form with no scheme; every method here sends to it.
    	url="127.0.0.1:6061";
    }
    

    public  void sendSelf(){
    	
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10'>"
    			+"<det key='to_cid' value='"+cid+"'/>"
    			+"<det key='text' value='自发自收'/>"
    			+"</msg>";
    	
    	// The loop runs exactly once; raising the bound resends the identical message that many
    	// times.
    	for(int i=0;i<1;i++)
    		MsgClient.send(url, xml);
    }

    
    /**
     * to_socketurl is the very same string as url, the server the message is sent to.
     */
    public void sendSelfToSocketurl() {
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' to_socketurl='"+url+"'>"
    			+"<det key='to_cid' value='"+cid+"'/>"
    			+"<det key='text' value='to_socketurl 和 目标服务器一样'/>"
    			+"</msg>";
    	
    	MsgClient.send(url, xml);
	}
    /**
     * Pairs with the case above: the text says localhost:6061 differs from url in spelling but
     * names the same server.
     */
    public void sendSelfToSocketurl2() {
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' to_socketurl='localhost:6061'>"
    			+"<det key='to_cid' value='"+cid+"'/>"
    			+"<det key='text' value='to_socketurl 和 目标服务器字面不一样，实际一样'/>"
    			+"</msg>";
    	
    	MsgClient.send(url, xml);
	}
   
    
    
    /**
     * save_offline='0' marks this Client2 message as one whose text says it is not kept while
     * Client2 is offline.
     */
    public void notSaveOffline(){
    	String toCid = "Client2";
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' save_offline='0'>"
    			+"<det key='to_cid' value='"+toCid+"'/>"
    			+"<det key='text' value='离线不保存'/>"
    			+"</msg>";
    	MsgClient.send(url, xml);
    }
    /**
     * Carries no save_offline attribute; saveOffline2 repeats the case with save_offline='1'
     * explicitly, so the two can be compared.
     */
    public void saveOffline(){
    	String toCid = "Client2";
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10'>"
    			+"<det key='to_cid' value='"+toCid+"'/>"
    			+"<det key='text' value='离线保存'/>"
    			+"</msg>";
    	MsgClient.send(url, xml);
    }
    
    public void saveOffline2(){
    	String toCid = "Client2";
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' save_offline='1'>"
    			+"<det key='to_cid' value='"+toCid+"'/>"
    			+"<det key='text' value='离线保存2'/>"
    			+"</msg>";
    	MsgClient.send(url, xml);
    }
    
    

    /**
     * delay_to='1' is the only difference from a plain Client2 message.
     */
    public void delay(){
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' delay_to='1'>"
    			+"<det key='to_cid' value='Client2'/>"
    			+"<det key='text' value='延时发送'/>"
    			+"</msg>";
    	MsgClient.send(url, xml);
    }
    
    public void delaySelf(){
    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
    			+ "<msg type='10' delay_to='1'>"
    			+"<det key='to_cid' value='"+cid+"'/>"
    			+"<det key='text' value='延时发送到自身'/>"
    			+"</msg>";
    	MsgClient.send(url, xml);
    }
    
    
    /**
     * Each of the 10 messages carries its index 0 to 9 in the text, so the order of arrival can be
     * checked.
     */
    public void delay10(){
    	for(int i=0;i<10;i++){
	    	String xml = "<?xml version='1.0' encoding='UTF-8'?>"
	    			+ "<msg type='10' delay_to='1'>"
	    			+"<det key='to_cid' value='Client2'/>"
	    			+"<det key='text' value='延时发送"+i+"'/>"
	    			+"</msg>";
	    	MsgClient.send(url, xml);
    	}
    }
    
    /**
     * All 10 sends carry one identical payload built once before the loop.
     */
    public void delay10same(){
   		String xml = "<?xml version='1.0' encoding='UTF-8'?>"
   			+ "<msg type='10' delay_to='1'>"
   			+"<det key='to_cid' value='"+cid+"'/>"
   			+"<det key='text' value='延时发送(10次相同)'/>"
   			+"</msg>";
	    for(int i=0;i<10;i++){
	    	MsgClient.send(url, xml);
    	}
    }

	
  	/**
  	 * Sends 30 Client2 messages one second apart, about 30 seconds in all; the printed index lets
  	 * the operator see what was sent when Client2 drops out midway.
  	 */
  	public void send1s30() {
		System.out.println("1秒1条，30条，用于测试Client2中间断了有无丢数据");
        String toCid = "Client2";
		for(int i=0;i<30;i++){
			System.out.print(i+" ");
			String xml = "<?xml version='1.0' encoding='UTF-8'?>"
					+ "<msg type='10'>"
					+"<det key='to_cid' value='"+toCid+"'/>"
					+"<det key='text' value='"+i+"秒'/>"
					+"</msg>";
			MsgClient.send(url, xml);
			// An interrupt is only printed; the loop carries on with the next message.
			try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
		}
		
	}

	
	
	
}
