/*
 * Save operation for key events. It loads trialstartdate, assignment, employee and occurdate, and
 * adds RegKeyEventSaveValidator after the parent's validators, so that validator can read these
 * fields.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.opplugin.reg.validator.RegKeyEventSaveValidator;

/**
 * @Description 保存关键事件
 */
public final class RegKeyEventSaveOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
        List<String> properties = e.getFieldKeys();
		properties.add("trialstartdate");
		properties.add("assignment");
		properties.add("employee");
		properties.add("occurdate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// 关键事件保存的校验
        e.addValidator(new RegKeyEventSaveValidator());
	}
}
