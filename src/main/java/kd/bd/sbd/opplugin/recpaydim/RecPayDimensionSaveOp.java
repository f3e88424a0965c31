/*
 * Adds one RecPayDimensionValidator, built without arguments, to the operation's validators after
 * those the base class adds.
 */
package kd.bd.sbd.opplugin.recpaydim;

import kd.bd.sbd.validator.recpaydim.RecPayDimensionValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 应收应付核算维度保存校验
 */
public class RecPayDimensionSaveOp extends AbstractOperationServicePlugIn {	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new RecPayDimensionValidator());
	}
}
