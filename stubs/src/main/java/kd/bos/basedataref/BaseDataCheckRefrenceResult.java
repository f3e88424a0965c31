// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
	private final BaseDataRefenceKey refenceKey;

	public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
		this.refenceKey = refenceKey;
	}

	public boolean isRefence() {
		return refenceKey != null;
	}

	public BaseDataRefenceKey getRefenceKey() {
		return refenceKey;
	}
}
