package kd.hr.hdm.common.util;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Application parameters, kept in hdm_appparam rows (app, org, paramkey, paramvalue "1" on).
 */
public final class HdmAppConfigUtil {

    private static final String APP_PARAM = "hdm_appparam";

    /**
     * Evaluation job, grade and level follow the post (position or job) held.
     */
    private static final String EVALUATION_JOB_IS_CTR = "evaluationjobisctr";

    private HdmAppConfigUtil() {
    }

    /**
     * Whether the personnel change application ties the evaluation job to the post held.
     */
    public static boolean getEvaluationJobIsCtr() {
        return isOn(new QFilter[]{new QFilter("app", "=", "hdm"), new QFilter("paramkey", "=", EVALUATION_JOB_IS_CTR)});
    }

    /**
     * Whether the personnel file application's parameter of this org ties the evaluation job to
     * the post held.
     */
    public static boolean getHpfsEvaluationJobIsCtrByOrgId(long orgId) {
        return isOn(new QFilter[]{new QFilter("app", "=", "hpfs"), new QFilter("org", "=", orgId),
            new QFilter("paramkey", "=", EVALUATION_JOB_IS_CTR)});
    }

    private static boolean isOn(QFilter[] filters) {
        return ORM.create().query(APP_PARAM, "paramvalue", filters).stream()
                .anyMatch(param -> "1".equals(param.getString("paramvalue")));
    }
}
