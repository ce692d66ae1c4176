package cyrelin.example.motan.provider.redis;

import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RefererConfig;

/**
 * Refers to a service of the provider as a Motan consumer does, by direct URL.
 */
class Motan {

	static <T> T refer(Class<T> type, String port) {
		ProtocolConfig protocol = new ProtocolConfig();
		protocol.setId("motan");
		protocol.setName("motan");
		RefererConfig<T> referer = new RefererConfig<>();
		referer.setInterface(type);
		referer.setProtocol(protocol);
		referer.setDirectUrl("127.0.0.1:" + port);
		// Connect before the first call rather than in the background.
		referer.setAsyncInitConnection(false);
		// Motan's default of 200 ms is short for the larger batches on a busy machine.
		referer.setRequestTimeout(2000);
		return referer.getRef();
	}
}
