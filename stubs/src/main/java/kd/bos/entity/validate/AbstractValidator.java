// Stand-in for the ERP platform's API (kd.bos), which no registry serves: only what the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/** A check run by an operation before it stores anything; a record it gives a message is left out. */
public abstract class AbstractValidator {
	protected ExtendedDataEntity[] dataEntities;
	private String operateKey;
	private OperateOption option;
	private final List<OperateErrorInfo> errors = new ArrayList<>();

	public abstract void validate();

	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	/** The host hands over the records, the operation key and the option before validate(). */
	public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
		this.dataEntities = dataEntities;
		this.operateKey = operateKey;
		this.option = option;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	/** The host runs a validator only on the operation it is bound to, so the entity key changes nothing. */
	public void setEntityKey(String entityKey) {
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		errors.add(new OperateErrorInfo(dataEntity.getDataEntity(), message));
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message);
	}

	public List<OperateErrorInfo> getErrors() {
		return errors;
	}
}
