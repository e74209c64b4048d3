package kd.hr.hdm.opplugin.validator.reg;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hr.hdm.common.util.HdmAppConfigUtil;

/**
 * Checks the current user's permission on each bill being validated with
 * CommonPermissionValidateService. One service is built for the whole batch from the entity
 * number, the "hdm" app and the current user id. Each bill is then checked with the flag that
 * HdmAppConfigUtil returns for the bill's org.id, and any non-empty message becomes a fatal error
 * on that bill.
 */
public class RegJobPositionValidator extends HRDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(RegJobPositionValidator.class);

    @Override
    public void validate() {
        String entityNumber = this.getValidateContext().getEntityNumber();
        List<DynamicObject> bills = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The service receives the whole batch up front, so the per-bill calls below work against
        // that same bill list.
        CommonPermissionValidateService commonPermissionValidateService =
                new CommonPermissionValidateService(bills, entityNumber, "hdm", RequestContext.get().getCurrUserId());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            // The config flag is looked up again for every bill, even when several bills share an
            // org.
            boolean evaluationJobIsCtr = HdmAppConfigUtil.getHpfsEvaluationJobIsCtrByOrgId(orgId);
            String errorMsg = commonPermissionValidateService.validate(bill, evaluationJobIsCtr);
            // An empty or null message means the bill passed.
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
