// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.servicehelper.user;

import kd.bos.host.Store;

public class UserServiceHelper {
	/** The user the run is made for (the input's "user"). */
	public static long getCurrentUserId() {
		return Store.currentUserId();
	}
}
