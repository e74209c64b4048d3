/*
 * Confirms transfer bills, then at the end of the same transaction runs the effect operation on
 * them. This operation's own option object is reused for the nested call after three flags are set
 * to "true". The effect result is passed to operationResultThrowException before the method
 * returns.
 */
package kd.hr.hdm.opplugin.transfer;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * @Description 核调操作，开启事务
 */
public final class TransferConfirmOp extends HRDataBaseOp {

    private final static Log LOG = LogFactory.getLog(TransferConfirmOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getSingleAllFieldsList());
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {

        // This assigns the inherited dataEntities field rather than a local variable, so the
        // entities stay on the plugin after the method ends.
        dataEntities = args.getDataEntities();

        // 生效
        OperateOption option = this.getOption();

        // The flags are written onto this operation's shared option, so they remain set on it
        // after the nested effect call as well.
        option.setVariableValue("autoEffect", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        OperationResult operationResult =
            OperationServiceUtil.localInvokeOperation(dataEntities, "effect", option);
        OperationServiceUtil.operationResultThrowException(operationResult);

    }

}
