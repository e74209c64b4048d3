/*
 * Checks the current user's business permission on the standard position of each transfer bill.
 * One permission service is built over all the bills, together with the entity number, the "hdm"
 * app and the current user id. It is then asked about each bill in turn, and any non-empty message
 * becomes a fatal error on that bill.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.domain.odc.service.CommonPermissionValidateService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.common.util.HdmAppConfigUtil;

/**
 * 调动单标准岗位权限校验器
 */
public class TransferStdPositionPermissionValidator extends AbstractTransferLayeringBaseValidator {

    /**
     * 校验方法：单个标准岗位业务权限过滤
     */
    @Override
    public void validate() {
        String entityNumber = this.getValidateContext().getEntityNumber();
        // 获取调动单数据实体
        List<DynamicObject> dynamicObjectList = Arrays.stream(this.dataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity())
                .collect(Collectors.toList());
        // 创建标准岗位权限校验服务类对象
        CommonPermissionValidateService commonPermissionValidateService = new CommonPermissionValidateService(
                dynamicObjectList,
                entityNumber,
                "hdm",
                RequestContext.get().getCurrUserId());
        // 执行校验（单个岗位业务权限过滤）【若校验不通过，则添加错误信息】
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            long orgId = dynamicObject.getLong("org_id");
            // The second argument comes from the app config for this bill's org id, so it is read
            // separately for each bill.
            String errorMsg = commonPermissionValidateService.validate(dynamicObject, HdmAppConfigUtil.getHpfsEvaluationJobIsCtrByOrgId(orgId));
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
