/*
 * Runs the platform's planning-permission check for standard positions against each imported
 * transfer row. importBillDataToTransferDys builds one empty hdm_transferapply object per row and
 * fills only the fields named in the hrcs_odc_field_perm settings for that entity. validate passes
 * those objects to CommonPermissionValidateService with the current user. It then checks them one
 * by one, using a control flag looked up from each object's org_id, and writes any returned error
 * as that row's log.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ksql.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.util.HdmAppConfigUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * @description 批量导入任职调动-校验器-调动标准岗位规划权限
 */
public class TransferStdPositionPermissionValidator extends BatchTransferImportBaseValidator {
    /**
     * Keys of the hrcs_odc_field_perm record, each holding the name of a transfer-bill field that
     * takes part in the permission check.
     */
    private static final List<String> FIELD_NAME_LIST = Arrays
            .asList("adminorgfieldname", "positionfieldname", "jobfieldname", "jobscmfieldname", "jobgradescmfieldname",
                    "joblevelscmfieldname", "jobgradefieldname", "joblevelfieldname", "jobscmorgfieldname");

    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // The returned list is built in row order, one entry per row, so index i here always
        // matches entry.get(i) below.
        List<DynamicObject> transferDys = importBillDataToTransferDys(entry);
        // 规划权限校验
        CommonPermissionValidateService validateService = new CommonPermissionValidateService(transferDys,
                "hdm_transferapply", "hdm", RequestContext.get().getCurrUserId());
        for (int index = 0; index < entry.size(); index++) {
            EntryImptBillData entryImptBillData = entry.get(index);
            DynamicObject transferDy = transferDys.get(index);
            long orgId = transferDy.getLong("org_id");
            // The second argument is derived per row from org_id, so rows with different
            // organizations can be checked under different control settings.
            String errorMsg = validateService.validate(transferDy, HdmAppConfigUtil.getHpfsEvaluationJobIsCtrByOrgId(orgId));
            if (HRStringUtils.isNotEmpty(errorMsg)){
                writeRowLog(entryImptBillData, importLog, errorMsg);
            }
        }
    }

    /**
     * 导入的任职调动单数据转化成标准岗位odc校验要求格式的dy
     */
    private List<DynamicObject> importBillDataToTransferDys(List<EntryImptBillData> entry) {
        // Loads the single field-mapping record configured for hdm_transferapply; it is read for
        // every row.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_odc_field_perm");
        DynamicObject fieldPermDy = helper
                .loadDynamicObject(new QFilter("entitynum", "=", "hdm_transferapply").toArray());
        List<JSONObject> jsonObjects = entry.stream()
                .map(e -> e.getData().getJSONObject("entryentity"))
                .collect(Collectors.toList());
        List<DynamicObject> transferBillList = new ArrayList<>(10);
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("hdm_transferapply");
        for (int i = 0; i < jsonObjects.size(); i++) {
            JSONObject transferEntry = jsonObjects.get(i);
            // 调动单使用对应的实体
            DynamicObject transferInfo = billHelper.generateEmptyDynamicObject();
            // 根据表单上的数据，将取得的值赋值给调动单对应的字段
            for (String field : FIELD_NAME_LIST) {
                // A setting left blank means that field is not part of the check and is not
                // copied.
                String fieldKey = fieldPermDy.getString(field);
                if (StringUtil.isEmpty(fieldKey)) {
                    continue;
                }
                JSONObject jsonObject = transferEntry.getJSONObject(fieldKey);
                // A missing reference is written as 0, so every configured field on the new object
                // holds an id.
                transferInfo.set(fieldKey, jsonObject == null ? 0 : jsonObject.getLongValue("id"));
            }
            transferBillList.add(transferInfo);
        }
        return transferBillList;
    }
}
