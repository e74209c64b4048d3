/*
 * Retracts issued inquiry detail tasks. Each selected detail is loaded, marked as no longer newest
 * and saved. The registration process of its employee is then recomputed from the remaining newest
 * details of the same result bill. The ids of the messages attached to those details are gathered
 * during the transaction and retracted only afterwards, so both phases share the messageIds list.
 * The validator added before the transaction rejects details that are not newest or that already
 * have an opinion.
 */
package kd.hr.hdm.opplugin.web.reg.ask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.application.reg.service.helper.RegAskServiceHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegMessageServiceHelper;
import kd.hr.hdm.business.application.reg.service.helper.RegProcessServiceHelper;
import kd.hr.hdm.opplugin.web.reg.ask.validator.RegAskUnSubmitValidator;

/**
 * 撤回发起问询
 */
public final class RegRetractAskOp extends AbstractOperationServicePlugIn {

    private final Log LOG = LogFactory.getLog(RegRetractAskOp.class);

    /**
     * Filled in beginOperationTransaction and read in afterExecuteOperationTransaction; it holds
     * one message id for every detail processed by this plugin instance.
     */
    private List<Long> messageIds = new ArrayList<>(10);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // RegAskUnSubmitValidator reads opinion and isnewest from the operation's data entities,
        // so both fields are requested here.
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("isnewest");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RegAskUnSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 撤销问询任务时，需要修改任务状态
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dy : dys) {
            Long detailsId = dy.getLong("id");
            // Reloads the detail by id to get result, employee and message, which are not among
            // the prepared fields.
            DynamicObject detailsObject = RegAskServiceHelper.getAskDetailsServiceHelper()
                    .loadOne("result,employee,message,isnewest", detailsId);
            messageIds.add(detailsObject.getLong("message"));
            // 当前流转状态直接置为无效
            detailsObject.set("isnewest", Boolean.FALSE);
            // Saved before the existence checks below, so those queries no longer count this
            // detail as newest.
            RegAskServiceHelper.getAskDetailsServiceHelper().updateOne(detailsObject);
            // 问询结果单id
            Long resultId = detailsObject.getLong("result");
            // 自然人id
            long employee = detailsObject.getLong("employee");
            // 当前结果单下所有问询明细任务都被撤销时，主单状态恢复为待问询
            QFilter filter = new QFilter("result", "=", resultId).and("isnewest", "=", Boolean.TRUE);
            // 当前结果单下所有的问询明细无最新状态的，说明已经全部撤销
            if (!RegAskServiceHelper.getAskDetailsServiceHelper().isExists(filter)) {
                // 更新登记任务状态，决策状态清空
                RegProcessServiceHelper.updateWhenAsk(employee, "1010", "");
            } else {
                // 最新的问询明细中没有状态不为1030的，则按问询意见更新任务状态
                QFilter statusFilter = new QFilter("status", "!=", "1030");
                // The process is updated only when every remaining newest detail has status 1030;
                // otherwise it is left unchanged.
                if (!RegAskServiceHelper.getAskDetailsServiceHelper().isExists(new QFilter[]{filter, statusFilter})) {
                    // 判断是否存在意见为     有意见     的问询明细（最新的）
                    QFilter opinionFilter = new QFilter("opinion", "=", "0");

                    boolean hasDisagree = RegAskServiceHelper.getAskDetailsServiceHelper()
                            .isExists(new QFilter[]{filter, opinionFilter});
                    // A single newest detail with opinion 0 makes the result 0; otherwise the
                    // result is 1.
                    String askResult = hasDisagree ? "0" : "1";

                    RegProcessServiceHelper.updateWhenAsk(employee, "1030", askResult);
                }
            }

        }

    }

    /**
     * 操作事务执行后撤回相关消息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        try {
            // 撤回相关的消息
            for (Long messageId : messageIds) {
                // Runs after the transaction step. One failure ends the loop, so later messages
                // are not retracted, and the exception is logged and rethrown as a system error.
                RegMessageServiceHelper.retractMessage(messageId);
            }
        } catch (Exception exp) {
            LOG.error("RegRetractAskOp.afterExecuteOperationTransaction error : ", exp);
            throw new KDException(exp, BosErrorCode.systemError);
        }

    }
}
