/*
 * Leaves out the cluster interface's geo calls and entryRangeReversed. The db index picks one of
 * the provider's per-database redisson clients, so a key written in 6 is not seen in 8. An index
 * with no client fails with a NullPointerException that reaches the caller.
 */
package cyrelin.example.motan.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cyrelin.example.motan.api.pojo.StringLiveBean;

/**
 * The operations of RedisClusterService on one Redis server, each taking the index of the
 * database it works on.
 */
public interface RedisSingleService {

	boolean ping(int db);

	String get(int db, String key);

	void set(int db, String key, String value);

	void set(int db, String key, String value, long timeToLive, TimeUnit timeUnit);

	long del(int db, String... key);

	long del(int db, List<String> keys);

	long delByPattern(int db, String pattern);

	List<String> keys(int db, String pattern);

	/**
	 * count does not limit the result; 1 and 0 both return every match.
	 */
	List<String> keys(int db, String pattern, int count);

	boolean exists(int db, String key);

	boolean expire(int db, String key, long timeToLive, TimeUnit timeUnit);

	/**
	 * Milliseconds; -1 for no expiry, -2 for an absent key.
	 */
	long ttl(int db, String key);

	long incr(int db, String key);

	/**
	 * Unlike the cluster mget, absent keys are left out of the map rather than mapped to null.
	 */
	Map<String, String> mget(int db, String... key);

	Map<String, String> mget(int db, List<String> keys);

	/**
	 * Values in request order, repeats kept and null for an absent key.
	 */
	List<String> mget_list(int db, List<String> keys);

	void mset(int db, Map<String, String> keyValueMap);

	void mset(int db, List<StringLiveBean> stringLiveBeanList);

	/**
	 * Counts only fields that existed: a, b and an absent field give 2.
	 */
	long hdel(int db, String key, List<String> fields);

	boolean hexists(int db, String key, String field);

	String hget(int db, String key, String field);

	Map<Object, Object> hgetall(int db, String key);

	Object hincrby(int db, String key, String field, Number delta);

	Set<Object> hkeys(int db, String key);

	int hlen(int db, String key);

	Map<Object, Object> hmget(int db, String key, Set<Object> fields);

	List<String> hmget_list(int db, String key, List<String> fields);

	void hmset(int db, String key, Map<String, String> fieldValueMap);

	Object hset(int db, String key, String field, String value);

	Collection<Object> hvals(int db, String key);

	int llen(int db, String key);

	boolean zadd(int db, String key, double score, Object member);

	int zadd(int db, String key, Map<Object, Double> memberScoreMap);

	int zcount(int db, String key, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive);

	Collection<Object> zrangebyscore(int db, String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive);

	Collection<Object> zrangebyscore(int db, String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive, int offset, int count);
}
