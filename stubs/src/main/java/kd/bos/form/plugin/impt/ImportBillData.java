// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One imported row: its data and its row number. */
public class ImportBillData {
	private JSONObject data;
	private final int startIndex;
	private final ImportEntityMapping entityMapping;

	public ImportBillData(JSONObject data, int startIndex, ImportEntityMapping entityMapping) {
		this.data = data;
		this.startIndex = startIndex;
		this.entityMapping = entityMapping;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public ImportEntityMapping getEntityMapping() {
		return entityMapping;
	}
}
