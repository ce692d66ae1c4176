package cyrelin.example.motan.api.pojo;

import java.io.Serializable;

import org.redisson.api.GeoEntry;

/**
 * A redisson GeoEntry that can travel over RPC, so geoAddAll can hand it to redisson as it is.
 */
public class MyGeoEntry extends GeoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public MyGeoEntry(double longitude, double latitude, Object member) {
		super(longitude, latitude, member);
	}
}
