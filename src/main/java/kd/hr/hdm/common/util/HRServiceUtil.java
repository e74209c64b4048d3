package kd.hr.hdm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * HR organisation lookups of the personnel change application.
 */
public final class HRServiceUtil {

    /**
     * Business type of personnel changes in the HR business unit responsibilities.
     */
    private static final String BUSINESS_TYPE = "hdm";

    private HRServiceUtil() {
    }

    /**
     * The HR business unit in charge of personnel changes for each of these admin orgs, from the
     * responsibilities hbss_hrbuorgrel (adminorg, hrbu, businesstype): one map per admin org that
     * has one, with adminOrgId and hrBuId.
     */
    public static List<Map<String, Long>> getHrBuByBusinessType(List<Long> adminOrgIds) {
        List<DynamicObject> relations = ORM.create().query("hbss_hrbuorgrel", "adminorg,hrbu", new QFilter[]{
            new QFilter("adminorg", "in", adminOrgIds), new QFilter("businesstype", "=", BUSINESS_TYPE)});
        List<Map<String, Long>> hrBus = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            Map<String, Long> hrBu = new HashMap<>(2);
            hrBu.put("adminOrgId", relation.getLong("adminorg"));
            hrBu.put("hrBuId", relation.getLong("hrbu"));
            hrBus.add(hrBu);
        }
        return hrBus;
    }
}
