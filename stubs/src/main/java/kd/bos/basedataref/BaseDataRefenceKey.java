// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.basedataref;

/** Where a reference stands: the referencing entity, its column and table. */
public class BaseDataRefenceKey {
	private final String refEntityKey;
	private final String refCol;
	private final String refTable;

	public BaseDataRefenceKey(String refEntityKey, String refCol, String refTable) {
		this.refEntityKey = refEntityKey;
		this.refCol = refCol;
		this.refTable = refTable;
	}

	public String getRefEntityKey() {
		return refEntityKey;
	}

	public String getRefCol() {
		return refCol;
	}

	public String getRefTable() {
		return refTable;
	}
}
