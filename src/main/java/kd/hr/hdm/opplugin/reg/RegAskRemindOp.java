/*
 * Sends a fresh registration reminder for each opinion detail. Before the transaction, each
 * record's old to-do message is deleted, and a new reminder is raised from the detail id and
 * employee id. Its message id is written back to the record. At transaction end the records are
 * saved through RegAskDetailsRepository, so the new message ids persist. RegAskRemindValidator is
 * added as the operation's validator.
 */
package kd.hr.hdm.opplugin.reg;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hdm.business.application.reg.service.helper.RegDetailInfoHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegMessageServiceHelper;
import kd.hr.hdm.business.domain.reg.repository.RegAskDetailsRepository;
import kd.hr.hdm.opplugin.reg.validator.RegAskRemindValidator;

/** 提醒待登记
 *  处理意见详情的“提醒待登记”操作
 */

public final class RegAskRemindOp extends AbstractOperationServicePlugIn {

    private static final String CONTENT_URL_STR = "%s/?formId=hdm_regaskreply&detailId=%s&ermanfile=%s";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("askperson");
        args.getFieldKeys().add("opinion");
        args.getFieldKeys().add("message");
        args.getFieldKeys().add("isnewest");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new RegAskRemindValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            //先删除原有的待办消息
            Long messageId = dataEntity.getLong("message");
            RegMessageServiceHelper.deleteMessage(messageId);
            //发起新的提醒待办
            Long detailId = dataEntity.getLong("id");
            Long employeeId = dataEntity.getLong("employee");
            Long newMessageId = RegDetailInfoHelper.getInstance().urgeRegAsk(detailId, employeeId);
            dataEntity.set("message", newMessageId);
        });

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args){
        super.endOperationTransaction(args);
        // Saving at this point stores the message ids set in beforeExecuteOperationTransaction.
        RegAskDetailsRepository.getRepository().save(args.getDataEntities());
    }

}
