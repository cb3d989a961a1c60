/*
 * Splits a device answer at ';' and each field at its first '=', so a value may itself contain
 * '='. Fields with no '=' or an empty name are dropped, and a repeated name keeps its last value.
 */
package device.sensor;

import java.util.HashMap;
import java.util.Map;

/** Fields of a device answer "name=value;name=value". */
class FieldMap {
	private final Map<String, String> map = new HashMap<>();

	FieldMap(String resp) {
		for(String f : resp.split(";")) {
			int i = f.indexOf('=');
			if(i > 0)
				map.put(f.substring(0, i), f.substring(i + 1));
		}
	}

	boolean has(String name) {
		return(map.containsKey(name));
	}

	String getString(String name) {
		return(map.get(name));
	}

	double getNumber(String name) {
		// A missing field throws, since parseDouble is handed null; check has first, as
		// decodeFields does.
		return(Double.parseDouble(map.get(name)));
	}

	String getEnumName(String name) {
		return(map.get(name));
	}
}
