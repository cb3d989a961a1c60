/*
 * Holds one sensor object per key of type and address joined with ':'. get returns the entry only
 * when it belongs to the given device, so a sensor from a replaced device is not handed out again.
 */
package device.sensor;

import java.util.HashMap;
import java.util.Map;

/** One instance per sensor address and type. */
class SensorCache {
	private static final Map<String, SensorBase> cache = new HashMap<>();

	static SensorBase get(Device dev, String type, String addr) {
		SensorBase sens = cache.get(type + ":" + addr);
		return(sens != null && sens.device == dev ? sens : null);
	}

	static void put(String type, String addr, SensorBase sens) {
		cache.put(type + ":" + addr, sens);
	}
}
