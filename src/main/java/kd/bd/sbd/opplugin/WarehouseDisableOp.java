/*
 * Adds the warehouse-disable validator to the disable operation, after any validators the base
 * class registers.
 */
package kd.bd.sbd.opplugin;

import kd.bd.sbd.validator.WarehouseDisableValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @description 仓库禁用操作插件
 */
public class WarehouseDisableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WarehouseDisableValidator());
    }
}
