/*
 * Carries one key, its value and its expiry to mset. Fields are set only in the constructor and
 * read through getters, and the class is Serializable so lists of it can travel over RPC.
 */
package cyrelin.example.motan.api.pojo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * A string value with its own time to live, as mset writes it.
 */
public class StringLiveBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;

	private String value;

	private long timeToLive;

	private TimeUnit timeUnit;

	public StringLiveBean(String key, String value, long timeToLive, TimeUnit timeUnit) {
		this.key = key;
		this.value = value;
		this.timeToLive = timeToLive;
		this.timeUnit = timeUnit;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public TimeUnit getTimeUnit() {
		return timeUnit;
	}
}
