/*
 * Fills in derived fields on the part-time application rows of a batch bill before it is saved.
 * Each row gets fixed status and type values, the batch org, ba_a_org_id from the HR business unit
 * of its ba_po_adminorg, and version and business-object records for company and acompany. Admin
 * org records are fetched in two rounds. The first learns each org's boid and sourcevid. The
 * second loads all of those ids at once, so setVersionAndBoFieldValue resolves everything from one
 * map.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hdm.business.infrastructure.client.haos.AdminOrgExternalService;
import kd.hr.hdm.common.util.HRServiceUtil;
import kd.sdk.hr.haos.business.repository.AdminOrgHrRepository;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 批量兼职转任保存操作
 */
public final class BatchPartSaveOp extends BatchPartBaseOp {

    private static final Log LOGGER = LogFactory.getLog(BatchPartSaveOp.class);
    /**
     * Written to ba_po_posstatus on every row, whatever the row held before.
     */
    private static final long POSSTATUS = 1010;
    /**
     * Written to ba_po_postype on every row.
     */
    private static final long POSTYPE = 1020;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // Only the first batch bill is processed; rows of any other data entity are left
        // untouched.
        DynamicObject[] batchParttimeBills = args.getDataEntities();

        DynamicObjectCollection entryentity = batchParttimeBills[0].getDynamicObjectCollection("entryentity");
        // The array holds the same row objects, so fields set on its elements change the batch
        // bill being saved.
        DynamicObject[] partTimeBills = new DynamicObject[entryentity.size()];
        entryentity.toArray(partTimeBills);

        // 设置兼职申请单单据初始化字段值
        setInitPartBill(batchParttimeBills[0]);

        // 设置兼职申请单的所属公司
        setCompany(partTimeBills);

        StopWatch stopWatch = new StopWatch("setJobByStdPosition AffiliateAdminOrg");
        stopWatch.start();
        // 收集所有的组织，查询行政组织的id、boId和来源版本id
        Set<Long> adminOrgIdSet = Arrays.stream(partTimeBills)
                .flatMap(dy -> Arrays.asList(dy.getDynamicObject("company"),
                        dy.getDynamicObject("acompany"),
                        dy.getDynamicObject("ba_a_manageadminorg"),
                        dy.getDynamicObject("ba_po_adminorg")).stream())
                .filter(Objects::nonNull)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> adminOrgIdToDynMap = AdminOrgExternalService.getInstance()
                .queryAdminBoIdById(adminOrgIdSet);
        // Each record's boid and sourcevid are added so the second query also returns the records
        // they point to. For example, company id 5 with boid 3 and sourcevid 7 gives the set {5,
        // 3, 7}.
        adminOrgIdToDynMap.values().forEach(adminOrgDy -> {
            long id = adminOrgDy.getLong("id");
            adminOrgIdSet.add(id);
            long boid = adminOrgDy.getLong("boid");
            adminOrgIdSet.add(boid);
            long sourcevid = adminOrgDy.getLong("sourcevid");
            adminOrgIdSet.add(sourcevid);
        });
        // 查询所有的组织dy
        Map<Long, DynamicObject> finalAdminOrgIdToDynMap = AdminOrgHrRepository.getInstance().getDynByIds(adminOrgIdSet);

        // 为转任记录相关的组织赋值
        Arrays.stream(partTimeBills).forEach(dynamicObject -> setVersionAndBoFieldValue(finalAdminOrgIdToDynMap, dynamicObject));
        stopWatch.stop();
        LOGGER.info("setJobByStdPosition AffiliateAdminOrg finish ,cost time :{}", stopWatch.getNanoTime());

    }

    /**
     * For company and then acompany: if the queried record has a non-zero sourcevid, the field is
     * replaced by the record with that id. The matching bo field is then set to the record of the
     * original record's boid. For example, id 5 with sourcevid 7 and boid 3 gives company = record
     * 7 and companybo = record 3. If the id is not in the map, nothing changes. If the sourcevid
     * or boid record is absent, the field is set to null.
     */
    private static void setVersionAndBoFieldValue(Map<Long, DynamicObject> adminOrgIdToDynMap, DynamicObject dynamicObject) {
        // 公司
        DynamicObject company = dynamicObject.getDynamicObject("company");
        if (company != null) {
            long companyId = company.getLong("id");
            DynamicObject companyQueried = adminOrgIdToDynMap.get(companyId);
            Optional.ofNullable(companyQueried).ifPresent(dy -> {
                long sourcevid = dy.getLong("sourcevid");
                if (sourcevid != 0) {
                    // 有sourcevid表示当前id不是版本id,需要更新
                    dynamicObject.set("company", adminOrgIdToDynMap.get(sourcevid));
                }
                dynamicObject.set("companybo", adminOrgIdToDynMap.get(dy.getLong("boid")));
            });
        }
        // 任职公司
        DynamicObject acompany = dynamicObject.getDynamicObject("acompany");
        if (acompany != null) {
            long acompanyId = acompany.getLong("id");
            DynamicObject acompanyQueried = adminOrgIdToDynMap.get(acompanyId);
            Optional.ofNullable(acompanyQueried).ifPresent(dy -> {
                long sourcevid = dy.getLong("sourcevid");
                if (sourcevid != 0) {
                    // 有sourcevid表示当前id不是版本id,需要更新
                    dynamicObject.set("acompany", adminOrgIdToDynMap.get(sourcevid));
                }
                dynamicObject.set("acompanybo", adminOrgIdToDynMap.get(dy.getLong("boid")));
            });
        }
    }

    /**
     * Every row gets the two fixed values and takes entryorg from the batch bill's org field.
     */
    private void setInitPartBill(DynamicObject batchParttimeBill) {
        DynamicObjectCollection entryentity = batchParttimeBill.getDynamicObjectCollection("entryentity");

        for (DynamicObject billDy : entryentity) {
            // 任职状态
            billDy.set("ba_po_posstatus", POSSTATUS);
            // 岗位类型
            billDy.set("ba_po_postype", POSTYPE);
            // 取批量单的组织
            billDy.set("entryorg", batchParttimeBill.get("org"));
        }
    }

    /**
     * Indexes the service result by its "adminOrgId" entry; a later entry with the same id
     * replaces an earlier one. An empty result gives an empty map.
     */
    private Map<Long, Map<String, Long>> getHrBu(List<Long> adminOrgIdList) {
        StopWatch stopWatch = new StopWatch("getHrBu");
        stopWatch.start();
        List<Map<String, Long>> list = HRServiceUtil.getHrBuByBusinessType(adminOrgIdList);
        Map<Long, Map<String, Long>> hrBuMap = new HashMap<>(list.size());
        if (!ObjectUtils.isEmpty(list)) {
            for (Map<String, Long> map : list) {
                Long adminOrgId = map.get("adminOrgId");
                hrBuMap.put(adminOrgId, map);
            }
        }
        stopWatch.stop();
        LOGGER.info("getHrBu finish ,cost time :{}", stopWatch.getNanoTime());
        return hrBuMap;
    }

    private void setCompany(DynamicObject[] dataEntities) {
        // 设置公司
        StopWatch stopWatch = new StopWatch("setCompany");
        stopWatch.start();
        // Distinct org ids are sent, so each business unit is requested once even when many rows
        // share an org.
        List<Long> adminOrgIdList = Arrays.stream(dataEntities).map(dynamicObject -> {
            DynamicObject adminOrg = dynamicObject.getDynamicObject("ba_po_adminorg");
            return HRDyObjectPropUtil.getId(adminOrg);
        }).distinct().collect(Collectors.toList());
        Map<Long, Map<String, Long>> hrBuMap = getHrBu(adminOrgIdList);
        Arrays.stream(dataEntities).forEach(dynamicObject -> {
            DynamicObject adminOrg = dynamicObject.getDynamicObject("ba_po_adminorg");
            long adminOrgId = HRDyObjectPropUtil.getId(adminOrg);
            Map<String, Long> hrBu = hrBuMap.get(adminOrgId);
            // Rows whose org has no business unit keep their existing ba_a_org_id.
            if(hrBu != null){
                dynamicObject.set("ba_a_org_id", hrBu.get("hrBuId"));
            }
        });
        stopWatch.stop();
        LOGGER.info("setCompany finish ,cost time :{}", stopWatch.getNanoTime());
    }
}
