/*
 * Adds a RecPayDimemberValidator built with "0" only when the operation metadata's type is
 * "enable". Any other operation type keeps just the base class validators.
 */
package kd.bd.sbd.opplugin.recpaydim;

import kd.bd.sbd.validator.recpaydim.RecPayDimemberValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 应收应付核算项目启用校验
 */
public class RecPayDimemberStatusOp extends AbstractOperationServicePlugIn {	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		String operationKey = (String) operateMeta.get("type");// 操作类型
		if("enable".equals(operationKey)) {
			// 启用操作校验能否启用
			e.addValidator(new RecPayDimemberValidator("0"));
		}
	}
}
