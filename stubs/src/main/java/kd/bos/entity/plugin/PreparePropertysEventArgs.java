// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The stand-in loads whole records, so the field keys asked for change nothing. */
public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
