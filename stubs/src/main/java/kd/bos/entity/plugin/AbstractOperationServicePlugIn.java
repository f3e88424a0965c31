// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** An operation plug-in: the host calls its events in this order. */
public abstract class AbstractOperationServicePlugIn {
	/** The operation's "key" and "type". */
	protected Map<String, Object> operateMeta = new HashMap<>();

	public void setOperateMeta(Map<String, Object> operateMeta) {
		this.operateMeta = operateMeta;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}
}
