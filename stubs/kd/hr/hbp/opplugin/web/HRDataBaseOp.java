// Stand-in for the HR platform's HRDataBaseOp: an operation plug-in base with no-op hooks whose
// onAddValidators adds the validators that enabled hrcs_bizrule rows switch on for the running entity
// and operation (fields entity, applyoperation, enable = "1", bizrulelibrary.serviceclass), once per
// operation though several of its plug-ins extend this base.
package kd.hr.hbp.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRDataBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        QFilter[] filters = new QFilter[] {new QFilter("entity", "=", getEntityNumber()),
            new QFilter("applyoperation", "=", getOperateKey()), new QFilter("enable", "=", "1")};
        DynamicObject[] rules = new HRBaseServiceHelper("hrcs_bizrule")
            .queryOriginalArray("id,bizrulelibrary.serviceclass", filters);
        for (DynamicObject rule : rules) {
            String serviceClass = rule.getString("bizrulelibrary.serviceclass");
            if (HRStringUtils.isBlank(serviceClass) || e.getValidators().stream()
                    .anyMatch(v -> v.getClass().getName().equals(serviceClass.trim()))) {
                continue;
            }
            try {
                e.addValidator((AbstractValidator) Class.forName(serviceClass.trim()).newInstance());
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new KDBizException("business rule " + rule.getLong("id") + ": no validator " + serviceClass);
            }
        }
    }
}
