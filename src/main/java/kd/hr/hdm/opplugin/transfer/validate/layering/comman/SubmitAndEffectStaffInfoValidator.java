/*
 * Checks headcount limits for a batch of transfer bills with a single call to the staff service,
 * using the NEW condition. Only bills with a target administrative organization id
 * (ba_po_adminorg.id) and an effective date are sent. The response map is then read per bill by
 * TransferStaffVO.getQueryStaffKey, and a disallowed entry turns its reasons into an error.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

/**
 * @Descripition 调动单编制信息批量校验（提交和生效时验证）
 */
public class SubmitAndEffectStaffInfoValidator extends AbstractTransferLayeringBaseValidator {
    private static final Log LOG = LogFactory.getLog(StaffInfoValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 仅校验已填写调入行政组织和生效日期的单据
        List<ExtendedDataEntity> dataEntitiesList = Arrays.stream(dataEntities) .filter(dataEntity -> {
            DynamicObject transferBill = dataEntity.getDataEntity();
            // An organization id of 0 counts as no organization.
            return 0L !=  transferBill.getLong( "ba_po_adminorg.id")&&
                    !HRObjectUtils.isEmpty(transferBill.get("b_effectivedate"));
        }).collect(Collectors.toList());
        // If no bill qualifies, no service call is made.
        if(HRCollUtil.isEmpty(dataEntitiesList)){
            return;
        }
        List<DynamicObject> transferBillList = dataEntitiesList.stream().map(dataEntity -> dataEntity.getDataEntity()).collect(Collectors.toList());
        StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService
                .getInstance()
                .getStaffUseInfoDetail(TransferStaffEnum.NEW.name(), transferBillList);
        // A null response or null data fails every qualifying bill with the same error, while
        // bills filtered out above are left untouched.
        if (staffUseInfoDetail == null || staffUseInfoDetail.getData() == null) {
            dataEntitiesList.forEach(dataEntity -> {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("编制处理异常，请联系管理员处理。", "SubmitAndEffectStaffInfoValidator_1", "hr-hdm-opplugin"));
            });
            return;
        }
        StaffQueryOutParamMap data = staffUseInfoDetail.getData();
        dataEntitiesList.forEach(dataEntity -> {
            DynamicObject transferBill = dataEntity.getDataEntity();
            String queryStaffKey = TransferStaffVO.getQueryStaffKey(transferBill);
            StaffQueryOutParam staffQueryOutParam = data.get(queryStaffKey);
            LOG.info("getStaffInfo###Predicate<List<DataDiv>>###queryStaffKey:{},staffQueryOutParam:{}",queryStaffKey,staffQueryOutParam);
            // The entry for each qualifying bill's key is dereferenced without a null check before
            // isAllow is read.
            boolean allow = staffQueryOutParam.isAllow();
            if (!allow) {
                // The reasons from the service are joined with semicolons into one message.
                addErrorMessage(dataEntity,String.join(";",staffQueryOutParam.getReasonList()));
            }
        });
    }
}
