/*
 * Keeps offline one-to-one messages in Redis sets whose keys are cid, an optional epid and a day
 * stamp joined by "-:-". sendOfflineMsgs scans every key, delivers a set to the cid's live session
 * when the epids match, and deletes only the keys that were fully sent. delExpireOfflineMsgs
 * deletes keys not ending in one of the last N day stamps. Each method borrows a Jedis connection
 * from one shared pool and returns it in finally.
 */
package tloa.msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 一对一消息处理
 */
public class MsgO2O {
	private static Logger logger = MsgUtil.ServerLogger;
	private static String redisHost = MsgUtil.getProperty("redis_host");
	private static int redisPort = Integer.parseInt(MsgUtil.getProperty("redis_port"));
	/**
	 * Number of days of offline messages to keep; 0 turns off expiry deletion completely.
	 */
	private static int msgOfflineHoldDays = Integer.parseInt(MsgUtil.getProperty("msg_offline_hold_days"));

	/**
	 * Filled by setHoldDates and read by inHoldDates; both run inside the synchronized
	 * delExpireOfflineMsgs.
	 */
	private static String[] holdDates;
	private static JedisPool jedisPool = new JedisPool(new JedisPoolConfig(), redisHost, redisPort);
	/**
	 * One formatter per thread because SimpleDateFormat is not thread-safe. "MMdd" has no year, so
	 * a given day has the same stamp in every year, e.g. "0307".
	 */
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("MMdd"));
	/**
	 * Separator inside keys, e.g. "abc-:-81-:-0307" with an epid or "abc-:-0307" without one.
	 */
	private static String KEY_LINK_TOKEN = "-:-";

	/**
	 * 加入离线消息，key由cid、epid(如有)和日期组成
	 */
	public static void addOfflineMsg(String cid, String xml) {
		if (cid == null) {
			return;
		}
		cid = MsgUtil.lower(cid);
		if (logger.isDebugEnabled()) {
			logger.debug("cid=" + cid + " msg=" + xml);
		}
		// Rejects any cid that contains the substring "null" anywhere, not just a cid equal to it.
		if (cid.indexOf("null") != -1) {/* 要记录离线消息，cid不能为null */
			return;
		}
		String today = sdf.get().format(new Date());
		// add to redis
		Msg msg = MsgUtil.xml2msg(xml);
		String key = cid;
		String epid = msg.getDetVal("epid");
		if (epid != null) {
			key = key + KEY_LINK_TOKEN + epid;
		}
		key = key + KEY_LINK_TOKEN + today;
		Jedis jedis = jedisPool.getResource();
		try {
			// A set is used, so identical XML added for the same key on the same day is stored
			// only once.
			jedis.sadd(key, xml);
		} finally {
			jedis.close();
		}
	}

	/**
	 * 发送离线消息 这里边会检查key中epid是否匹配
	 */
	public static void sendOfflineMsgs() {
		Jedis jedis = jedisPool.getResource();
		try {
			List<String> waitRemoves = new ArrayList<String>();
			String pattern = "*";
			// KEYS "*" returns every key in the Redis database, so every key found is parsed as an
			// offline-message key.
			Set<String> keys = jedis.keys(pattern);// 注意这里边key是通配的，所以必须先判断key中的cid是否合法，再判断epid是否一致
			Iterator<String> iterK = keys.iterator();
			while (iterK.hasNext()) {
				String key = iterK.next();
				boolean ok = true;
				// A three-part split means cid, epid, date; two parts means cid and date only, so
				// the epid stays null.
				String[] keyParts = key.split(KEY_LINK_TOKEN);
				String cid = keyParts[0];
				String epid = null;
				if (keyParts.length > 2) {
					epid = keyParts[1];
				}
				IoSession session = MsgServer.getSession(cid);
				if (MsgUtil.isOk(session)) {
					String sessionEpid = MsgUtil.getEpid(session);

					// A key with an epid is delivered only to a session with the same epid; a key
					// without one goes to any live session for the cid.
					if (epid != null && !epid.equals(sessionEpid)) {// 有离线消息，但是epid 不符合
						ok = false;
					} else {
						Set<String> offlineMsgs = jedis.smembers(key);// 取出该用户的离线消息
						if (offlineMsgs != null) {
							Iterator<String> iter = offlineMsgs.iterator();
							while (iter.hasNext()) {
								String xml = iter.next();
								xml = MsgUtil.removeCmdAttrs(xml);
								// Stops at the first failed send and leaves ok false, so the whole
								// key is kept for a later run.
								if (!(ok = MsgUtil.syncSend(session, xml))) {// 发送失败，不再发剩余消息
									if (logger.isDebugEnabled()) {
										logger.debug("发送出错，" + MsgUtil.getIds(session) + " xml=" + xml);
									}
									break;
								}
							}
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("预期外情况，无消息 key=" + key + ",删除之,ok=" + ok);
							}
						}
					}
				} else {
					// No usable session for this cid, so the key stays for a later run.
					ok = false;
				}
				// ok is still true here when every message was sent or when smembers returned
				// null.
				if (ok) {// 该用户离线消息发送完毕,需要删除
					waitRemoves.add(key);
				}
			}

			Iterator<String> iter = waitRemoves.iterator();
			while (iter.hasNext()) {// 下面删除已经发送的消息（这是整包删除，所以前边不能边循环边删，否则容易出错）
				String key = iter.next();
				jedis.del(key);
				if (logger.isDebugEnabled()) {
					logger.debug("del key=" + key);
				}
			}
		} finally {
			jedis.close();
		}
	}

	/**
	 * 删除过期的离线消息
	 */
	public static synchronized void delExpireOfflineMsgs() {
		// With a hold of 0 the method returns before touching Redis.
		if (msgOfflineHoldDays == 0) {
			return;
		}
		setHoldDates();
		Jedis jedis = jedisPool.getResource();
		try {
			String pattern = "*";
			Set<String> keys = jedis.keys(pattern);
			Iterator<String> iterK = keys.iterator();
			while (iterK.hasNext()) {
				String key = iterK.next();
				// Any key not ending in a kept day stamp is deleted, including keys not written by
				// addOfflineMsg.
				if (!inHoldDates(key)) {
					jedis.del(key);
				}
			}
		} finally {
			jedis.close();
		}
	}

	private static boolean inHoldDates(String key) {
		boolean in = false;
		for (int i = 0; i < holdDates.length; i++) {
			if (key.endsWith(holdDates[i])) {
				in = true;
				break;
			}
		}
		return in;
	}

	private static void setHoldDates() {
		// Example: a hold of 3 on 0307 gives {"0307", "0306", "0305"}.
		holdDates = new String[msgOfflineHoldDays];
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		for (int i = 0; i < msgOfflineHoldDays; i++) {
			holdDates[i] = sdf.get().format(cal.getTime());
			// Calendar handles month changes, so stepping back from 0301 gives 0228 or 0229.
			cal.add(Calendar.DAY_OF_MONTH, -1);// 天数减1
		}
	}

	/**
	 * 删除某类key
	 * 
	 * @param pattern
	 *            比方pattern="*"代表全部
	 */
	public static void delKeyLike(String pattern) {
		Jedis jedis = jedisPool.getResource();
		try {
			// pattern is a Redis glob; "*" deletes every key in the database.
			Set<String> keys = jedis.keys(pattern);
			Iterator<String> iterK = keys.iterator();
			while (iterK.hasNext()) {
				String key = iterK.next();
				jedis.del(key);
			}
		} finally {
			jedis.close();
		}
	}

	/**
	 * 相同的消息，只会加一个
	 */
	static void testAdd() throws Exception {
		String cid = "14:99:e2:d8:75:c5";
		Msg msg = new Msg("40");
		msg.addDetail("to_cid", cid);
		msg.addDetail("epid", "81");
		msg.addDetail("text", "please update");

		String xml = MsgUtil.msg2xml(msg);
		logger.debug("msg hashcode=" + xml.hashCode());
		MsgO2O.addOfflineMsg(cid, xml);

		msg = new Msg("40");
		msg.addDetail("to_cid", cid);
		msg.addDetail("epid", "81");
		msg.addDetail("text", "please update");
		xml = MsgUtil.msg2xml(msg);
		logger.debug("msg hashcode=" + xml.hashCode());
		MsgO2O.addOfflineMsg(cid, xml);
	}

	public static void main(String[] args) throws Exception {
		testAdd();
		delExpireOfflineMsgs();
	}

}
