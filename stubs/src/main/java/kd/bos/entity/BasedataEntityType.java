// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	public BasedataEntityType(String name, String displayName, String table) {
		super(name, displayName, table);
	}
}
