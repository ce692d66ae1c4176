package cyrelin.example.motan.provider.redis.conf;

import java.util.HashMap;
import java.util.Map;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RedissonConfig {

    /**
     * A comma-separated list of cluster nodes, split in redisClusterClientInit.
     */
    @Value("${spring.redis.cluster.nodes}")
    String nodes;

    /**
     * A single host:port shared by all four single-server clients; they differ only in database
     * index.
     */
    @Value("${spring.redis.url}")
    String node;

    /**
     * Spring calls shutdown on this client when the context closes. The map bean below has no
     * destroy method, so RedisSingleServiceImpl shuts those clients down itself.
     */
    @Bean(name = "redisClusterClient", destroyMethod = "shutdown")
    RedissonClient redisClusterClientInit() {
        Config config = new Config();
        config.setCodec(StringCodec.INSTANCE);
        ClusterServersConfig clusterConfig = config.useClusterServers();
        for (String node : nodes.split(",")) {
            clusterConfig.addNodeAddress("redis://" + node);
        }
        return Redisson.create(config);
    }

    @Bean(name = "redisSingleClient")
    Map<Integer, RedissonClient> redisSingleClientInit() {

        // Keyed by Redis database index. Only 0, 3, 6 and 8 are filled, so a lookup for any other
        // index returns null.
        Map<Integer, RedissonClient> m = new HashMap<>();

        {
            // Each block builds its own Config, because one Config selects exactly one database.
            // The four blocks differ only in the index passed to setDatabase, which is also used
            // as the map key.
            Config config = new Config();
            config.setCodec(StringCodec.INSTANCE);
            SingleServerConfig singleConfig = config.useSingleServer();
            singleConfig.setAddress("redis://" + node);
            singleConfig.setDatabase(0);
            m.put(0, Redisson.create(config));
        }

        {
            Config config = new Config();
            config.setCodec(StringCodec.INSTANCE);
            SingleServerConfig singleConfig = config.useSingleServer();
            singleConfig.setAddress("redis://" + node);
            singleConfig.setDatabase(3);
            m.put(3, Redisson.create(config));
        }

        {
            Config config = new Config();
            config.setCodec(StringCodec.INSTANCE);
            SingleServerConfig singleConfig = config.useSingleServer();
            singleConfig.setAddress("redis://" + node);
            singleConfig.setDatabase(6);
            m.put(6, Redisson.create(config));
        }

        {
            Config config = new Config();
            config.setCodec(StringCodec.INSTANCE);
            SingleServerConfig singleConfig = config.useSingleServer();
            singleConfig.setAddress("redis://" + node);
            singleConfig.setDatabase(8);
            m.put(8, Redisson.create(config));
        }

        return m;
    }

}
