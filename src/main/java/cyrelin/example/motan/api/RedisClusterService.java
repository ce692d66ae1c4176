/*
 * Declares the Redis calls the provider offers over Motan through its cluster client: strings, key
 * scans, batches, hashes, a list length, sorted sets and geo. As the tests check them, TTLs are in
 * milliseconds, batch reads keep request order or map absent keys to null, and delete counts cover
 * only keys or fields that existed.
 */
package cyrelin.example.motan.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.redisson.client.protocol.ScoredEntry;

import cyrelin.example.motan.api.pojo.MyGeoEntry;
import cyrelin.example.motan.api.pojo.StringLiveBean;

public interface RedisClusterService {

	boolean ping();

	String get(String key);

	void set(String key, String value);

	void set(String key, String value, long timeToLive, TimeUnit timeUnit);

	long del(String... key);

	long del(List<String> keys);

	long delByPattern(String pattern);

	List<String> keys(String pattern);

	/**
	 * count does not cap the result: the tests get all three matches with 1 and with 0.
	 */
	List<String> keys(String pattern, int count);

	boolean exists(String key);

	boolean expire(String key, long timeToLive, TimeUnit timeUnit);

	/**
	 * Milliseconds left; -1 when the key has no expiry, -2 when it is absent.
	 */
	long ttl(String key);

	long incr(String key);

	Map<String, String> mget(String... key);

	Map<String, String> mget(List<String> keys);

	List<String> mget_list(List<String> keys);

	void mset(Map<String, String> keyValueMap);

	void mset(List<StringLiveBean> stringLiveBeanList);

	long hdel(String key, List<String> fields);

	boolean hexists(String key, String field);

	String hget(String key, String field);

	Map<Object, Object> hgetall(String key);

	Object hincrby(String key, String field, Number delta);

	Set<Object> hkeys(String key);

	int hlen(String key);

	Map<Object, Object> hmget(String key, Set<Object> fields);

	List<String> hmget_list(String key, List<String> fields);

	void hmset(String key, Map<String, String> fieldValueMap);

	/**
	 * Returns the field's previous value, or null when the field is new.
	 */
	Object hset(String key, String field, String value);

	Collection<Object> hvals(String key);

	int llen(String key);

	boolean zadd(String key, double score, Object member);

	int zadd(String key, Map<Object, Double> memberScoreMap);

	int zcount(String key, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive);

	Collection<Object> zrangebyscore(String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive);

	Collection<Object> zrangebyscore(String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive, int offset, int count);

	void geoAdd(String key, Double lon, Double lat, String name);

	void geoAddAll(String key, MyGeoEntry... entrys);

	/**
	 * Ranks start to end, both inclusive, counted from the highest score; 0 to 1 yields the top
	 * two with their scores.
	 */
	Collection<ScoredEntry<Object>> entryRangeReversed(String key, int start, int end);
}
