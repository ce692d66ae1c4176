/*
 * Starts a Spring Boot application that also loads every classpath XML file named spring-*.xml.
 * Once the context is up, it turns on the Motan config-server heartbeat switch and prints the
 * cluster and single ports read from the environment.
 */
package cyrelin.example.motan.provider.redis;

import com.weibo.api.motan.util.MotanSwitcherUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ImportResource;

@SpringBootApplication
@ImportResource(locations = {"classpath*:spring-*.xml"})
public class MotanProviderRedisApplication {

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(MotanProviderRedisApplication.class, args);
		// The switch is set only after the context has fully started. RedisSingleServiceImpl sets
		// it back to false when it is destroyed.
		MotanSwitcherUtil.setSwitcherValue("feature.configserver.heartbeat", true);
		System.out.println(String.format("Motan Provider Redis Started. Cluster port : %s , Single port : %s .", context.getEnvironment().getProperty("cluster.port"), context.getEnvironment().getProperty("single.port")));
	}

}
