/*
 * Stores a tag's attributes as a name-to-value map in which the first value given for a name is
 * kept. Token hands its attribute storage and lookups to this class.
 */
package ma.util.htmlchecker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AttVal {
	
	private Map<String, String> attributes;

	public AttVal() {
		super();
		attributes = new HashMap<String, String>();
	}
	
	public boolean addAttVal(String attribute, String value) {
		boolean added = false;
		// A repeated attribute name is refused and reports false, and the earlier value stays in
		// place.
		if (!attributes.containsKey(attribute)) {
			attributes.put(attribute, value);
			added = true;
		}
		return added;
	}

	public boolean containsAtt(String attribute) {
		return attributes.containsKey(attribute);
	}
	
	public Set<String> getKeySet() {
		return attributes.keySet();
		
	}
	
	public Object getAttVal(String key) {
		return attributes.get(key);
	}	
}
