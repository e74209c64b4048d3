/*
 * Warns, without blocking, when a batch part-time bill's entry rows name an administrative
 * organization that differs from the bill's affiliation organization. The bill side is read from
 * "affiliationord.id" and each row from "bb_po_adminorg.boid". Rows with no organization are
 * skipped. A bill gets at most one warning, however many rows differ.
 */
package kd.hr.hdm.opplugin.parttime.validator.layering.single;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

import org.apache.commons.lang3.time.StopWatch;

/**
 * 校验兼职明细的行政组织与单据所属组织是否一致
 */
public class AffiliationOrgValidator extends AbstractLayeringBaseValidator {

    protected static final Log LOGGER = LogFactory.getLog(AffiliationOrgValidator.class);


    @Override
    public void validate() {
        StopWatch stopWatch = new StopWatch("AffiliationOrgValidator");
        stopWatch.start();

        Arrays.stream(this.dataEntities).forEach(dataEntity -> {
            // 获取单据
            DynamicObject batchPartBill = dataEntity.getDataEntity();
            // 单据中所属组织
            long affiliationOrgId = batchPartBill.getLong("affiliationord.id");
            // 单据明细
            DynamicObjectCollection batchPartBillEntrys = batchPartBill.getDynamicObjectCollection("entryentity");
            // 具体数据遍历
            for (DynamicObject batchPartBillEntry : batchPartBillEntrys) {
                // 兼职明细的行政组织
                long adminOrgId = batchPartBillEntry.getLong("bb_po_adminorg.boid");
                // 行政组织为空的明细不参与校验
                if (adminOrgId == 0L) {
                    // A boid of 0 means the row has no organization, so the row is ignored.
                    continue;
                }
                // 若不相等，则提示用户重新确定
                if (affiliationOrgId != adminOrgId) {
                    String errorMsg = ResManager
                        .loadKDString("员工的主任职部门与当前单据的所属组织不一致，请再次确定。", "AffiliationOrgValidator_0",
                            "hr-hdm-opplugin", new Object[0]);
                    addWarningMessage(dataEntity, errorMsg);
                    // Stops at the first mismatch, so later rows do not add repeat warnings.
                    break;
                }
            }
        });

        stopWatch.stop();
        // Elapsed time is logged in nanoseconds.
        LOGGER.info("AffiliationOrgValidator finish ,cost time :{}", stopWatch.getNanoTime());
    }
}
