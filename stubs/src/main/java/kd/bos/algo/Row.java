// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.algo;

import java.util.Map;
import java.util.TreeMap;

/** A row of a data set; column names are matched ignoring case. */
public class Row {
	private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(Map<String, Object> values) {
		this.values.putAll(values);
	}

	public Long getLong(String name) {
		Object value = values.get(name);
		return value == null ? null : ((Number) value).longValue();
	}

	public String getString(String name) {
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}
}
