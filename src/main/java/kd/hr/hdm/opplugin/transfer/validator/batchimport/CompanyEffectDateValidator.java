/*
 * Fills each imported transfer row's current company and target company from the company that owns
 * its target department, and logs an error for rows whose department has no company. It runs in
 * two passes. The first pass collects the boid of every row's "aorg" department, so the
 * organisation service is called once for the whole batch. The second pass looks each row up in
 * the returned map. Both passes skip rows without a department id, so every row that is looked up
 * had its boid sent. Besides checking, this changes the row data that later steps read.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.business.infrastructure.client.haos.AdminOrgExternalService;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * <p>按调入部门所属公司更新调动表体</p>
 * <p>1、更新调动表体:所在公司</p>
 * <p>2、更新调动表体:调入公司</p>
 */
public class CompanyEffectDateValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Long> orgIds = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject aorg = jsonObject.getJSONObject("aorg");
            if (aorg == null || !aorg.containsKey("id")){
                continue;
            }
            Long aorgId= aorg.getLong("boid");
            orgIds.add(aorgId);
        }
        // If no row names a department, nothing is queried and no row is changed.
        if(orgIds.isEmpty()){
            return;
        }
        //批量获取部门所属公司
        Map<Long, DynamicObject> adminOrgInfoQuery = AdminOrgExternalService.getInstance().queryAdminOrgDetailInfoByBoidToMap(orgIds, null, null);
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject aorg = jsonObject.getJSONObject("aorg");
            if (aorg == null || !aorg.containsKey("id")){
                continue;
            }
            // A null result fails every row that has a department. The message uses the department
            // name from the import data, not from the service.
            if (null == adminOrgInfoQuery) {
                //部门查询所属公司集合为空
                String errMsg =ResManager.loadKDString("部门“%s”无所属公司，请重新选择调入部门。", "CompanyEffectDateValidator_1", "hr-hdm-opplugin", aorg.getString("name"));
                this.writeRowLog(entryImptBillData, importLog, errMsg);
                continue;
            }
            Long aorgId= aorg.getLong("boid");
            //查询部门所属公司
            DynamicObject companyInfo = adminOrgInfoQuery.get(aorgId);
            // Four separate guards end in the same message: no result map, no entry for the boid,
            // no belongcompany, or a company id of 0. Any one of them leaves the row's company
            // fields as they were.
            if(null==companyInfo){
                String errMsg =ResManager.loadKDString("部门“%s”无所属公司，请重新选择调入部门。", "CompanyEffectDateValidator_1", "hr-hdm-opplugin", aorg.getString("name"));
                this.writeRowLog(entryImptBillData, importLog, errMsg);
                continue;
            }
            DynamicObject belongCompanyDy = companyInfo.getDynamicObject("belongcompany");
            if (belongCompanyDy == null) {
                //公司对象为空
                String errMsg =ResManager.loadKDString("部门“%s”无所属公司，请重新选择调入部门。", "CompanyEffectDateValidator_1", "hr-hdm-opplugin", aorg.getString("name"));
                this.writeRowLog(entryImptBillData, importLog, errMsg);
                continue;
            }
            long belongCompanyId = belongCompanyDy.getLong("id");
            // An id of 0 is treated the same as a missing company.
            if (belongCompanyId == 0L) {
                //获取数据id为0
                String errMsg =ResManager.loadKDString("部门“%s”无所属公司，请重新选择调入部门。", "CompanyEffectDateValidator_1", "hr-hdm-opplugin", aorg.getString("name"));
                this.writeRowLog(entryImptBillData, importLog, errMsg);
                continue;
            }
            // The id object is built by the shared utility. Name, number and boid are then copied
            // from the company record, so the stored value carries the same keys as other
            // reference fields.
            JSONObject companyJsonObject = JsonObjectUtil.genJSONObject.apply(belongCompanyId);
            companyJsonObject.put("name", belongCompanyDy.getString("name"));
            companyJsonObject.put("number", belongCompanyDy.getString("number"));
            companyJsonObject.put("boid", belongCompanyDy.getLong("boid"));
            //更新调动表体:所在公司
            jsonObject.put("acompany", companyJsonObject);
            //调入公司
            jsonObject.put("arealitycompany", companyJsonObject);
        }
    }
}
