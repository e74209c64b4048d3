/*
 * Terminates transfer bills with a reason and a description taken from the operation's options.
 * Inside the transaction, each bill records who terminated it and when, gets bill status "F", and
 * has both its in and out approval statuses set to discarded. The batch is then saved through the
 * repository and the staff occupancy is released. The description is parsed before any bill is
 * touched, so a bad description stops the operation with no bill changed.
 */
package kd.hr.hdm.opplugin.transfer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * @Description 终止插件
 */
public final class TransferTerminateOp extends HRDataBaseOp {

    /**
     * Used only for the start and end markers and for the description parse error.
     */
    private static final Log LOGGER= LogFactory.getLog(TransferTerminateOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // There is no early return for an empty batch: the options are still parsed, and
        // batchUpdate and staffAbortOccupy receive an empty list.
        LOGGER.info("TransferTerminateOp beginOperationTransaction start");
        DynamicObject[] dataEntities = args.getDataEntities();

        //终止说明
        String terminationDescStr= getOption().getVariableValue("terminationDescStr", "");
        LocaleString terminationDesc=null;
        // The option holds JSON for a LocaleString. An IOException is logged and rethrown as a
        // KDException with systemError.
        try {
             terminationDesc= HRJSONUtils.cast(terminationDescStr, LocaleString.class);
        } catch (IOException e) {
            LOGGER.error("transfer terminationDescStr to localString exception : ",terminationDescStr);
            throw new KDException(e, BosErrorCode.systemError,new Object[0]);
        }

        //终止原因
        String terminationReasonIdStr= getOption().getVariableValue("terminationReasonIdStr", "");
        // An empty option yields 0L; otherwise the string is parsed, so "123" gives 123L. A
        // non-numeric value makes Long.parseLong throw a NumberFormatException.
        Long terminationReasonId=(HRStringUtils.isEmpty(terminationReasonIdStr))?0L:Long.parseLong(terminationReasonIdStr);

        // Every bill gets the same reason and description. The user id comes from the current
        // request context, and a new Date is created for each bill inside the loop.
        for (DynamicObject dataEntity : dataEntities) {
            //终止信息
            dataEntity.set("terminationreason",terminationReasonId);
            dataEntity.set("terminationdesc",terminationDesc);
            dataEntity.set("terminationperson", RequestContext.get().getCurrUserId());
            dataEntity.set("terminationtime",new Date());
            dataEntity.set("billstatus","F");
            //终止
            dataEntity.set("transferstatus", "3");
            //调入、调出状态置为废弃
            dataEntity.set("transferinstatus",TransferInStatusEnum.transferInDiscard.getApproveStatus());
            // Both sides are discarded whatever the originator, unlike the abort operation, which
            // changes only one side.
            dataEntity.set("transferoutstatus",TransferOutStatusEnum.transferOutDiscard.getApproveStatus());
        }

        // Arrays.asList wraps the same array, so the saved and released entities are exactly those
        // changed above.
        List<DynamicObject> dys = Arrays.asList(dataEntities);
        TransferBillRepository.getInstance().batchUpdate(dys);

        // 解除占用
        TransferStaffService.getInstance().staffAbortOccupy(dys);

        LOGGER.info("TransferTerminateOp beginOperationTransaction end");
    }

}
