/*
 * Checks each regularization bill against other personnel changes for the same employee and blocks
 * bills that conflict. validate builds one parameter map per bill, holding bill number, action id,
 * effective time, assignment and employee. It sends all of them in one batch to PerChgBizUtils.
 * Each returned list is grouped by source bill number, and each group that maps back to a bill
 * through entryMap goes to dealCrossValidate. That method adds a fatal error when any entry has
 * notification level "3".
 */
package kd.hr.hdm.opplugin.web.reg.apply.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.utils.PerChgBizUtils;
import kd.hr.hdm.common.transfer.util.ObjectUtils;

public class RegCrossValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(RegCrossValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, ExtendedDataEntity> entryMap = new HashMap<>(dataEntities.length);
        List<Map<String, Object>> params = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject ermanfile = entry.getDynamicObject("bb_em_tid");

            Map<String, Object> param = new HashMap<>();
            // billNo is put into the parameters only when the entity type defines a billno
            // property.
            if (entry.getDataEntityType().getProperties().containsKey("billno")) {
                param.put("billNo", entry.getString("billno"));
            }
            // 行政事务
            param.put("actionId", entry.getDynamicObject("affaction").getString("id"));
            // The effective time is b_effectivedate when present, otherwise the employee file's
            // preactualdate, sent as epoch milliseconds. Any failure here, such as both dates
            // missing, is logged and rethrown as a system error, which ends validation for the
            // whole batch.
            try {
                param.put("effectTime", entry.getDate("b_effectivedate") == null
                    ? ermanfile.getDate("preactualdate").getTime() :
                    entry.getDate("b_effectivedate").getTime());
            } catch (Exception exception) {
                LOGGER.error("effectdate parse error:", exception);
                throw new KDException(exception, BosErrorCode.systemError);
            }
            param.put("assignment_id", ermanfile.getString("assignment_id"));
            param.put("employeeId", ermanfile.getString("id"));
            // entryMap links a result's billNoSource back to this entity; if two bills share a
            // number, only the later one stays in the map.
            entryMap.put(entry.getString("billno"), extendedDataEntity);
            params.add(param);
        }

        Map<Long, List<Map<String, Object>>> batchCrossValidateResult =
            PerChgBizUtils.getBatchCrossValidateResult(params);

        // The outer key of the batch result is never read; only the result lists are used.
        for (Map.Entry<Long, List<Map<String, Object>>> result : batchCrossValidateResult.entrySet()) {
            if (ObjectUtils.isEmpty(result.getValue())) {
                continue;
            }
            List<Map<String, Object>> crossList = result.getValue();
            // String.valueOf turns a missing billNoSource into the text "null". That group then
            // matches no bill unless one is numbered that way, and it is skipped by the check
            // below.
            Map<String, List<Map<String, Object>>> crossMap =
                crossList.stream().collect(Collectors.groupingBy(
                    cross -> String.valueOf(cross.get("billNoSource"))));
            for (Map.Entry<String, List<Map<String, Object>>> cross : crossMap.entrySet()) {
                String ebillNo = cross.getKey();
                List<Map<String, Object>> crossValidateList = cross.getValue();
                if (ObjectUtils.isEmpty(crossValidateList) || !entryMap.containsKey(ebillNo)) {
                    continue;
                }

                dealCrossValidate(crossValidateList, entryMap.get(ebillNo));
            }
        }
    }

    /**
     * 业务交叉校验结果处理，对错误行中单据编号做拼装
     * 若存在严重错误提示，则添加校验错误信息
     *
     * @param crossValidateList 当前员工对应交叉校验结果
     * @param extendedDataEntity 行政事务变动对应数据对象
     */
    private void dealCrossValidate(List<Map<String, Object>> crossValidateList,
        ExtendedDataEntity extendedDataEntity) {

        DynamicObject regBill = extendedDataEntity.getDataEntity();
        StringBuilder errorMsgSb = new StringBuilder();

        for (Map<String, Object> crossMap : crossValidateList) {

            String crossValidNoti = (String)crossMap.get("crossValidNoti");
            String actionName = (String)crossMap.get("actionName");
            String crossBillNo = (String)crossMap.get("billNo");
            // Each conflict adds "actionName（billNo）、". For example, two level-3 conflicts build
            // "A（B1）、C（B2）、", and the trailing separator is cut off when the message is formatted.
            StringBuilder sb =
                new StringBuilder().append(actionName).append("（").append(crossBillNo).append("）").append("、");

            // Only entries with notification level "3" are collected; entries with any other level
            // produce no message.
            if (HRStringUtils.equals("3", crossValidNoti)) {
                errorMsgSb.append(sb);
            }
        }

        if (errorMsgSb.length() > 0) {
            String personName = regBill.getDynamicObject("bb_em_tid").getString("name");
            String errorMsg = ResManager.loadKDString("检测到“%1$s”已发生“%2$s”，不可发起转正。",
                "RegBatchCrossValidator_0", "hr-hdm-formplugin", personName,
                errorMsgSb.substring(0, errorMsgSb.length() - 1));
            // The fatal error is attached to this bill alone; other bills in the batch keep their
            // own results.
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
