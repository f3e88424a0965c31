// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Rows of a query; one read from the database holds its connection until it is closed. */
public class DataSet implements Iterator<Row>, AutoCloseable {
	private final Iterator<Map<String, Object>> rows;
	private final AutoCloseable source;

	public DataSet(List<Map<String, Object>> rows) {
		this(rows.iterator(), null);
	}

	public DataSet(Iterator<Map<String, Object>> rows, AutoCloseable source) {
		this.rows = rows;
		this.source = source;
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return new Row(rows.next());
	}

	public void close() {
		try {
			if (source != null) {
				source.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
