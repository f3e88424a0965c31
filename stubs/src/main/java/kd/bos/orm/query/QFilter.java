// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property path, joined with further conditions by and/or (evaluated left to
 * right). A referenced record compares by its key; true/false match "1"/"0"; where one side is a
 * number both compare as numbers, a missing number as 0; text compares as text.
 */
public class QFilter {
	public static final String in = "in";

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {Boolean.TRUE, filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {Boolean.FALSE, filter});
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** The stand-in's own evaluation of the filter on a record. */
	public boolean test(DynamicObject record) {
		boolean result = match(record.get(property));
		for (Object[] nest : nests) {
			boolean next = ((QFilter) nest[1]).test(record);
			result = (Boolean) nest[0] ? result && next : result || next;
		}
		return result;
	}

	private boolean match(Object actual) {
		Object left = normalize(actual);
		if (in.equalsIgnoreCase(cp)) {
			Collection<?> values = value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
			return values.stream().anyMatch(item -> compare(left, normalize(item)) == 0);
		}
		Object right = normalize(value);
		if (left == null || right == null) {
			boolean same = left == right;
			return "=".equals(cp) ? same : "!=".equals(cp) || "<>".equals(cp) ? !same : false;
		}
		int c = compare(left, right);
		switch (cp) {
			case "=":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			// Operators the platform's filters also accept, such as "like" or "not in", are not
			// evaluated here. A filter using one is only refused when a record is tested, with
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Unknown comparison " + cp);
		}
	}

	private Object normalize(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? "1" : "0";
		}
		if (v == null && (value instanceof Number || value instanceof Collection)) {
			return BigDecimal.ZERO;
		}
		return v == null || v instanceof Number ? v : v.toString();
	}

	private static int compare(Object left, Object right) {
		if (left == null || right == null) {
			return left == right ? 0 : 1;
		}
		try {
			if (left instanceof Number || right instanceof Number) {
				return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
			}
		} catch (NumberFormatException e) {
			// text against a number compares as text
		}
		return left.toString().compareTo(right.toString());
	}
}
