package kd.hr.hdm.business.application.reg.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hdm.business.domain.reg.util.RegValueChangeUtil;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBillTypeEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCategoryEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegCommentEnum;

/**
 * 批量转正应用服务的实现
 */
final class BatchRegServiceImpl implements IBatchRegService {

    static final BatchRegServiceImpl INSTANCE = new BatchRegServiceImpl();

    private BatchRegServiceImpl() {
    }

    @Override
    public void fillDynamicObjectCollection4Save(DynamicObjectCollection entries) {
        if (entries.isEmpty()) {
            return;
        }
        List<DynamicObject> withoutNumber = entries.stream().filter(entry -> isEmpty(entry.getString("ebillno")))
                .collect(Collectors.toList());
        if (!withoutNumber.isEmpty()) {
            String[] numbers = CodeRuleServiceHelper.getBatchNumber("hdm_regbasebill", withoutNumber.get(0), null, withoutNumber.size());
            for (int i = 0; i < withoutNumber.size(); i++) {
                withoutNumber.get(i).set("ebillno", numbers[i]);
            }
        }
        List<Long> employeeIds = entries.stream().map(entry -> entry.getLong("bb_em_tid")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> regInfos = RegValueChangeUtil.batchBuildRegInfo(employeeIds);
        for (DynamicObject entry : entries) {
            if (isEmpty(entry.getString("entrybillstatus"))) {
                entry.set("entrybillstatus", RegBillStatusEnum.TEMPSTORAGE.getCode());
            }
            if (isEmpty(entry.getString("regbilltype"))) {
                entry.set("regbilltype", RegBillTypeEnum.HR.getStatus());
            }
            if (isEmpty(entry.getString("syncstatus"))) {
                entry.set("syncstatus", "-2");
            }
            Map<String, Object> regInfo = regInfos.get(entry.getLong("bb_em_tid"));
            if (regInfo != null) {
                if (entry.getDate("trialstartdate") == null) {
                    entry.set("trialstartdate", regInfo.get("trialstartdate"));
                }
                if (entry.getDate("preactualdate") == null) {
                    entry.set("preactualdate", regInfo.get("preactualdate"));
                }
                if (entry.getLong("bb_a_tid") == 0L) {
                    entry.set("bb_a_tid_id", regInfo.get("assignment_id"));
                }
            }
            setRegCategory(entry);
        }
    }

    /**
     * 同意转正且未选分类时，实际转正日期早于预计转正日期为提前转正，相同为正常转正
     */
    private static void setRegCategory(DynamicObject entry) {
        Date effectDate = entry.getDate("b_effectivedate");
        Date preActualDate = entry.getDate("preactualdate");
        if (entry.getLong("regcategory") != 0L || effectDate == null || preActualDate == null
                || !RegCommentEnum.AGREE.getId().equals(entry.getLong("regcomment"))) {
            return;
        }
        if (effectDate.before(preActualDate)) {
            entry.set("regcategory_id", RegCategoryEnum.INADVANCE.getId());
        } else if (effectDate.equals(preActualDate)) {
            entry.set("regcategory_id", RegCategoryEnum.NOMAL.getId());
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
