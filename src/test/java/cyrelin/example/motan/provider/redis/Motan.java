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
		return referer.getRef();
	}
}
