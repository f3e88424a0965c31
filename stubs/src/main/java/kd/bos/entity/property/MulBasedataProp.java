// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.property;

/** A field holding a list of keys of its entity, in a table of its own (its alias). */
public class MulBasedataProp extends FieldProp {
	public MulBasedataProp(String name, String alias, String displayName, String refEntity) {
		super(name, alias, displayName, refEntity);
	}
}
