// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row> {
	private final Iterator<Map<String, Object>> rows;

	public DataSet(List<Map<String, Object>> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return new Row(rows.next());
	}
}
