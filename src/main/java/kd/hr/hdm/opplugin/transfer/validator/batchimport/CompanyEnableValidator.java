/*
 * Rejects imported transfer rows whose target company is disabled. The first pass collects the
 * boid of each row's "arealitycompany" so that one query reads all matching records from
 * haos_adminorghrf7. The records are then keyed by boid. The second pass looks up each row's
 * company and writes an error naming the company number when the record's enable value is set and
 * is not "1". A row with no company, or whose company is not found, passes unchecked.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * <p>校验调入公司是否可用</p>
 */
public class CompanyEnableValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        List<Long> companyBoidList = new ArrayList<>(entry.size());
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject company = jsonObject.getJSONObject("arealitycompany");
            if(company == null || !company.containsKey("id")){
                continue;
            }
            Long companyBoid= company.getLong("boid");
            companyBoidList.add(companyBoid);
        }
        // If no row names a target company, nothing is queried.
        if(companyBoidList.isEmpty()){
            return;
        }
        //查询行政组织的启用状态
        DynamicObjectCollection dys=ORM.create().query(
                "haos_adminorghrf7","id,boid,number,enable", new QFilter("id", "in", companyBoidList).toArray()
        );
        // The merge function keeps the first record when two share a boid, which stops toMap from
        // throwing on duplicate keys.
        Map<Long,DynamicObject> companyMap=dys.stream().collect(Collectors.toMap(dy->dy.getLong("boid"), Function.identity(),(a,b)->a));
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject company = jsonObject.getJSONObject("arealitycompany");
            if(company == null || !company.containsKey("id")){
                continue;
            }
            Long companyBoid= company.getLong("boid");
            final DynamicObject enableCompanyDy = companyMap.get(companyBoid);
            if(HRObjectUtils.isEmpty(enableCompanyDy)){
                continue;
            }
            final String enable=enableCompanyDy.getString("enable");
            // A missing enable value is accepted just like "1". Any other value, for example "0",
            // fails the row.
            if(null==enable||"1".equals(enable)){
                continue;
            }
            final String number=enableCompanyDy.getString("number");
            String msg=ResManager.loadKDString("导入失败，公司%s已禁用，请进行修改。","CompanyEnableValidator_0", "hr-hdm-opplugin",number);
            this.writeRowLog(entryImptBillData, importLog, msg);
        }
    }
}
