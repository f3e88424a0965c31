// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field that holds a value of its own (not an entry). */
public interface IFieldHandle extends IDataEntityProperty {
}
