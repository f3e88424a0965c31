// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.basedata;

import java.util.List;
import java.util.Map;

public class AssignQueryResponse {
	private final boolean success;
	private final Map<Long, List<Long>> data;

	public AssignQueryResponse(boolean success, Map<Long, List<Long>> data) {
		this.success = success;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public Map<Long, List<Long>> getData() {
		return data;
	}
}
