package tloa.msg.order;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import tloa.msg.MsgUtil;

/**
 * Pushes type 81 orders onto lists in the order Redis (order_redis_host, order_redis_port).
 */
public class RedisOrderDAO {
        
    private static Logger logger = MsgUtil.ServerLogger;

    private static String redisHost = MsgUtil.getProperty("order_redis_host");
    private static int redisPort = Integer.parseInt(MsgUtil.getProperty("order_redis_port"));

    /**
     * The pool is built once when the class loads, so a missing or non-numeric order_redis_port
     * makes class initialization fail on first use.
     */
    private static JedisPool jedisPool = new JedisPool(new JedisPoolConfig(), redisHost, redisPort);

    /**
     * 将值 xml 插入到列表 key 的表头，失败返回-1
     */
    public static long lpush(String key,String xml) {
    	// -1 is the failure marker; a successful push returns the new list length, which is at
    	// least 1.
    	long ret=-1;
        if(key==null || xml==null){
        	logger.error("key="+key+" xml="+xml+",input can not null,return now");
        	return ret;        	
        }
        Jedis jedis = null;
        try {
            jedis = jedisPool.getResource();
            ret = jedis.lpush(key, xml);
        } catch(Exception e) {
            logger.error("key="+key+" xml="+xml,e);
        } finally {
            // Only a borrowed connection is returned, as broken if a command failed on it; if
            // getResource threw, jedis is still null and nothing goes back to the pool.
            if (jedis != null) {
                jedis.close();
            }
        }
        return ret;
    }

}
