// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.DataEntityProperty;

/** A field; a reference field names the entity whose key it holds. */
public class FieldProp extends DataEntityProperty implements IFieldHandle {
	private final String refEntity;

	public FieldProp(String name, String alias, String displayName, String refEntity) {
		super(name, alias, displayName);
		this.refEntity = refEntity;
	}

	public String getRefEntity() {
		return refEntity;
	}
}
