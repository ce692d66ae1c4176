/*
 * Implements RedisClusterService by forwarding each call to the injected cluster client.
 * Redis-style operations such as get, hset, zadd and geoAdd map onto Redisson buckets, maps,
 * scored sorted sets and geo objects. Most methods are a single call. The multi-key reads split
 * keys into chunks of 500 and pipeline each chunk; the multi-key writes queue every set into one
 * batch whose replies are skipped. Values read back are converted with String.valueOf, and a
 * missing key or field yields null.
 */
package cyrelin.example.motan.provider.redis.impl;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.api.BatchOptions;
import org.redisson.api.RBatch;
import org.redisson.api.RedissonClient;
import org.redisson.client.protocol.ScoredEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import cyrelin.example.motan.api.RedisClusterService;
import cyrelin.example.motan.api.pojo.MyGeoEntry;
import cyrelin.example.motan.api.pojo.StringLiveBean;

public class RedisClusterServiceImpl implements RedisClusterService {

	@Autowired
	@Qualifier("redisClusterClient")
	RedissonClient redisClusterClient;

	/**
	 * With default options, execute returns one reply per queued command in queue order, which
	 * mget and mget_list rely on.
	 */
	BatchOptions batchOptions = BatchOptions.defaults();

	/**
	 * Replies are skipped, so execute on these batches yields no usable results; only the write
	 * methods use them.
	 */
	BatchOptions skipResultBatchOptions = BatchOptions.defaults().skipResult();

	@Override
	public boolean ping() {
		// Returns true only if every node in the cluster answers the ping.
		return redisClusterClient.getClusterNodesGroup().pingAll();
	}

	@Override
	public String get(String key) {
		// The null check keeps an absent key as null instead of String.valueOf turning it into the
		// text "null".
		Object v = redisClusterClient.getBucket(key).get();
		if (v != null) {
			return String.valueOf(v);
		}
		return null;
	}

	@Override
	public void set(String key, String value) {
		redisClusterClient.getBucket(key).set(value);
	}

	@Override
	public void set(String key, String value, long timeToLive, TimeUnit timeUnit) {
		// The value and its time to live are passed in one call rather than as a separate set
		// followed by expire.
		redisClusterClient.getBucket(key).set(value, timeToLive, timeUnit);
	}

	@Override
	public long del(String... key) {
		// The varargs form delegates to the list form, so both return the number of keys Redis
		// actually removed.
		return del(Arrays.asList(key));
	}

	@Override
	public long del(List<String> keys) {
		return redisClusterClient.getKeys().delete(keys.toArray(new String[0]));
	}

	@Override
	public long delByPattern(String pattern) {
		return redisClusterClient.getKeys().deleteByPattern(pattern);
	}

	@Override
	public List<String> keys(String pattern) {
		List<String> l = new ArrayList<>();
		// 10000 is the number of keys Redisson loads per scan request, not a limit on the result;
		// the returned iterable walks every matching key.
		redisClusterClient.getKeys().getKeysByPattern(pattern, 10000).forEach(key -> l.add(key));
		return l;
	}

	@Override
	public List<String> keys(String pattern, int count) {
		// A count of zero or less falls back to the default page size. For example, count -1 gives
		// c = 10000, while count 50 gives c = 50.
		int c = 10000;
		if (count > 0) {
			c = count;
		}
		List<String> l = new ArrayList<>();
		redisClusterClient.getKeys().getKeysByPattern(pattern, c).forEach(key -> l.add(key));
		return l;
	}

	@Override
	public boolean exists(String key) {
		return redisClusterClient.getBucket(key).isExists();
	}

	@Override
	public boolean expire(String key, long timeToLive, TimeUnit timeUnit) {
		return redisClusterClient.getBucket(key).expire(timeToLive, timeUnit);
	}

	@Override
	public long ttl(String key) {
		// Redisson returns -2 for an absent key, -1 for a key without expiry, and otherwise the
		// remaining milliseconds.
		return redisClusterClient.getBucket(key).remainTimeToLive();
	}

	@Override
	public long incr(String key) {
		// Uses a Redisson atomic long, so the key must hold an integer or be absent. An absent key
		// starts at 0, and this call returns 1.
		return redisClusterClient.getAtomicLong(key).incrementAndGet();
	}

	@Override
	public Map<String, String> mget(String... key) {
		return mget(Arrays.asList(key));
	}

	@Override
	public Map<String, String> mget(List<String> keys) {
		Map<String, String> m = new HashMap<>();
		// Keys are sent in chunks of 500, each as its own pipelined batch. For example, 1200 keys
		// make batches of 500, 500 and 200.
		CollectionUtil.split(keys, 500).forEach(ks -> {
			RBatch batch = redisClusterClient.createBatch(batchOptions);
			ks.forEach(key -> batch.getBucket(key).getAsync());
			// Results come back in queue order, so this counter advances once per result and pairs
			// each value with the key at the same index in the chunk. It is created per chunk so
			// the index restarts at 0.
			AtomicInteger ai = new AtomicInteger();
			// Absent keys still produce a null reply and are stored under their key, so every
			// requested key gets a map entry. A key passed twice ends up as one entry.
			batch.execute().forEach(o -> {
				if (o != null) {
					m.put(ks.get(ai.getAndIncrement()), String.valueOf(o));
				} else {
					m.put(ks.get(ai.getAndIncrement()), null);
				}
			});
		});
		return m;
	}

	@Override
	public List<String> mget_list(List<String> keys) {
		// Uses the same chunking as mget, but appends results in request order, so the list lines
		// up index for index with keys, including nulls and repeated keys.
		List<String> l = new ArrayList<>();
		CollectionUtil.split(keys, 500).forEach(ks -> {
			RBatch batch = redisClusterClient.createBatch(batchOptions);
			ks.forEach(key -> batch.getBucket(key).getAsync());
			batch.execute().forEach(o -> {
				if (o != null) {
					l.add(String.valueOf(o));
				} else {
					l.add(null);
				}
			});
		});
		return l;
	}

	@Override
	public void mset(Map<String, String> keyValueMap) {
		RBatch batch = redisClusterClient.createBatch(skipResultBatchOptions);
		keyValueMap.forEach((k, v) -> {
			batch.getBucket(k).setAsync(v);
		});
		// Nothing reaches Redis until execute runs, and because replies are skipped, per-key
		// outcomes are not checked.
		batch.execute();
	}

	@Override
	public void mset(List<StringLiveBean> stringLiveBeanList) {
		// Each entry carries its own value, time to live and unit, so keys in one batch can expire
		// at different times.
		RBatch batch = redisClusterClient.createBatch(skipResultBatchOptions);
		stringLiveBeanList.forEach(stringLiveBean -> {
			batch.getBucket(stringLiveBean.getKey()).setAsync(stringLiveBean.getValue(), stringLiveBean.getTimeToLive(), stringLiveBean.getTimeUnit());
		});
		batch.execute();
	}

	@Override
	public long hdel(String key, List<String> fields) {
		// Returns how many of the given fields existed and were removed, not their values.
		return redisClusterClient.getMap(key).fastRemove(fields.toArray(new Object[0]));
	}

	@Override
	public boolean hexists(String key, String field) {
		return redisClusterClient.getMap(key).containsKey(field);
	}

	@Override
	public String hget(String key, String field) {
		Object v = redisClusterClient.getMap(key).get(field);
		if (v != null) {
			return String.valueOf(v);
		}
		return null;
	}

	@Override
	public Map<Object, Object> hgetall(String key) {
		return redisClusterClient.getMap(key).readAllMap();
	}

	@Override
	public Object hincrby(String key, String field, Number delta) {
		// Adds delta to the field's number and returns the new value; an absent field counts as 0.
		return redisClusterClient.getMap(key).addAndGet(field, delta);
	}

	@Override
	public Set<Object> hkeys(String key) {
		return redisClusterClient.getMap(key).readAllKeySet();
	}

	@Override
	public int hlen(String key) {
		return redisClusterClient.getMap(key).size();
	}

	@Override
	public Map<Object, Object> hmget(String key, Set<Object> fields) {
		return redisClusterClient.getMap(key).getAll(fields);
	}

	@Override
	public List<String> hmget_list(String key, List<String> fields) {
		// The raw Map cast lets the Object-keyed result be read by String field. The HashSet drops
		// duplicate fields for the lookup, and the loop then restores the caller's order,
		// repeating values for repeated fields and giving null for missing ones.
		Map<String, String> m = (Map)hmget(key, new HashSet<>(fields));
		List<String> l = new ArrayList<>();
		fields.forEach(k -> l.add(m.get(k)));
		return l;
	}

	@Override
	public void hmset(String key, Map<String, String> fieldValueMap) {
		redisClusterClient.getMap(key).putAll(fieldValueMap);
	}

	@Override
	public Object hset(String key, String field, String value) {
		return redisClusterClient.getMap(key).put(field, value);
	}

	@Override
	public Collection<Object> hvals(String key) {
		return redisClusterClient.getMap(key).readAllValues();
	}

	@Override
	public int llen(String key) {
		return redisClusterClient.getList(key).size();
	}

	@Override
	public boolean zadd(String key, double score, Object member) {
		return redisClusterClient.getScoredSortedSet(key).add(score, member);
	}

	@Override
	public int zadd(String key, Map<Object, Double> memberScoreMap) {
		return redisClusterClient.getScoredSortedSet(key).addAll(memberScoreMap);
	}

	@Override
	public int zcount(String key, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive) {
		return redisClusterClient.getScoredSortedSet(key).count(startScore, startScoreInclusive, endScore, endScoreInclusive);
	}

	@Override
	public Collection<Object> zrangebyscore(String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive) {
		if (reverse) {
			// reverse only changes the result order to descending score; the same score bounds are
			// passed either way.
			return redisClusterClient.getScoredSortedSet(key).valueRangeReversed(startScore, startScoreInclusive, endScore, endScoreInclusive);
		}
		return redisClusterClient.getScoredSortedSet(key).valueRange(startScore, startScoreInclusive, endScore, endScoreInclusive);
	}

	@Override
	public Collection<Object> zrangebyscore(String key, boolean reverse, double startScore, boolean startScoreInclusive, double endScore, boolean endScoreInclusive, int offset, int count) {
		if (reverse) {
			return redisClusterClient.getScoredSortedSet(key).valueRangeReversed(startScore, startScoreInclusive, endScore, endScoreInclusive, offset, count);
		}
		return redisClusterClient.getScoredSortedSet(key).valueRange(startScore, startScoreInclusive, endScore, endScoreInclusive, offset, count);
	}

	@Override
	public void geoAdd(String key, Double lon, Double lat, String name) {
		redisClusterClient.getGeo(key).add(lon, lat, name);
	}

	@Override
	public void geoAddAll(String key, MyGeoEntry... entrys) {
		redisClusterClient.getGeo(key).add(entrys);
	}

    @Override
    public Collection<ScoredEntry<Object>> entryRangeReversed(String key, int start, int end) {
        // start and end are inclusive rank positions counted from the highest score, not scores.
        // For example, 0 and 9 return the top ten entries with their scores.
        return redisClusterClient.getScoredSortedSet(key).entryRangeReversed(start, end);
    }
}
