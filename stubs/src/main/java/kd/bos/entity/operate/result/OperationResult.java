// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private boolean success = true;
	private String message = "";
	private final List<OperateErrorInfo> validateInfos = new ArrayList<>();
	private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	/** The validators' messages. */
	public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
		return validateInfos;
	}

	/** The errors thrown while the operation ran. */
	public List<OperateErrorInfo> getAllErrorInfo() {
		return errorInfos;
	}
}
