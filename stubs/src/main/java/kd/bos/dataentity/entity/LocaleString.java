// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** A text in several locales, keyed zh_CN, zh_TW and en; the current locale is zh_CN. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

	public LocaleString(String value) {
		setLocaleValue(value);
	}

	public LocaleString(Map<String, ?> values) {
		values.forEach((k, v) -> put(k, v == null ? null : v.toString()));
	}

	public String getLocaleValue() {
		return get("zh_CN");
	}

	public void setLocaleValue(String value) {
		put("zh_CN", value);
	}

	public String getLocaleValue_zh_CN() {
		return get("zh_CN");
	}

	public void setLocaleValue_zh_CN(String value) {
		put("zh_CN", value);
	}

	public String getLocaleValue_zh_TW() {
		return get("zh_TW");
	}

	public void setLocaleValue_zh_TW(String value) {
		put("zh_TW", value);
	}

	public String getLocaleValue_en() {
		return get("en");
	}

	public void setLocaleValue_en(String value) {
		put("en", value);
	}

	@Override
	public String toString() {
		return getLocaleValue();
	}
}
