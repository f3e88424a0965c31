// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
