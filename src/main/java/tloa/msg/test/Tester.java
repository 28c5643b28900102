/*
 * Interactive console runner for the test classes in tloa.msg.test. It reads a class name, prints
 * that class's public method names minus those Object also has, and then loops: it reads a method
 * name, makes a fresh instance and invokes that no-argument method by reflection. An empty line or
 * end of input calls MsgClient.releaseAll and ends the loop. Any reflection or test exception
 * leaves main without releasing. testSend, sendDataChanged and sys are not public, so getMethod
 * cannot reach them from the prompt.
 */
package tloa.msg.test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import tloa.msg.MsgClient;

public class Tester {

	/**
	 * Names of Object's public methods, used only to filter the listing; built on first use.
	 */
	private static Map<String, String> objMethods;
	private static BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws Exception {
    	System.out.println("请本地先启动redis-server,msg-server，测试列表");
    	String className = readDataFromConsole("请输入测试类名：");
        printMethods(className);
        
        while(true){
        	// trim cannot hit null, since readDataFromConsole returns an empty string at end of
        	// input.
        	String methodName = readDataFromConsole("请输入测试方法(回车结束)：").trim();
        	if(methodName.length()==0){
        		MsgClient.releaseAll();
        		return;
        	}
            // Class.forName initializes the class once, so a test class's static setup runs before
            // the first call and not again.
            Class<?> clazz = Class.forName("tloa.msg.test." + className);
            // Needs a public no-argument constructor; each call gets a new instance, so no
            // instance state carries over between calls.
            Object obj = clazz.newInstance();
            // Finds only public methods with no parameters; an unknown name throws and ends the
            // program.
            Method method = clazz.getMethod(methodName);
            method.invoke(obj);
        }
    }   
    
    private static String readDataFromConsole(String prompt){
        String str = null;  
        try {  
        	System.out.print(prompt);
            str = br.readLine();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        // The end of input (or a failed read) counts as an empty line
        return str==null ? "" : str;
    }

	public static void setObjMethods() {
		// Keeps the map from being rebuilt if this is called more than once.
		if(objMethods!=null) return;
		objMethods = new HashMap<String, String>();
		Class c = Object.class;
		Method[] methods = c.getMethods();

		for (int i = 0; i < methods.length; i++) {
			objMethods.put(methods[i].getName(), "1");
		}
	}

	private static void printMethods(String className) throws Exception {
		setObjMethods();
		Class clazz = Class.forName("tloa.msg.test." + className);
        Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			// Matching is by name only, so a test method named like an Object method, toString for
			// example, would be left out of the listing.
			String exist = objMethods.get(methodName);
			if(!"1".equals(exist)){
				System.out.print(methodName+" ");
			}
		}
		System.out.println();
	}
    
	
	static void testSend() throws Exception {
		String url = "203.0.113.11:6061";
		String id = "cloudWeb25";
		String toCid = "14:99:e2:d8:75:c5";
		String log_type = "1";
		MsgClient.setCid(id);
		String xml = "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<msg type='11'>"
				+ "<det key='to_cid' value='" + toCid + "'/>"
				+ "<det key='log_type' value='" + log_type + "'/>"
				+ "</msg>";
		MsgClient.send(url, xml);
		MsgClient.releaseAll();
	}
	
	
	static void sendDataChanged() throws Exception {
		String url = "203.0.113.11:6061";
		String id = "cloudWeb25";
		MsgClient.setCid(id);
		String toCid = "C8:f6:50:03:45:d7";
		String epid = "3";
		String tableName = "dres_style";
		// Sends a data-changed notice for table dres_style of epid 3 to one client, then releases
		// all connections.
		MsgClient.sendDataChanged(url, toCid, epid, tableName);
		MsgClient.releaseAll();
	}
	
	
	/**
	 * Prints every JVM system property as key=value.
	 */
	static void sys() throws Exception {
		Properties props = System.getProperties();
		Iterator<Map.Entry<Object, Object>> iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}
	}
	
}
