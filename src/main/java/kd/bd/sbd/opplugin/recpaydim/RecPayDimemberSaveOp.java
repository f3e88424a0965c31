/*
 * Adds a RecPayDimemberValidator built with the argument "1" to the operation's validators, after
 * those the base class adds.
 */
package kd.bd.sbd.opplugin.recpaydim;

import kd.bd.sbd.validator.recpaydim.RecPayDimemberValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 应收应付核算项目保存校验 
 */
public class RecPayDimemberSaveOp extends AbstractOperationServicePlugIn {	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//检验编码 名称唯一性
		e.addValidator(new RecPayDimemberValidator("1"));//0为状态
	}
}
