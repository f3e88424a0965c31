// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
	private final LocaleString caption;
	private final String value;

	public ComboItem(LocaleString caption, String value) {
		this.caption = caption;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
