/*
 * Implements RedisSingleService over the map of single-server clients, where each method's db
 * argument selects the client for that Redis database index before the call is forwarded. db must
 * be an index present in the map. RedissonConfig fills 0, 3, 6 and 8; any other index gets null
 * from the map and the chained call throws a NullPointerException. Unlike the cluster service,
 * multi-key reads and plain multi-key writes use Redisson's bucket-group calls in one request
 * rather than chunked batches. On shutdown the class closes every client in the map and turns the
 * Motan heartbeat switch off.
 */
package cyrelin.example.motan.provider.redis.impl;

import com.weibo.api.motan.util.MotanSwitcherUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import cyrelin.example.motan.api.RedisSingleService;
import cyrelin.example.motan.api.pojo.StringLiveBean;

public class RedisSingleServiceImpl implements RedisSingleService {

	@Autowired
	@Qualifier("redisSingleClient")
	Map<Integer, RedissonClient> redisSingleClient;

	BatchOptions batchOptions = BatchOptions.defaults();

	/**
	 * Replies are skipped; the time-to-live form of mset uses these options and ignores the result
	 * of execute.
	 */
	BatchOptions skipResultBatchOptions = BatchOptions.defaults().skipResult();

	@PreDestroy
	void destroy() {
		// The map bean is declared without a destroy method, so each client is shut down here
		// rather than by Spring.
		redisSingleClient.forEach((db, redissonClient) -> {
			redissonClient.shutdown();
		});
		// Reverses the switch that the application's main method sets to true at startup.
		MotanSwitcherUtil.setSwitcherValue("feature.configserver.heartbeat", false);
	}

	@Override
	public boolean ping(int db) {
		// Returns true only if every node in the selected client's group answers.
		return redisSingleClient.get(db).getNodesGroup().pingAll();
	}

	@Override
	public String get(int db, String key) {
		// The null check keeps an absent key as null rather than the text "null".
		Object v = redisSingleClient.get(db).getBucket(key).get();
		if (v != null) {
			return String.valueOf(v);
		}
		return null;
	}

	@Override
	public void set(int db, String key, String value) {
		redisSingleClient.get(db).getBucket(key).set(value);
	}

	@Override
	public void set(int db, String key, String value, long timeToLive, TimeUnit timeUnit) {
		redisSingleClient.get(db).getBucket(key).set(value, timeToLive, timeUnit);
	}

	@Override
	public long del(int db, String... key) {
		// The varargs form delegates to the list form; both return the count of keys actually
		// removed from the chosen database.
		return del(db, Arrays.asList(key));
	}

	@Override
	public long del(int db, List<String> keys) {
		return redisSingleClient.get(db).getKeys().delete(keys.toArray(new String[0]));
	}

	@Override
	public long delByPattern(int db, String pattern) {
		return redisSingleClient.get(db).getKeys().deleteByPattern(pattern);
	}

	@Override
	public List<String> keys(int db, String pattern) {
		List<String> l = new ArrayList<>();
		// As in the cluster service, 10000 is the per-request scan size, not a cap on how many
		// keys come back.
		redisSingleClient.get(db).getKeys().getKeysByPattern(pattern, 10000).forEach(key -> l.add(key));
		return l;
	}

	@Override
	public List<String> keys(int db, String pattern, int count) {
		// A count of zero or less falls back to 10000; any positive count is used as given.
		int c = 10000;
		if (count > 0) {
			c = count;
		}
		List<String> l = new ArrayList<>();
		redisSingleClient.get(db).getKeys().getKeysByPattern(pattern, c).forEach(key -> l.add(key));
		return l;
	}

	@Override
	public boolean exists(int db, String key) {
		return redisSingleClient.get(db).getBucket(key).isExists();
	}

	@Override
	public boolean expire(int db, String key, long timeToLive, TimeUnit timeUnit) {
		return redisSingleClient.get(db).getBucket(key).expire(timeToLive, timeUnit);
	}

	@Override
	public long ttl(int db, String key) {
		// Returns -2 for an absent key, -1 for a key without expiry, and otherwise the
		// milliseconds left.
		return redisSingleClient.get(db).getBucket(key).remainTimeToLive();
	}

	@Override
	public long incr(int db, String key) {
		// An absent key starts at 0, so the first call returns 1.
		return redisSingleClient.get(db).getAtomicLong(key).incrementAndGet();
	}

	@Override
	public Map<String, String> mget(int db, String... key) {
		// Issues one multi-key read that returns only keys that exist, so absent keys have no
		// entry rather than a null value.
		return redisSingleClient.get(db).getBuckets().get(key);
	}

	@Override
	public Map<String, String> mget(int db, List<String> keys) {
		return redisSingleClient.get(db).getBuckets().get(keys.toArray(new String[0]));
	}

	@Override
	public List<String> mget_list(int db, List<String> keys) {
		// Because absent keys are missing from m, m.get returns null for them. Walking keys in
		// order gives a list aligned with the request, with duplicates repeated.
		Map<String, String> m = mget(db, keys);
		List<String> l = new ArrayList<>();
		keys.forEach(k -> l.add(m.get(k)));
		return l;
	}

	@Override
	public void mset(int db, Map<String, String> keyValueMap) {
		// Writes every pair in one multi-key set with no expiry.
		redisSingleClient.get(db).getBuckets().set(keyValueMap);
	}

	@Override
	public void mset(int db, List<StringLiveBean> stringLiveBeanList) {
		// A plain multi-key set carries no expiry, so each entry is queued as its own set with its
		// own time to live and all are sent in one batch.
		RBatch batch = redisSingleClient.get(db).createBatch(skipResultBatchOptions);
		stringLiveBeanList.forEach(stringLiveBean -> {
			batch.getBucket(stringLiveBean.getKey()).setAsync(stringLiveBean.getValue(), stringLiveBean.getTimeToLive(), stringLiveBean.getTimeUnit());
		});
		batch.execute();
	}

	@Override
	public long hdel(int db, String key, List<String> fields) {
		// Returns how many of the given fields existed and were removed.
		return redisSingleClient.get(db).getMap(key).fastRemove(fields.toArray(new Object[0]));
	}

	@Override
	public boolean hexists(int db, String key, String field) {
		return redisSingleClient.get(db).getMap(key).containsKey(field);
	}

	@Override
	public String hget(int db, String key, String field) {
		Object v = redisSingleClient.get(db).getMap(key).get(field);
		if (v != null) {
			return String.valueOf(v);
		}
		return null;
	}

	@Override
	public Map<Object, Object> hgetall(int db, String key) {
		return redisSingleClient.get(db).getMap(key).readAllMap();
	}

	@Override
	public Object hincrby(int db, String key, String field, Number delta) {
		return redisSingleClient.get(db).getMap(key).addAndGet(field, delta);
	}

	@Override
	public Set<Object> hkeys(int db, String key) {
		return redisSingleClient.get(db).getMap(key).readAllKeySet();
	}

	@Override
	public int hlen(int db, String key) {
		return redisSingleClient.get(db).getMap(key).size();
	}

	@Override
	public Map<Object, Object> hmget(int db, String key, Set<Object> fields) {
		return redisSingleClient.get(db).getMap(key).getAll(fields);
	}

	@Override
	public List<String> hmget_list(int db, String key, List<String> fields) {
		// The HashSet drops duplicate fields for the lookup; the loop restores the caller's order,
		// giving null for fields that are missing.
		Map<String, String> m = (Map)hmget(db, key, new HashSet<>(fields));
		List<String> l = new ArrayList<>();
		fields.forEach(k -> l.add(m.get(k)));
		return l;
	}

	@Override
	public void hmset(int db, String key, Map<String, String> fieldValueMap) {
		redisSingleClient.get(db).getMap(key).putAll(fieldValueMap);
	}

	@Override
	public Object hset(int db, String key, String field, String value) {
		return redisSingleClient.get(db).getMap(key).put(field, value);
	}

	@Override
	public Collection<Object> hvals(int db, String key) {
		return redisSingleClient.get(db).getMap(key).readAllValues();
	}

	@Override
	public int llen(int db, String key) {
		return redisSingleClient.get(db).getList(key).size();
	}

	@Override
	public boolean zadd(int db, String key, double score, Object member) {
		// Returns true only if the member was new. Re-adding an existing member updates its score
		// and returns false.
		return redisSingleClient.get(db).getScoredSortedSet(key).add(score, member);
	}

	@Override
	public int zadd(int db, String key, Map<Object, Double> memberScoreMap) {
		return redisSingleClient.get(db).getScoredSortedSet(key).addAll(memberScoreMap);
	}

	@Override
	public int zcount(int db, String key, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive) {
		return redisSingleClient.get(db).getScoredSortedSet(key).count(startScore, startScoreInclusive, endScore, endScoreInclusive);
	}

	@Override
	public Collection<Object> zrangebyscore(int db, String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive) {
		if (reverse) {
			return redisSingleClient.get(db).getScoredSortedSet(key).valueRangeReversed(startScore, startScoreInclusive, endScore, endScoreInclusive);
		}
		return redisSingleClient.get(db).getScoredSortedSet(key).valueRange(startScore, startScoreInclusive, endScore, endScoreInclusive);
	}

	@Override
	public Collection<Object> zrangebyscore(int db, String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive, int offset, int count) {
		if (reverse) {
			// offset and count page through the matches after ordering. For example, offset 0 with
			// count 5 returns the first five.
			return redisSingleClient.get(db).getScoredSortedSet(key).valueRangeReversed(startScore, startScoreInclusive, endScore, endScoreInclusive, offset, count);
		}
		return redisSingleClient.get(db).getScoredSortedSet(key).valueRange(startScore, startScoreInclusive, endScore, endScoreInclusive, offset, count);
	}
}
