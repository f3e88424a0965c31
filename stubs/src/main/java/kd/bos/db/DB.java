// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

/** SQL on an in-memory H2 database, filled with the input's tables. */
public class DB {
	private static final String URL = "jdbc:h2:mem:platform;DB_CLOSE_DELAY=-1";

	/**
	 * The host empties the database and creates each table from its rows (columns from the first
	 * row), or, given as its column names, empty.
	 */
	public static void load(Map<String, List<?>> tables) {
		try (Connection conn = DriverManager.getConnection(URL); Statement st = conn.createStatement()) {
			st.execute("DROP ALL OBJECTS");
			for (Map.Entry<String, List<?>> table : tables.entrySet()) {
				boolean empty = table.getValue().get(0) instanceof String;
				List<Map<String, Object>> rows = empty ? List.of() : (List<Map<String, Object>>) table.getValue();
				List<String> columns = empty ? (List<String>) table.getValue() : new ArrayList<>(rows.get(0).keySet());
				List<String> defs = new ArrayList<>();
				for (String column : columns) {
					Object sample = empty ? null : rows.get(0).get(column);
					defs.add(column + (sample instanceof Integer || sample instanceof Long ? " BIGINT"
							: sample instanceof Number ? " DECIMAL(38,10)" : " VARCHAR(255)"));
				}
				st.execute("CREATE TABLE " + table.getKey() + " (" + String.join(",", defs) + ")");
				String insert = "INSERT INTO " + table.getKey() + " (" + String.join(",", columns) + ") VALUES ("
						+ String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
				try (PreparedStatement ps = conn.prepareStatement(insert)) {
					for (Map<String, Object> row : rows) {
						for (int i = 0; i < columns.size(); i++) {
							ps.setObject(i + 1, row.get(columns.get(i)));
						}
						ps.executeUpdate();
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A table given as SQL, or the table of an entity the store holds records of. */
	public static boolean exitsTable(DBRoute route, String tableName) {
		// The route is ignored here, while the platform looks for the table in the database of the
		// given route.
		return Store.entities().stream().anyMatch(entity -> Store.type(entity).getAlias().equalsIgnoreCase(tableName))
				|| !query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = UPPER(?)", tableName).isEmpty();
	}

	/** The rows are read as they are iterated: the data set holds the connection until it is closed. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		// The algoKey and route are ignored: every route reads the one in-memory H2 database,
		// while the platform runs the SQL on the database its route selects.
		try {
			Connection conn = DriverManager.getConnection(URL);
			try {
				ResultSet rs = conn.createStatement().executeQuery(sql);
				return new DataSet(new Iterator<Map<String, Object>>() {
					private Map<String, Object> next = read(rs);

					public boolean hasNext() {
						return next != null;
					}

					public Map<String, Object> next() {
						Map<String, Object> row = next;
						next = read(rs);
						return row;
					}
				}, conn);
			} catch (SQLException e) {
				conn.close();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Map<String, Object>> query(String sql, Object... params) {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Connection conn = DriverManager.getConnection(URL); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				for (Map<String, Object> row = read(rs); row != null; row = read(rs)) {
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	/** The next row of the result, or null past its end. */
	private static Map<String, Object> read(ResultSet rs) {
		try {
			if (!rs.next()) {
				return null;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
			}
			return row;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
