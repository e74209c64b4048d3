/*
 * Checks each imported transfer against the employee's other personnel changes and rejects rows
 * that overlap one of them. In the first pass, each row with a transfer type, employee, effective
 * date and pre-transfer assignment is grouped under its employee id and turned into one request
 * map. The whole batch goes to crossValidateBatch in a single call. In the second pass, the
 * returned results are walked per employee, and for each of that employee's rows an error is
 * written for every result that reports an overlap with both-sides notification. A missing or
 * failed response marks every row in the batch, including rows that were never sent.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.business.infrastructure.client.hpfs.PersonalChangeExternalService;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * <p>校验人员的调动是否与其他人事变动重叠</p>
 */
public class CrossValidateValidator extends BatchTransferImportBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(CrossValidateValidator.class);

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // The capacity comes from the row count times 4/3 plus 1, so the default 0.75 load factor
        // is not exceeded before every employee is added. For example, 30 rows give a capacity of
        // 41.
        Map<Long, List<EntryImptBillData>> empEntryMap = new HashMap<>(entry.size() * 4 / 3 + 1);
        //批量组装请求参数
        List<Map<String, Object>> params = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject affaction = jsonObject.getJSONObject("affaction");
            if (affaction == null || !affaction.containsKey("id")) {
                continue;
            }
            final JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
            if (employee == null || !employee.containsKey("id")) {
                continue;
            }
            //调动生效日期
            Date transferEffectDate = jsonObject.getDate("b_effectivedate");
            if (transferEffectDate == null) {
                continue;
            }
            //调动发生前信息
            final JSONObject bbaTid = jsonObject.getJSONObject("bb_a_tid");
            if (bbaTid == null || !bbaTid.containsKey("id")) {
                continue;
            }
            Long employeeId = employee.getLongValue("id");
            // One employee can appear on several rows, so each id maps to a list. Results come
            // back per employee and are applied to all of that employee's rows.
            empEntryMap.computeIfAbsent(employeeId, k -> new ArrayList<>()).add(entryImptBillData);
            params.add(buildPersonChangeOverlapCheckParam(jsonObject));
        }
        // If no row has all four fields, the remote check is not called.
        if (params.size() < 1) {
            return;
        }
        //批量校验人事变动重叠
        Map<String, Object> perChgResult = PersonalChangeExternalService.getInstance().crossValidateBatch(params);
        LOGGER.info("crossValidateBatch#parse#is-perChgResult:{}", perChgResult);
        // Both a null response and a false success flag lead here. Every row in the input list
        // gets the same message, not only the rows that were sent.
        if (perChgResult == null || !((Boolean) perChgResult.get("success"))) {
            entry.forEach(entryImptBillData -> this.writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("人事事务变动校验异常，请联系管理员。", "CrossValidateValidator_0", "hr-hdm-opplugin")));
            LOGGER.error("crossValidateBatch#result#is-error:{}", perChgResult);
            return;
        }
        // The data is read as results keyed by employee id. Rows are found with empEntryMap.get on
        // Long keys, so an employee whose key does not match gets no errors.
        Map<Long, List<Map<String, Object>>> crossValidateMap = (Map<Long, List<Map<String, Object>>>) perChgResult.get("data");
        LOGGER.info("crossValidateBatch#parse#is-crossValidateMap:{}", crossValidateMap);
        //遍历校验结果,key值：员工id，value:校验结果集合
        for (Map.Entry<Long, List<Map<String, Object>>> e : crossValidateMap.entrySet()) {
            Long employeeId = e.getKey();
            List<Map<String, Object>> result = e.getValue();
            List<EntryImptBillData> entryImptBillDataList = empEntryMap.get(employeeId);
            //map数据为空
            if (entryImptBillDataList == null || entryImptBillDataList.isEmpty()) {
                continue;
            }
            //遍历批量调动申请数据
            for (EntryImptBillData entryImptBillData : entryImptBillDataList) {
                final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
                final JSONObject employee = jsonObject.getJSONObject("bb_em_tid");
                //校验返回集合,为判断做空处理
                if (result == null || result.isEmpty()) {
                    continue;
                }
                if (employee == null || !employee.containsKey("id")) {
                    continue;
                }
                final JSONObject affaction = jsonObject.getJSONObject("affaction");
                if (affaction == null || !affaction.containsKey("id")) {
                    continue;
                }
                for (Map<String, Object> crossResult : result) {
                    String crossValidRes = (String) crossResult.get("crossValidRes");
                    String crossValidNoti = (String) crossResult.get("crossValidNoti");
                    //校验不通过
                    if (!crossValidRes.equals("0")) {
                        String billNo = (String) crossResult.get("billNo");
                        String empName = employee.getString("name");
                        long effecttime = (long) crossResult.get("effectTime");
                        String actionName = (String) crossResult.get("actionName");
                        // 1 - 有重叠日期
                        if (HRStringUtils.equals("1", crossValidRes)) {
                            String bothSide = "3";
                            // 调入调出，双方都要通知到
                            if (HRStringUtils.equals(bothSide, crossValidNoti)) {
                                // 错误提示：检测到“员工”已发生调动（单号），不可发起调动。
                                this.writeRowLog(entryImptBillData, importLog, ResManager.loadKDString(
                                        "检测到“%1$s”已发生%2$s（%3$s），不可发起调动。"
                                        , "PerChgTplCrossValidator_1", "hr-hpfs-opplugin",
                                        new Object[]{empName, actionName, billNo}));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 构造请求参数
     *
     * @param jsonObject 批量调动申请body 数据
     * @return 请求参数
     */
    private Map<String, Object> buildPersonChangeOverlapCheckParam(JSONObject jsonObject) {
        // Builds one request entry. Ids are sent as strings and the effective date as epoch
        // milliseconds. getTime cannot fail here, because the caller adds only rows whose
        // effective date is not null.
        Map<String, Object> params = new HashMap<>();
        //业务单据编号
        params.put("billNo", jsonObject.getString("billno"));
        //人事变动类型
        params.put("actionId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(jsonObject, "affaction")));
        //生效日期
        params.put("effectTime", jsonObject.getDate("b_effectivedate").getTime());
        //员工id
        params.put("employeeId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(jsonObject, "bb_em_tid")));
        //任职经历id
        params.put("assignmentId", String.valueOf(JsonObjectUtil.jsonObject2Long.apply(jsonObject, "bb_a_tid")));
        return params;
    }
}
