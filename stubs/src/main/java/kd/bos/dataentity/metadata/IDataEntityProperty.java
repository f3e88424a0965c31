// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	/** The column (or, for an entry or a multi-reference field, the table) of the property. */
	String getAlias();

	LocaleString getDisplayName();
}
