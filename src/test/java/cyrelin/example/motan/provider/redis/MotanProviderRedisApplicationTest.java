/*
 * Runs the whole provider and pings both Motan services through consumers. It then closes the
 * context and checks that every redisson client was shut down and the heartbeat switcher turned
 * off.
 */
package cyrelin.example.motan.provider.redis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weibo.api.motan.util.MotanSwitcherUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import cyrelin.example.motan.api.RedisClusterService;
import cyrelin.example.motan.api.RedisSingleService;

class MotanProviderRedisApplicationTest {

	@Test
	@SuppressWarnings("unchecked")
	void startsServesAndShutsDown() {
		// Ports of its own, so that it can run beside the context the service tests share.
		ConfigurableApplicationContext context = SpringApplication.run(MotanProviderRedisApplication.class, "--cluster.port=18001", "--single.port=18002");
		// Opened first so the check after close proves shutdown turned it off, not that it was
		// never on.
		MotanSwitcherUtil.setSwitcherValue("feature.configserver.heartbeat", true);
		RedissonClient clusterClient = context.getBean("redisClusterClient", RedissonClient.class);
		// A raw Map bean keyed by database index, hence the suppressed unchecked warning; taken
		// before close so it can be inspected afterwards.
		Map<Integer, RedissonClient> singleClients = context.getBean("redisSingleClient", Map.class);

		assertTrue(Motan.refer(RedisClusterService.class, "18001").ping());
		assertTrue(Motan.refer(RedisSingleService.class, "18002").ping(0));

		context.close();
		assertTrue(clusterClient.isShutdown());
		singleClients.values().forEach(client -> assertTrue(client.isShutdown()));
		assertFalse(MotanSwitcherUtil.isOpen("feature.configserver.heartbeat"));
	}
}
