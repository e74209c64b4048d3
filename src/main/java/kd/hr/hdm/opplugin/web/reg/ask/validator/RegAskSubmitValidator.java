/*
 * Checks inquiry details before submission. Each detail must still exist as a newest detail with
 * no opinion, and its employee must be in a trial period. The details are re-queried in one batch
 * from storage rather than read from the submitted data. The trial flags are fetched for all
 * employees in one call before the per-entity loop.
 */
package kd.hr.hdm.opplugin.web.reg.ask.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.reg.service.helper.RegAskServiceHelper;
import kd.hr.hdm.business.domain.reg.service.bill.IPersonAboutService;

/**
 * 提交时校验
 */
public class RegAskSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities)
                .map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Reads the stored state, so an opinion or newest flag that changed since the data was
        // loaded is still caught.
        DynamicObject[] dys = RegAskServiceHelper.DETAILS_SERVICE_HELPER
                .queryOriginalArray("id,opinion,isnewest", new QFilter[]{new QFilter("id", "in", ids)});
        // Keyed by id so each data entity finds its stored row; an id with no stored row yields
        // null below and is reported as missing.
        Map<Long, DynamicObject> idDyMapping = Arrays.stream(dys)
                .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        // 是否对试用中员工，支持问询
        List<Long> empIds = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("employee"))
                .collect(Collectors.toList());
        // Returns a flag per employee id, looked up for each entity in the loop.
        Map<Long, Boolean> isTrialMap = IPersonAboutService.getInstance().isTrialPeriod(empIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = idDyMapping.get(dataEntity.getDataEntity().getLong("id"));
            // 问询任务不存在或已不是最新的，不能进行后续操作了
            if (dy == null || !dy.getBoolean("isnewest")) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("问询任务不存在，无法执行“提交”操作。", "RegAskSubmitValidator_1", "hr-hdm-opplugin"));
            } else {
                // A non-empty opinion means the detail was already answered, so it cannot be
                // submitted again.
                if (HRStringUtils.isNotEmpty(dy.getString("opinion"))) { // 已经处理
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("当前问询任务已处理，无法执行“提交”操作。",
                                    "RegAskSubmitValidator_0", "hr-hdm-opplugin"));
                }
            }
            // Checked independently of the checks above, so one entity can collect both an
            // existence or opinion error and the trial error.
            Boolean isTrial = isTrialMap.get(dataEntity.getDataEntity().getLong("employee"));
            if (!isTrial) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("仅支持对试用中员工发起问询。", "RegAskSubmitValidator_2", "hr-hdm-opplugin"));
            }
        }

    }
}
