// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.api;

public class ApiResult {
	private final boolean success;
	private final String message;

	private ApiResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public static ApiResult success(String message) {
		return new ApiResult(true, message);
	}

	public static ApiResult fail(String message) {
		return new ApiResult(false, message);
	}
}
