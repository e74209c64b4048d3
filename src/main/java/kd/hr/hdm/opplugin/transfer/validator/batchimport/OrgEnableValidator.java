/*
 * Rejects import rows whose target admin org (ba_po_adminorg) is disabled. It gathers the boids
 * from the rows and fetches the matching records, with number and enable, from haos_adminorghrf7
 * in one query. The records are indexed by boid. Each row then looks up its record and is logged
 * when enable holds anything other than "1".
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
 * 部门启用校验
 *
 */
public class OrgEnableValidator extends BatchTransferImportBaseValidator {


    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        // One entry per row that names an org id; duplicates are kept and the in-filter tolerates
        // them.
        List<Long> adminOrgBoidList = new ArrayList<>(entry.size());
        String selectFields = "id,boid,number,enable";
        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject adminOrg = jsonObject.getJSONObject("ba_po_adminorg");
            if (adminOrg == null || !adminOrg.containsKey("id")) {
                continue;
            }
            Long adminOrgBoid = adminOrg.getLong("boid");
            adminOrgBoidList.add(adminOrgBoid);
        }
        // Returning early avoids running the query with an empty in-list when no row names an org.
        if(adminOrgBoidList.isEmpty()){
            return;
        }
        DynamicObjectCollection dys = ORM.create().query("haos_adminorghrf7", selectFields,
                new QFilter("id", "in", adminOrgBoidList).toArray());
        Map<Long, DynamicObject> adminOrgMap = dys.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"),  Function.identity(), (x,y) -> x));


        for (EntryImptBillData entryImptBillData : entry) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject adminOrg = jsonObject.getJSONObject("ba_po_adminorg");
            if (adminOrg == null || !adminOrg.containsKey("id")) {
                continue;
            }
            Long adminOrgBoid = adminOrg.getLong("boid");

            DynamicObject enableAdminOrgDy = adminOrgMap.get(adminOrgBoid);
            // Orgs with no loaded record are not reported.
            if (HRObjectUtils.isEmpty(enableAdminOrgDy)) {
                continue;
            }
            String enable = enableAdminOrgDy.getString("enable");
            // A null enable passes, and only a non-null value other than "1" fails; for example
            // "0" fails while "1" passes. The org's number is put into the message so the user can
            // see which department is disabled.
            if(null !=enable && !"1".equals(enable)){
                String number = enableAdminOrgDy.getString("number");
                String msg = ResManager.loadKDString("导入失败，部门%s已禁用，请进行修改。", "OrgEnableValidator_1",
                        "hr-hdm-opplugin", new Object[]{number});
                writeRowLog(entryImptBillData,importLog,msg);
            }
        }
    }
}
