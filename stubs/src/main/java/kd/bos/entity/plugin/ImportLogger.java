// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** The import log: messages by row; fail() marks the row of the last message as failed. */
public class ImportLogger {
	private final Map<Integer, List<String>> messages = new TreeMap<>();
	private final Set<Integer> failedRows = new TreeSet<>();
	private int lastRow;

	public ImportLogger log(int rowIndex, String message) {
		lastRow = rowIndex;
		messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
		return this;
	}

	public ImportLogger fail() {
		failedRows.add(lastRow);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		messages.forEach((row, list) -> text.append("row ").append(row)
				.append(failedRows.contains(row) ? " failed: " : ": ").append(String.join(" ", list)).append('\n'));
		return text.toString();
	}
}
