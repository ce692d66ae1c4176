/*
 * Drives each RedisClusterService method through a Motan consumer against the provider that
 * @SpringBootTest starts, and checks results against known data. The injected redisson client sets
 * up or reads what the service cannot: a list and geo positions. Every key starts with ct: and is
 * cleared once before the tests, and each test uses its own key names, so the tests can run in any
 * order.
 */
package cyrelin.example.motan.provider.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.redisson.api.GeoPosition;
import org.redisson.api.RedissonClient;
import org.redisson.client.protocol.ScoredEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

import cyrelin.example.motan.api.RedisClusterService;
import cyrelin.example.motan.api.pojo.MyGeoEntry;
import cyrelin.example.motan.api.pojo.StringLiveBean;

@SpringBootTest(classes = MotanProviderRedisApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RedisClusterServiceTest {

	RedisClusterService service;

	@Autowired
	@Qualifier("redisClusterClient")
	RedissonClient redis;

	@BeforeAll
	void refer() {
		service = Motan.refer(RedisClusterService.class, "8001");
		// Leftovers from an earlier run would break exact counts such as incr returning 1 or zadd
		// returning 3.
		service.delByPattern("ct:*");
	}

	@Test
	void ping() {
		assertTrue(service.ping());
	}

	@Test
	void strings() {
		service.set("ct:s", "v");
		assertEquals("v", service.get("ct:s"));
		assertNull(service.get("ct:missing"));
		service.set("ct:s-ttl", "v", 100, TimeUnit.SECONDS);
		long ttl = service.ttl("ct:s-ttl");
		// 100 seconds is 100,000 ms; the lower bound leaves room for the delay between the two
		// calls.
		assertTrue(ttl > 90_000 && ttl <= 100_000, "ttl " + ttl);
		// An absent key counts from 0.
		assertEquals(1, service.incr("ct:n"));
	}

	@Test
	void keys() {
		service.set("ct:k1", "1");
		service.set("ct:k2", "2");
		service.set("ct:k3", "3");
		assertTrue(service.exists("ct:k1"));
		assertFalse(service.exists("ct:k-missing"));
		assertEquals(-1, service.ttl("ct:k1"));
		assertEquals(-2, service.ttl("ct:k-missing"));
		assertTrue(service.expire("ct:k1", 50, TimeUnit.SECONDS));
		assertTrue(service.ttl("ct:k1") > 40_000);

		Set<String> all = Set.of("ct:k1", "ct:k2", "ct:k3");
		assertEquals(all, new HashSet<>(service.keys("ct:k*")));
		// count is only a scan hint: 1 and 0 still return all three keys.
		assertEquals(all, new HashSet<>(service.keys("ct:k*", 1)));
		assertEquals(all, new HashSet<>(service.keys("ct:k*", 0)));

		// Only ct:k1 existed, so 1.
		assertEquals(1, service.del("ct:k1", "ct:k-missing"));
		assertEquals(1, service.del(Arrays.asList("ct:k2")));
		// By now ct:k3 is the only key left to match.
		assertEquals(1, service.delByPattern("ct:k*"));
	}

	@Test
	void batches() {
		service.mset(new HashMap<>(Map.of("ct:b1", "1", "ct:b2", "2")));
		service.mset(Arrays.asList(new StringLiveBean("ct:b3", "3", 100, TimeUnit.SECONDS), new StringLiveBean("ct:b4", "4", 2, TimeUnit.HOURS)));
		assertEquals(-1, service.ttl("ct:b1"));
		assertTrue(service.ttl("ct:b3") > 90_000 && service.ttl("ct:b3") <= 100_000);
		// 2 hours is 7,200,000 ms.
		assertTrue(service.ttl("ct:b4") > 7_100_000);

		Map<String, String> m = service.mget("ct:b1", "ct:b-missing", "ct:b3");
		// The cluster mget keeps an absent key, mapped to null, so the map has 3 entries.
		assertEquals(3, m.size());
		assertEquals("1", m.get("ct:b1"));
		assertEquals("3", m.get("ct:b3"));
		assertTrue(m.containsKey("ct:b-missing") && m.get("ct:b-missing") == null);
		assertEquals(Map.of("ct:b2", "2", "ct:b4", "4"), service.mget(Arrays.asList("ct:b2", "ct:b4")));
		// Request order, with the repeat kept and null in the absent key's place.
		assertEquals(Arrays.asList("4", null, "1", "4"), service.mget_list(Arrays.asList("ct:b4", "ct:b-missing", "ct:b1", "ct:b4")));

		// More than 500 keys are read in several batches, each paired with its own keys.
		Map<String, String> many = new HashMap<>();
		// 1001 keys exceed 500 twice, so the reads need at least three batches.
		for (int i = 0; i < 1001; i++) {
			many.put("ct:m" + i, "v" + i);
		}
		service.mset(many);
		List<String> manyKeys = new ArrayList<>(many.keySet());
		assertEquals(many, service.mget(manyKeys));
		List<String> manyValues = new ArrayList<>();
		manyKeys.forEach(k -> manyValues.add(many.get(k)));
		// manyKeys fixes one order, and the list result must follow it.
		assertEquals(manyValues, service.mget_list(manyKeys));
		// 1001 deleted shows that every key of the batched write landed.
		assertEquals(1001, service.del(manyKeys));
	}

	@Test
	void hashes() {
		assertNull(service.hset("ct:h", "a", "1"));
		// hset returns the field's previous value, and null the first time.
		assertEquals("1", service.hset("ct:h", "a", "2"));
		service.hmset("ct:h", new HashMap<>(Map.of("b", "3", "c", "4")));
		assertEquals("2", service.hget("ct:h", "a"));
		assertNull(service.hget("ct:h", "missing"));
		assertTrue(service.hexists("ct:h", "b"));
		assertFalse(service.hexists("ct:h", "missing"));
		assertEquals(Map.of("a", "2", "b", "3", "c", "4"), service.hgetall("ct:h"));
		assertEquals(Set.of("a", "b", "c"), service.hkeys("ct:h"));
		assertEquals(Set.of("2", "3", "4"), new HashSet<>(service.hvals("ct:h")));
		assertEquals(3, service.hlen("ct:h"));
		// The stored 4 plus 3; it must come back as a Long to equal 7L.
		assertEquals(7L, service.hincrby("ct:h", "c", 3L));
		// The absent field is left out, and c now reads as the string 7.
		assertEquals(Map.of("a", "2", "c", "7"), service.hmget("ct:h", new HashSet<>(Arrays.asList("a", "c", "missing"))));
		assertEquals(Arrays.asList("3", null, "2", "3"), service.hmget_list("ct:h", Arrays.asList("b", "missing", "a", "b")));
		// Only a and b existed.
		assertEquals(2, service.hdel("ct:h", Arrays.asList("a", "b", "missing")));
	}

	@Test
	void llen() {
		// The service cannot write lists, so redisson fills this one directly.
		redis.getList("ct:l").addAll(List.of("a", "b", "c"));
		assertEquals(3, service.llen("ct:l"));
	}

	@Test
	void sortedSets() {
		assertTrue(service.zadd("ct:z", 1, "a"));
		assertEquals(3, service.zadd("ct:z", new HashMap<>(Map.of("b", 2.0, "c", 3.0, "d", 4.0))));
		assertEquals(4, service.zcount("ct:z", 1, true, 4, true));
		// Exclusive ends drop a (1) and d (4), leaving b and c.
		assertEquals(2, service.zcount("ct:z", 1, false, 4, false));

		assertEquals(List.of("b", "c", "d"), new ArrayList<>(service.zrangebyscore("ct:z", false, 1, false, 4, true)));
		// Reversed is highest first; the exclusive end drops d.
		assertEquals(List.of("c", "b", "a"), new ArrayList<>(service.zrangebyscore("ct:z", true, 1, true, 4, false)));
		// Offset 1 skips a, and count 2 takes b and c.
		assertEquals(List.of("b", "c"), new ArrayList<>(service.zrangebyscore("ct:z", false, 1, true, 4, true, 1, 2)));
		// Reversed order is d, c, b, a; skip d and take two.
		assertEquals(List.of("c", "b"), new ArrayList<>(service.zrangebyscore("ct:z", true, 1, true, 4, true, 1, 2)));
	}

	@Test
	void entryRangeReversed() {
		service.zadd("ct:e", new HashMap<>(Map.of("a", 1.0, "b", 2.5, "c", 3.0)));
		// Ranks 0 and 1 from the top: c at 3.0, then b at 2.5.
		List<ScoredEntry<Object>> entries = new ArrayList<>(service.entryRangeReversed("ct:e", 0, 1));
		assertEquals(2, entries.size());
		assertEquals("c", entries.get(0).getValue());
		assertEquals(3.0, entries.get(0).getScore());
		assertEquals("b", entries.get(1).getValue());
		assertEquals(2.5, entries.get(1).getScore());
	}

	@Test
	void geo() {
		// Longitude comes before latitude.
		service.geoAdd("ct:g", 13.361389, 38.115556, "Palermo");
		service.geoAddAll("ct:g", new MyGeoEntry(15.087269, 37.502669, "Catania"), new MyGeoEntry(2.349014, 48.864716, "Paris"));
		// The service has no geo read, so positions come straight from redisson.
		Map<Object, GeoPosition> pos = redis.getGeo("ct:g").pos("Palermo", "Catania", "Paris");
		assertEquals(3, pos.size());
		// Redis stores positions as geohashes, so they come back only approximately; 1e-5 allows
		// for that.
		assertEquals(13.361389, pos.get("Palermo").getLongitude(), 1e-5);
		assertEquals(37.502669, pos.get("Catania").getLatitude(), 1e-5);
		assertEquals(2.349014, pos.get("Paris").getLongitude(), 1e-5);
		assertEquals(48.864716, pos.get("Paris").getLatitude(), 1e-5);
	}
}
