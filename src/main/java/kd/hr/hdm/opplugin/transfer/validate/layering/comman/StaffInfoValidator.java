/*
 * Checks headcount (staffing) limits for each transfer bill by calling the staff service once per
 * bill. validate builds a map from bill id to a DynamicObject through getIdList and
 * getTransferBillsByIdList. It passes that entry and the current bill to StaffIsUpdateJudgementVO
 * to decide whether the bill changed. It then calls the service only for bills whose status is "A"
 * or that changed. The answer is read by the key from TransferStaffVO.getQueryStaffKey, and a
 * missing answer or a disallowed result becomes an error on that bill.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hdm.business.application.transfer.dto.StaffIsUpdateJudgementVO;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;

/**
 * @Descripition 调动单编制信息校验（逐单查询）
 */
public class StaffInfoValidator extends AbstractTransferLayeringBaseValidator {

    private static final Log LOG = LogFactory.getLog(StaffInfoValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Object> idList = getIdList(dataEntities);
        Map<Long, DynamicObject> transferBillMap = getTransferBillsByIdList(idList);

        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject billDy = dataEntity.getDataEntity();
            Long pkId = billDy.getLong("id");
            // 单据是否修改
            DynamicObject oldTransferBill = transferBillMap.get(pkId);
            boolean update = false;
            // When there is no map entry for this id, update stays false.
            if (oldTransferBill != null) {
                StaffIsUpdateJudgementVO staffIsUpdateJudgementVO = new StaffIsUpdateJudgementVO(oldTransferBill, billDy);
                update = staffIsUpdateJudgementVO.isUpdate();
            }
            String billStatus = billDy.getString("billstatus");
            // billstatus is dereferenced directly, so it must be present on every bill.
            boolean isCommit = billStatus.equals("A");

            String condition = TransferStaffEnum.NEW.name();
            if(isCommit){
                condition = TransferStaffEnum.NEW.name();
            }
            // The condition ends as NEW when the status is "A", and as UPDATE when a bill in
            // another status has changed. For example, a changed bill in status "A" still sends
            // NEW.
            if(!isCommit && update){
                condition = TransferStaffEnum.UPDATE.name();
            }
            // Bills that are not in status "A" and have not changed make no service call and get
            // no error.
            if(isCommit || update){
                StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail =  TransferStaffService
                        .getInstance()
                        .getStaffUseInfoDetail(condition, Collections.singletonList(billDy));
                LOG.info("validateStaffInfo###Predicate<DataDiv>###staffUseInfoDetail:{}",staffUseInfoDetail);
                String errorMsg = ResManager.loadKDString("调用编制查询接口异常，请联系管理员。", "StaffInfoValidator_0", "hr-hdm-opplugin");
                // A null response or data and a missing entry for this bill's key all produce the
                // same generic error, and the bill is not checked further.
                if (staffUseInfoDetail == null || staffUseInfoDetail.getData() == null) {
                    addErrorMessage(dataEntity,errorMsg);
                    return;
                }
                StaffQueryOutParamMap data = staffUseInfoDetail.getData();
                String queryStaffKey = TransferStaffVO.getQueryStaffKey(billDy);
                StaffQueryOutParam staffQueryOutParam = data.get(queryStaffKey);
                LOG.info("validateStaffInfo###Predicate<DataDiv>###queryStaffKey:{},staffQueryOutParam:{}",queryStaffKey,staffQueryOutParam);
                if (staffQueryOutParam == null) {
                    addErrorMessage(dataEntity,errorMsg);
                    return;
                }
                boolean allow = staffQueryOutParam.isAllow();
                // The service's reasons are joined with semicolons into one error message.
                if (!allow) {
                    addErrorMessage(dataEntity,String.join(";",staffQueryOutParam.getReasonList()));
                }
            }
        });
    }
}
