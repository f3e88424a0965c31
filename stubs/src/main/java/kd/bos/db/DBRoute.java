// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.db;

/** A database route; the stand-in has one database for every route. */
public class DBRoute {
	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
