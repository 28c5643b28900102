/*
 * Msg holds one message: a fixed, non-null type code, an insertion-ordered map of string details
 * that is created on the first addDetail, and three routing flags (saveOffline, delayTo,
 * toSocketurl) kept outside the details. Static constants name the type codes, detail keys,
 * heartbeat strings and timeouts, and MsgClient and MsgClientHandler draw on several of them.
 */
package tloa.msg;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;

/**
 * 消息：由type和<det>键值列表组成
 * saveOffline表示是否离线保存，默认是true
 *
 */
public class Msg {
	private static Logger logger = MsgUtil.ServerLogger;
	
	public static final Charset MSG_CHARSET = Charset.forName("UTF-8");
	/**
	 * 1048576 bytes is 1 MiB; MsgClient and MsgServer cap text-line encoding and decoding at this
	 * length, so a longer serialized message cannot be sent or received.
	 */
	public static final int MAX_LENGTH = 1048576;	//最大消息长度
	
	private final String type;
	
	//类型
	public static final String TYPE_CLIENT_IDENTITY = "00";
	public static final String TYPE_RESULT = "01";
	public static final String TYPE_MANAGE = "02";
	
	public static final String TYPE_JAVA_ORDER_CLUSTER = "81";
	
	//心跳包
	public static final String KEEP_ALIVE_REQ = "alive";	
	public static final String KEEP_ALIVE_RESP = "lived";
	
	private boolean saveOffline = true;	//是否离线保存
	public static final String CMD_SAVE_OFFLINE = "save_offline";
	
	//内部结果消息 { 100:离线 101:在线 }	
	public static final Msg RESULT_OFFLINE = new Msg(TYPE_RESULT).addDetail("code", "100");
	/**
	 * Both result messages are single shared instances, so addDetail or a setter called on either
	 * changes it for every user; treat them as read-only.
	 */
	public static final Msg RESULT_ONLINE = new Msg(TYPE_RESULT).addDetail("code", "101");
	
	// <det>列表
	private LinkedHashMap<String,String> details;	
	
	private boolean delayTo = false;
	public static final String CMD_DELAY_TO = "delay_to";
	//转发目标socket地址
	private String toSocketurl;
	public static final String CMD_TO_SOCKETURL = "to_socketurl";

	//<det>的key
	public static final String EPID = "epid";
	public static final String CID = "cid";
	
	public static final String BROADCAST_GROUP="broadcast_group";	//公众号
	
	public static final String TO_CID = "to_cid";
	public static final String TO_CLUSTER = "to_cluster";
	public static final String TO_EPID = "to_epid";
	public static final String TO_SN = "to_sn";
	
	public static final long WRITE_TIMEOUT=8000;	//write IO超时
	/**
	 * Passed to setConnectTimeoutMillis and to awaitUninterruptibly in MsgClient, so it is in
	 * milliseconds: 10000 ms, or 10 seconds.
	 */
	public static final long CONNECT_TIMEOUT=10000;	//连接超时

	public Msg(String type){
		if(type==null){
			throw new IllegalArgumentException("Msg type can not be null");
		}else{
			this.type = type;
		}
	}
	
	public String getType(){
		return this.type;
	}

	/**
	 * Returns null in two cases that look the same: no detail has been added yet, or the key is
	 * absent.
	 */
	public String getDetVal(String key){
		if(details!=null){
			return details.get(key);
		}else{
			return null;
		}
	}
	/**
	 * 添加一个<det>，返回自身便于链式调用
	 * @param key 
	 * @param value
	 * @return
	 */
	public Msg addDetail(String key,String value){
		// The map is created lazily, so getDetails returns null until the first detail is added.
		// Putting an existing key replaces its value but keeps its first position in the iteration
		// order.
		if(details==null){
			details = new LinkedHashMap<String, String>();
		}
		details.put(key, value);
		return this;
	}

	/**
	 * Returns the live map, or null, so changes made by the caller alter this message.
	 */
	public LinkedHashMap<String, String> getDetails() {
		return details;
	}
	
	public boolean isSaveOffline() {
		return saveOffline;
	}

	public void setSaveOffline(boolean saveOffline) {
		this.saveOffline = saveOffline;
	}
	
	@Override
	public String toString() {
		// A message with no details prints details=null, because the map has not been created.
		return "Msg [type=" + type + ", saveOffline="+saveOffline+", delayTo=" + delayTo + ", toSocketurl="+toSocketurl+", details=" + details + "]";
	}

	/**
	 * Prints the default charset and parses a sample XML message. It then logs the hex dump of one
	 * character encoded in UTF-8, UTF16 and GBK in turn.
	 */
	public static void main(String[] args)  throws Exception{
		System.out.println(Charset.defaultCharset());
		
		String xml="<?xml version='1.0' encoding='UTF-8'?><msg type='10'><det key='to_cid' value='14:99:e2:d8:75:c5'/><det key='text' value='统一升级'/></msg>";
		MsgUtil.xml2msg(xml);
		
		IoBuffer buf = IoBuffer.allocate(128).setAutoExpand(true);
		CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder();
		String value="严";
		buf.putString(value, encoder);
		// flip sets the limit to the bytes just written, so the hex dump shows only this encoding;
		// clear then rewinds the buffer for the next one.
		buf.flip();
		logger.info(value+" UTF-8="+buf.getHexDump());
		buf.clear();
		
		
		buf.putString(value, Charset.forName("UTF16").newEncoder());
		buf.flip();
		logger.info(value+" UTF16="+buf.getHexDump());
		buf.clear();
		
		buf.putString(value, Charset.forName("GBK").newEncoder());
		buf.flip();
		logger.info(value+" GBK="+buf.getHexDump());
	
	}

	public boolean isDelayTo() {
		return delayTo;
	}

	public void setDelayTo(boolean delayTo) {
		this.delayTo = delayTo;
	}

	public String getToSocketurl() {
		return toSocketurl;
	}
	
	public void setToSocketurl(String toSocketurl) {
		this.toSocketurl = toSocketurl;
	}
}
