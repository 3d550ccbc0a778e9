package brilato.gdmp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the framework's group decision-making problem: its name and the names of its
 * experts, criteria and alternatives.
 */
public class GDMP {

	private final String simpleName;
	private final Map<String, List<String>> elements = new HashMap<>();

	public GDMP(String simpleName, List<String> experts, List<String> criteria, List<String> alternatives) {
		this.simpleName = simpleName;
		elements.put("experts", experts);
		elements.put("criteria", criteria);
		elements.put("alternatives", alternatives);
	}

	public String getSimpleName() {
		return simpleName;
	}

	public List<String> getExperts() {
		return elements.get("experts");
	}

	public List<String> getCriteria() {
		return elements.get("criteria");
	}

	public List<String> getAlternatives() {
		return elements.get("alternatives");
	}

	/**
	 * @param key "experts", "criteria" or "alternatives"
	 * @return that list of names, null for any other key
	 */
	public Object get(String key) {
		return elements.get(key);
	}
}
