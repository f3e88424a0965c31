// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue();

	void setLocaleValue(String value);

	String getLocaleValue_zh_CN();

	void setLocaleValue_zh_CN(String value);

	String getLocaleValue_zh_TW();

	void setLocaleValue_zh_TW(String value);

	String getLocaleValue_en();

	void setLocaleValue_en(String value);
}
