package ma.util.format;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A JSON object: named values, kept in the order they were first set.
 */
public class JsonObject {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void setValue(String name, Object value) {
        values.put(name, value);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public Set<String> getProperties() {
        return values.keySet();
    }
}
