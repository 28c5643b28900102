/*
 * Test driver registered as ClientG2 in broadcast group bg1, the same group as ClientG1. Its
 * static block passes the id and the group to MsgClient at class initialization, so both are set
 * before any method runs. Besides the two type 02 admin actions it sends a type 30 print order
 * whose inner document travels as CDATA.
 */
package tloa.msg.test;

import tloa.msg.MsgClient;

public class ClientG2 {

    private static String cid;
    private static String broadcastGroup;
	private static String url;

	static{
    	cid="ClientG2"; 
    	broadcastGroup="bg1";//广播组要和ClientG1的一样
    	MsgClient.setCid(cid);
    	// Called after setCid, so the group is set alongside an id that is already registered.
    	MsgClient.setBroadcastGroup(broadcastGroup);
    	url="127.0.0.1:6061";
    }

    /**
     * An admin message of type 02 with only an act detail, no to_cid.
     */
    public void reloadWebConfig(){
		String xml = "<?xml version='1.0' encoding='UTF-8'?>";
		xml +="<msg type='02'><det key='act' value='reload_web_config'/></msg>";
		MsgClient.send(url,xml);
	}
    
	/**
	 * Differs from reloadWebConfig only in the act value.
	 */
	public void printSessions(){
		String xml = "<?xml version='1.0' encoding='UTF-8'?>";
		xml +="<msg type='02'><det key='act' value='print_sessions'/></msg>";
		MsgClient.send(url,xml);
	}

	
	/**
	 * Addressed to Client2, which is not in group bg1, unlike the same order sent by Client2 to
	 * ClientG1.
	 */
	public void testPrint()  {
		String xml = "<?xml version='1.0' encoding='UTF-8'?><msg type='30'><det key='to_cid' value='Client2'/><det key='biz_type' value='print_order'/><det key='biz_text'><![CDATA[<?xml version='1.0' encoding='UTF-8'?><main id='14142' epid='5648' balance='0' version='6.5953' printnum='1' type='21' optime='2016-04-08'  clientname='客户甲' clientaddr='' sellername='销售员甲:13800000000(003)'  invalidflag='0'  printhead='示例服饰' dwaddr='示例市示例区示例路1号'  accountname='户名甲'  accountno='工商：0000 0000 0000 0000 000' accountname2='户名甲'  accountno2='农业：0000 0000 0000 0000 000' accountname3='户名甲'  accountno3='交通：0000 0000 0000 0000 000' accountname4='户名甲'  accountno4='建设：0000 0000 0000 0000 000' accountname5='户名甲'  accountno5='邮政：0000 0000 0000 0000 000' accountname6=''  accountno6='' dwphone='010-00000000' dwmobile='13800000000' printfooter='商品自售出之日起十日内凭单调换，绝版不调，过季不调。特价商品不调不换。白色衣物不调换，调换货腰带项链配件必须齐全。' rem='' oper='管理员' discountedpricemode='0' discountmode='0' clientid='2966832' serverurl='203.0.113.12:8088' salessizehead='0' maxsizenum='11' printtagprice='0' invid='1840'  lastbalance='0.00'  isclientformat='0'  cash='0'  card='1025' daishou='0' remit='0'  verifysum='-0'  totalnum='5' totalsum='1025' cardname='银' remitname='' balancetype='0' paymethod='9'  printdetrem='1'  gprotype='2'  ><det code='62435' name='600前短后长包扣花真丝上衣' num='1' discount='1.000' flag='0' stdprice='190.000'  price='190' stdprice1='190'  stdpricetype='1'  secondsale='' rem='' /><det code='62488' name='8050脸普半高领盘扣真丝上衣' num='1' discount='1.000' flag='0' stdprice='195.000'  price='195' stdprice1='195'  stdpricetype='1'  secondsale='' rem='' /><det code='62405' name='6033真丝拼色小衫' num='2' discount='1.000' flag='0' stdprice='215.000'  price='215' stdprice1='215'  stdpricetype='1'  secondsale='' rem='' /><det code='62335' name='6257细条纹前短后长' num='1' discount='1.000' flag='0' stdprice='210.000'  price='210' stdprice1='210'  stdpricetype='1'  secondsale='' rem='' /></main>]]></det><det key='from_cid' value='18:EE:69:7E:81:96'/></msg>";
		// send reports success as a boolean, which is printed together with the target.
		boolean  ok= MsgClient.send(url, xml);
    	System.out.println("send to "+url+" ok="+ok);
	}
	

}
