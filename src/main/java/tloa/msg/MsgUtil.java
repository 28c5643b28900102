/*
 * Static helpers shared by the message server: named loggers, reads of session attributes,
 * conversion between Msg objects and the msg/det XML format, regex removal of command attributes,
 * session checks and temp-file writing. It also caches, per cluster, the number of web hosts read
 * from a config file, which the server handler uses to choose a queue list name. The cache lasts
 * until clearClusterWebCountMap is called. Settings come from the slhsocket resource bundle,
 * loaded when the class is first used.
 */
package tloa.msg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 消息工具类
 * 
 */
public class MsgUtil {
	public static final Logger OthersLogger = Logger.getLogger("Others");
	public static final Logger ServerLogger = Logger.getLogger("Server");
	public static final Logger ClientLogger = Logger.getLogger("Client");
	private static Logger logger = ServerLogger;
	public static final Logger nagiosLogger = Logger.getLogger("nagios"); //for nagios poll exception log file
	
	/**
	 * Returns null for a null session; otherwise the id plus whichever of cid, epid and
	 * broadcast_group are set. Example: session id=5,cid=user01,epid=demo_home.
	 */
	public static String getIds(IoSession s){
		String ids =null;
		if (s!=null) {
			StringBuffer sb = new StringBuffer();
			sb.append("session id=");
			sb.append(s.getId());
			sb.append(getIdsSessAttr(s, "cid"));
			sb.append(getIdsSessAttr(s, "epid"));
			sb.append(getIdsSessAttr(s, "broadcast_group"));
			ids = sb.toString();						
		}
		return ids;
	}
	
	/**
	 * An empty string when unset, so absent attributes leave no trace in the id text.
	 */
	private static String getIdsSessAttr(IoSession s,String key) {
		String ret = "";
		String value = getSessAttr(s, key);
		if (value!=null) {
			ret = ","+key+"="+value;
		}
		return ret;
	}
	
	public static String getEpid(IoSession s){
		return getSessAttr(s,"epid");
	}
	
	public static String getSessAttr(IoSession s,String key){
		String v = null;
		if (s!=null) {
			// The value is cast to String, so only String values may be stored under keys read
			// through here.
			v =(String) s.getAttribute(key);
		}		
		return v;
	}
	
	
	/**
	 * 将xml消息转换为Msg对象
	 * @param xml
	 * @return
	 */
	public static Msg xml2msg(String xml){
		if(logger.isDebugEnabled()){
			logger.debug("xml="+xml);
		}
		if (xml==null) {
			return null;
		}
		Msg msg = null;
		try {
			xml = xml.trim();
			// 不解析外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(xml));
			Element rootEle = doc.getRootElement();
			// 消息类型
			String type = rootEle.attribute("type").getValue();
			msg = new Msg(type);
			
			/**
			 * 设置消息命令
			 */			
			if (rootEle.attribute("save_offline")!=null 
				&& 
				"0".equals(rootEle.attribute("save_offline").getValue())) 
			{
				// Only the exact value 0 turns saving off; no attribute or any other value keeps
				// Msg's default.
				msg.setSaveOffline(false);
			}
			if (rootEle.attribute("delay_to")!=null 
				&& 
				"1".equals(rootEle.attribute("delay_to").getValue())) 
			{
				// Only the exact value 1 turns delayed delivery on.
				msg.setDelayTo(true);
			}					
			if (rootEle.attribute("to_socketurl")!=null ) {
				msg.setToSocketurl(rootEle.attribute("to_socketurl").getValue());
				}
			
			// Only direct det children are read, in document order; a det without key throws, and
			// the whole message becomes null.
			Iterator<Element> iter = rootEle.elementIterator("det");
			while (iter.hasNext()) {
				Element detEle = iter.next();
				// 消息key
				String key = detEle.attribute("key").getValue();
				// 消息value
				String value = "";
				// The value attribute takes precedence; without it the element text is used, so
				// <det key='k'>text</det> is also accepted.
				if(detEle.attribute("value")!=null){
					value = detEle.attribute("value").getValue();
				} else {
					value = detEle.getText();
				}
				msg.addDetail(key, value);
			}
		} catch (Throwable e) {
			logger.error(xml+"转Msg Bean时出错", e);
			msg = null;// a message parsed only in part is not handed on
		}
		if(logger.isDebugEnabled()){
			logger.debug("msg="+msg);
		}
		return msg;
	}

	/**
	 * 生成消息的xml格式
	 * @return
	 */
	public static String msg2xml(Msg msg){
		if(logger.isDebugEnabled()){
			logger.debug("msg="+msg);
		}
		if(msg==null){
			return null;
		}
        // All attributes are written in single quotes, which is why values escape the single quote
        // and not the double quote.
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
        sb.append("<msg type='").append(msg.getType()).append("'");
        // Command attributes are written only when they differ from what xml2msg assumes when they
        // are absent, so parsing the output restores them.
        if (!msg.isSaveOffline()) {
        	sb.append(" ").append("save_offline").append("='0'");
		}
        if (msg.isDelayTo()) {
    		sb.append(" ").append("delay_to").append("='1'");//延迟to发送
		}
        if (msg.getToSocketurl()!=null) {
    		sb.append(" ").append("to_socketurl").append("='").append(msg.getToSocketurl()).append("'");
		}
        sb.append(">");
        
        LinkedHashMap<String,String> detMap = msg.getDetails();
        if(detMap!=null){
        	Iterator<Map.Entry<String,String>> iter = detMap.entrySet().iterator();
            while (iter.hasNext()) {
				Map.Entry<String,String> entry = iter.next();
				// & is replaced first so the & of entities added later is not escaped twice.
				// Example: a<b'c becomes a&lt;b&apos;c; a null value becomes the text null.
				sb.append("<det key='").append(entry.getKey()).append("' value='")
					.append(String.valueOf(entry.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;")).append("'/>");
			}
        }
        sb.append("</msg>");
        String xml = sb.toString();
		if(logger.isDebugEnabled()){
			logger.debug("xml="+xml);
		}        
        return xml;
	}
	
    public static String lower(String s) {
        String ret = s;
        if (s != null) {
            ret = s.toLowerCase();
        }
        return ret;
    }	
    
	/**
	 * Loaded at class initialisation; without the bundle the class fails to initialise, and
	 * getString throws MissingResourceException for an absent key.
	 */
	private static ResourceBundle rb = ResourceBundle.getBundle("slhsocket");
	public static String getProperty(String key){
		return rb.getString(key);
	}
	
	/**
	 * 移除xml中的属性
	 * <msg type="11" something="somethingvalue">
	 * 调用：remove("something")
	 * 注意value只能匹配单引号或双引号模式
	 * @param xml
	 * @param attr
	 * @return
	 */
	public static String removeAttribute(String xml,String attr) {
		String ret = null;
		if (xml!=null) {
			// (?i) makes the name case-insensitive; the value must be quoted and contain neither
			// quote, and every match is removed. Example: removing delay_to from <msg type='11'
			// delay_to='1'> gives <msg type='11' >, with the preceding space kept.
			String regex = "(?i)"+attr+"\\s*=\\s*['\"][^'\"]*['\"]";
			ret = xml.replaceAll(regex, "");
		}
		return ret;
	}

	/**
	 * 移除命令属性.移除命令属性后会影响收方的执行结果.
	 * 发送前调用，收方就不需要处理命令了
	 * @param xml
	 * @return
	 */
	public static String removeCmdAttrs(String xml) {
		// A null xml passes through each step as null.
		String ret = removeAttribute(xml, "delay_to");
		ret = removeAttribute(ret, "save_offline");
		ret = removeAttribute(ret, "to_socketurl");
		return ret;
	}
	
	/**
	 * 同步发送
	 * @param session
	 * @param s
	 * @return
	 */
	public static boolean syncSend(IoSession session,String s) {
		boolean b = false;
		if (session==null) {
			throw new IllegalArgumentException("session can not be null");
		}
		WriteFuture future = session.write(s);
		// Blocks up to Msg.WRITE_TIMEOUT; a write still pending at the timeout returns false, as
		// does a failed one.
		future.awaitUninterruptibly(Msg.WRITE_TIMEOUT);
		if (future.isWritten()) {
			b = true;
		}else {
			b = false;
		}
		return b;
	}
	
	/**
	 * session可用为isOk
	 * @param session
	 * @return
	 */
	public static boolean isOk(IoSession session) {
		boolean ok = true;
		if (session==null || !session.isConnected() || session.isClosing()) {
			ok = false;
		}
		return ok;
	}

	/**
	 * 是否为同一个epid
	 * @param msgEpid
	 * @param session
	 * @return
	 */
	public static boolean isSameEpid(String msgEpid, IoSession session) {
		if (session==null) {
			throw new IllegalArgumentException("session can not be null");
		}
		String sessionEpid = (String)session.getAttribute("epid");
		boolean isSame = true;
		// A message without epid matches any session; otherwise the session's epid must be equal
		// to it, so a session with no epid never matches a non-null one.
		if (msgEpid==null) {
			isSame = true;
		}else if (msgEpid.equals(sessionEpid)) {
			isSame = true;
		}else{
			isSame = false;
		}
		return isSame;
	}

	public static boolean isSameEpid(Msg msg, IoSession session) {
		String epid = msg.getDetVal("epid");
		return isSameEpid(epid, session);
	}

	/***************************************************************************

	 ** ******************* descriptiopn 获取系统信息 **********************
	 * 
	 **************************************************************************/
	
	/**
	 * 是否为linux系统
	 * @return
	 */
	public static boolean isLinux(){
		String osName = System.getProperty("os.name").toLowerCase();
		// Any os.name starting with lin, ignoring case; every other system uses the Windows-style
		// paths in this class.
		return osName.startsWith("lin");
	}

	/**
	 * 追加行到文件
	 * @param fileName
	 * @param line
	 */
	public static boolean appendTempFileLine(String fileName,String line) {
		boolean ret=true;
		String f = getTempFilename(fileName);
	    File file = new File(f);
	    BufferedWriter writer = null;
	    try {
			// Append mode: each call adds one line plus the platform line separator, flushed
			// before close. It returns false if opening or writing fails; a failure on close is
			// only logged.
			writer = new BufferedWriter(new FileWriter(file, true));
			writer.append(line);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			logger.error("io error while append file="+f,e);
			ret = false;
		}finally{
			if (writer!=null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error("io error while close file="+f,e);
				}
			}
		}
	    return ret;
	}

	private static String getTempFilename(String fileName) {
		String path=null;
		// The directory depends on the OS and is created if absent; the file name is joined to it
		// with the platform separator.
		if (isLinux()) {
			path = "/tmp/slhsocket";
		}else {
			path ="c:\\temp\\slhsocket";
		}
		File filePath = new File(path);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		String f = path+File.separator+fileName;
		return f;
	}
	
	/**
	 * 缓存中没有时从文件读取
	 * @param cluster
	 * @return
	 */
	public static int getClusterWebCountFromFile(String cluster) {
		int ret = 1;
		String f = null;
		if (isLinux()) {
			f = "/mysh/backup/db.config";
		}else {
			f = "c:\\temp\\backup\\db.config";
		}
		try {
			File file = new File(f);
			List<String> lines = FileUtils.readLines(file);
			// Uses the first line containing <cluster>web_hosts. Example: cluster c and the line
			// cweb_hosts="h1 h2 h3" give h1 h2 h3 after the = and without quotes, split on spaces
			// into 3.
			String flag = cluster+"web_hosts";
			String flagLine = null;
			for (String line : lines) {
				if (line!=null && line.indexOf(flag)!=-1) {
					flagLine = line;
					break;
				}
			}
			if (flagLine!=null) {
				String[] nameValue = flagLine.split("=");
				if (nameValue!=null&&nameValue.length>1) {
					String webHosts = nameValue[1].replace("\"", "");
					String[] hostNames = webHosts.split("[ ]+");
					// One host, no matching line, a missing file or any error leaves 1, so callers
					// can use the result as a divisor.
					if (hostNames!=null&&hostNames.length>1) {
						ret = hostNames.length;
					}
				}
			}
		} catch (Exception e) {
			logger.error("cluster="+cluster,e);
		}
		logger.info("cluster="+cluster+",webCount="+ret);		
		return ret;
	}
	/**
	 * Filled lazily per cluster; the reload_web_config act in the server handler clears it so the
	 * file is read again.
	 */
	private static Map<String,Integer> clusterWebCountMap = new HashMap<String,Integer>();
	
	public static int getClusterWebCount(String cluster) {
		int ret = -1;
		// A cached value, including the fallback 1, is reused until the map is cleared.
		Integer webCount = clusterWebCountMap.get(cluster);
		if (webCount==null) {
			int webCountInt = getClusterWebCountFromFile(cluster);
			clusterWebCountMap.put(cluster, webCountInt);
			ret = webCountInt;
		}else {
			ret=webCount;
			logger.debug("get from cache cluster="+cluster+",webCount="+ret);
		}		
		return ret;
	}
	
	public static void clearClusterWebCountMap(){
		clusterWebCountMap.clear();
		logger.info("clusterWebCountMap cleared");
	}
	
	public static String getRedisListName(String cluster,int index){
		// Example: cluster c and index 1 give SSlist:c:1.
		return "SSlist:"+cluster+":"+index;
	}

	public static boolean writeTempFile(String fileName,Collection<?> lines) {
		boolean ret = true;
		String f = getTempFilename(fileName);
	    File file = new File(f);
	    try {
			// Overwrites the file with each element's toString and a line separator; returns false
			// on an I/O error.
			FileUtils.writeLines(file,lines);
		    logger.info("success write file="+f);
		} catch (IOException e) {
			logger.error("io error while write file="+f,e);
			ret = false;
		}	   
	    return ret;
	}	
}
