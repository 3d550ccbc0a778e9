package brilato.consensusmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's configuration of a consensus model: each parameter id with its
 * value.
 */
public class Configuration {

	private final Map<String, Object> values = new HashMap<>();

	public Object getValue(String id) {
		return values.get(id);
	}

	public void setValue(String id, Object value) {
		values.put(id, value);
	}
}
