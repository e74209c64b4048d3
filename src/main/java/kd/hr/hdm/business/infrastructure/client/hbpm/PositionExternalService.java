package kd.hr.hdm.business.infrastructure.client.hbpm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * Client of the position service (hbpm). Positions are versioned base data of hbpm_positionhr:
 * boid, number, enable, versions valid from bsed to bsled, adminorg, job, isstandardpos, and,
 * for positions without a job, jobgradescm with its range rows jobgraderange (jobgrade) and
 * joblevelscm with its range rows joblevelrange (joblevel).
 */
public final class PositionExternalService {

    private static final String POSITION = "hbpm_positionhr";

    private static final PositionExternalService INSTANCE = new PositionExternalService();

    private PositionExternalService() {
    }

    public static PositionExternalService getInstance() {
        return INSTANCE;
    }

    /**
     * The position versions valid on the date, whole records, as the list under "hisdata".
     */
    public HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> positionBoIds, Date date, String fields) {
        List<DynamicObject> hisData = Arrays.asList(loadVersions(positionBoIds, date));
        return new HrApiResponse<>(true, Collections.singletonMap("hisdata", hisData));
    }

    /**
     * Per position boid, the grade and level schemes of its version valid on the date: jobgradescm
     * (id, null when none), jobgradescmnumber, jobGradeData (the grades of its range), joblevelscm,
     * joblevelscmnumber, jobLevelData.
     */
    public Map<Long, Object> queryJobLevelGradeRangeAndScmOfPositionVersion(List<Long> positionBoIds, Date date) {
        DynamicObject[] positions = loadVersions(positionBoIds, date);
        Map<Long, Object> schemesByPosition = new HashMap<>(positions.length);
        for (DynamicObject position : positions) {
            Map<String, Object> schemes = new HashMap<>(8);
            putScheme(schemes, position.getDynamicObject("jobgradescm"), "jobgradescm");
            schemes.put("jobGradeData", rangeItems(position, "jobgraderange", "jobgrade"));
            putScheme(schemes, position.getDynamicObject("joblevelscm"), "joblevelscm");
            schemes.put("jobLevelData", rangeItems(position, "joblevelrange", "joblevel"));
            schemesByPosition.putIfAbsent(position.getLong("boid"), schemes);
        }
        return schemesByPosition;
    }

    /**
     * The given fields of the position versions with these numbers valid on the date.
     */
    public HrApiResponse<List<DynamicObject>> queryPositionHisByNumber(List<String> numbers, Date date, String fields) {
        List<DynamicObject> positions = ORM.create().query(POSITION, fields, new QFilter[]{
            new QFilter("number", "in", numbers), new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)});
        return new HrApiResponse<>(true, positions);
    }

    private static void putScheme(Map<String, Object> schemes, DynamicObject scheme, String key) {
        schemes.put(key, scheme == null ? null : scheme.getLong("id"));
        schemes.put(key + "number", scheme == null ? null : scheme.getString("number"));
    }

    private static List<DynamicObject> rangeItems(DynamicObject position, String rangeEntry, String rangeField) {
        return position.getDynamicObjectCollection(rangeEntry).stream()
                .map(row -> row.getDynamicObject(rangeField)).collect(Collectors.toList());
    }

    private DynamicObject[] loadVersions(List<Long> positionBoIds, Date date) {
        return ORM.create().load(POSITION, new QFilter[]{new QFilter("boid", "in", positionBoIds),
            new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)});
    }
}
