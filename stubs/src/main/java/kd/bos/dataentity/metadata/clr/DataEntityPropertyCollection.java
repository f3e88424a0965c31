// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Properties by name, ignoring case. */
public class DataEntityPropertyCollection extends TreeMap<String, IDataEntityProperty> {
	public DataEntityPropertyCollection() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
