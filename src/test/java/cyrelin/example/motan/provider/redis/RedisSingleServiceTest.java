/*
 * Runs the cluster tests' checks against RedisSingleService, all in database 3 except for a
 * routing test across databases 6, 8 and 1. Keys start with st:, and the injected map of
 * per-database redisson clients sets up the list the service cannot write. For the calls both
 * sides test, the expected results differ only in mget, which here leaves absent keys out.
 */
package cyrelin.example.motan.provider.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

import cyrelin.example.motan.api.RedisSingleService;
import cyrelin.example.motan.api.pojo.StringLiveBean;

@SpringBootTest(classes = MotanProviderRedisApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RedisSingleServiceTest {

	/**
	 * Database for every test but databaseRouting.
	 */
	static final int DB = 3;

	RedisSingleService service;

	@Autowired
	@Qualifier("redisSingleClient")
	Map<Integer, RedissonClient> redis;

	@BeforeAll
	void refer() {
		service = Motan.refer(RedisSingleService.class, "8002");
		// Clears the st: keys in the databases used here and in 0; database 1 would throw, having
		// no client.
		for (int db : new int[] {0, 3, 6, 8}) {
			service.delByPattern(db, "st:*");
		}
	}

	@Test
	void ping() {
		assertTrue(service.ping(DB));
	}

	@Test
	void strings() {
		service.set(DB, "st:s", "v");
		assertEquals("v", service.get(DB, "st:s"));
		assertNull(service.get(DB, "st:missing"));
		service.set(DB, "st:s-ttl", "v", 100, TimeUnit.SECONDS);
		long ttl = service.ttl(DB, "st:s-ttl");
		// 100 seconds is 100,000 ms, with room for the delay between calls.
		assertTrue(ttl > 90_000 && ttl <= 100_000, "ttl " + ttl);
		// Counts from 0 because @BeforeAll removed any earlier st:n.
		assertEquals(1, service.incr(DB, "st:n"));
	}

	@Test
	void keys() {
		service.set(DB, "st:k1", "1");
		service.set(DB, "st:k2", "2");
		service.set(DB, "st:k3", "3");
		assertTrue(service.exists(DB, "st:k1"));
		assertFalse(service.exists(DB, "st:k-missing"));
		// -1 means no expiry, -2 an absent key.
		assertEquals(-1, service.ttl(DB, "st:k1"));
		assertEquals(-2, service.ttl(DB, "st:k-missing"));
		assertTrue(service.expire(DB, "st:k1", 50, TimeUnit.SECONDS));
		assertTrue(service.ttl(DB, "st:k1") > 40_000);

		Set<String> all = Set.of("st:k1", "st:k2", "st:k3");
		assertEquals(all, new HashSet<>(service.keys(DB, "st:k*")));
		// count is a scan hint, not a limit.
		assertEquals(all, new HashSet<>(service.keys(DB, "st:k*", 1)));
		assertEquals(all, new HashSet<>(service.keys(DB, "st:k*", 0)));

		// Only st:k1 existed.
		assertEquals(1, service.del(DB, "st:k1", "st:k-missing"));
		assertEquals(1, service.del(DB, Arrays.asList("st:k2")));
		// Only st:k3 is left to match.
		assertEquals(1, service.delByPattern(DB, "st:k*"));
	}

	@Test
	void batches() {
		service.mset(DB, new HashMap<>(Map.of("st:b1", "1", "st:b2", "2")));
		service.mset(DB, Arrays.asList(new StringLiveBean("st:b3", "3", 100, TimeUnit.SECONDS), new StringLiveBean("st:b4", "4", 2, TimeUnit.HOURS)));
		assertEquals(-1, service.ttl(DB, "st:b1"));
		assertTrue(service.ttl(DB, "st:b3") > 90_000 && service.ttl(DB, "st:b3") <= 100_000);
		// 2 hours is 7,200,000 ms.
		assertTrue(service.ttl(DB, "st:b4") > 7_100_000);

		// Unlike the cluster service, the absent key is left out of the map rather than mapped to
		// null.
		assertEquals(Map.of("st:b1", "1", "st:b3", "3"), service.mget(DB, "st:b1", "st:b-missing", "st:b3"));
		assertEquals(Map.of("st:b2", "2", "st:b4", "4"), service.mget(DB, Arrays.asList("st:b2", "st:b4", "st:b-missing")));
		// Request order, repeat kept, null for the absent key.
		assertEquals(Arrays.asList("4", null, "1", "4"), service.mget_list(DB, Arrays.asList("st:b4", "st:b-missing", "st:b1", "st:b4")));
	}

	@Test
	void hashes() {
		assertNull(service.hset(DB, "st:h", "a", "1"));
		// Returns the previous value.
		assertEquals("1", service.hset(DB, "st:h", "a", "2"));
		service.hmset(DB, "st:h", new HashMap<>(Map.of("b", "3", "c", "4")));
		assertEquals("2", service.hget(DB, "st:h", "a"));
		assertNull(service.hget(DB, "st:h", "missing"));
		assertTrue(service.hexists(DB, "st:h", "b"));
		assertFalse(service.hexists(DB, "st:h", "missing"));
		assertEquals(Map.of("a", "2", "b", "3", "c", "4"), service.hgetall(DB, "st:h"));
		assertEquals(Set.of("a", "b", "c"), service.hkeys(DB, "st:h"));
		assertEquals(Set.of("2", "3", "4"), new HashSet<>(service.hvals(DB, "st:h")));
		assertEquals(3, service.hlen(DB, "st:h"));
		// 4 plus 3, returned as a Long.
		assertEquals(7L, service.hincrby(DB, "st:h", "c", 3L));
		// The absent field is left out; c now holds 7.
		assertEquals(Map.of("a", "2", "c", "7"), service.hmget(DB, "st:h", new HashSet<>(Arrays.asList("a", "c", "missing"))));
		assertEquals(Arrays.asList("3", null, "2", "3"), service.hmget_list(DB, "st:h", Arrays.asList("b", "missing", "a", "b")));
		// Only a and b existed.
		assertEquals(2, service.hdel(DB, "st:h", Arrays.asList("a", "b", "missing")));
	}

	@Test
	void llen() {
		// Writes through the database 3 client, since the service has no list write.
		redis.get(DB).getList("st:l").addAll(List.of("a", "b", "c"));
		assertEquals(3, service.llen(DB, "st:l"));
	}

	@Test
	void sortedSets() {
		assertTrue(service.zadd(DB, "st:z", 1, "a"));
		assertEquals(3, service.zadd(DB, "st:z", new HashMap<>(Map.of("b", 2.0, "c", 3.0, "d", 4.0))));
		assertEquals(4, service.zcount(DB, "st:z", 1, true, 4, true));
		// Exclusive ends drop 1 and 4, leaving b and c.
		assertEquals(2, service.zcount(DB, "st:z", 1, false, 4, false));

		assertEquals(List.of("b", "c", "d"), new ArrayList<>(service.zrangebyscore(DB, "st:z", false, 1, false, 4, true)));
		// Highest first, with d cut by the exclusive end.
		assertEquals(List.of("c", "b", "a"), new ArrayList<>(service.zrangebyscore(DB, "st:z", true, 1, true, 4, false)));
		// Offset 1 skips a; count 2 takes b and c.
		assertEquals(List.of("b", "c"), new ArrayList<>(service.zrangebyscore(DB, "st:z", false, 1, true, 4, true, 1, 2)));
		// From d, c, b, a, skip d and take two.
		assertEquals(List.of("c", "b"), new ArrayList<>(service.zrangebyscore(DB, "st:z", true, 1, true, 4, true, 1, 2)));
	}

	@Test
	void databaseRouting() {
		service.set(6, "st:db", "six");
		assertEquals("six", service.get(6, "st:db"));
		// Database 8 is a separate keyspace, so the key written in 6 is absent there.
		assertNull(service.get(8, "st:db"));
		// No client for database 1: the provider's NullPointerException reaches the consumer.
		assertThrows(NullPointerException.class, () -> service.get(1, "st:db"));
	}
}
