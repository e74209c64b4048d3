/*
 * Handles the submission of a regularization consultation detail and rolls the answer up into the
 * overall consultation result. beginOperationTransaction copies the agree checkbox and the shown
 * comment into the stored fields, and sets status "1030" and the finish time.
 * endOperationTransaction updates this consultee's older details and reloads all newest details of
 * the same result. It then writes an aggregate status and opinion by assignment. Both steps act
 * only when the operation key is "submit", and only on the first data entity.
 */
package kd.hr.hdm.opplugin.web.reg.ask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.reg.service.helper.RegAskServiceHelper;
import kd.hr.hdm.opplugin.web.reg.ask.validator.RegAskSubmitValidator;

/**
 * 转正征询单提交
 */
public final class RegAskSubmitOp extends HRDataBaseOp {

    /**
     * 准备操作属性
     *
     * @param e PreparePropertysEventArgs 准备操作属性事件数据实体
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("opinion");
        e.getFieldKeys().add("isnewest");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("assignment");
    }

    /**
     * onAddValidators
     *
     * @param e 添加校验器事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 添加校验器
        e.addValidator(new RegAskSubmitValidator());
    }

    /**
     * beginOperationTransaction
     *
     * @param e 开始操作事务的事件参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity in the array is changed; any further entities are left as they
        // are.
        DynamicObject askDetail = e.getDataEntities()[0];
        if (HRStringUtils.equals(e.getOperationKey(), "submit")) {
            boolean isAgree = askDetail.getBoolean("checkboxagree");
            // A checked agree box stores opinion "1"; anything else stores "0".
            String opinion = isAgree ? "1" : "0";
            askDetail.set("opinion", opinion);
            askDetail.set("status", "1030");
            String comment = askDetail.getString("commentshow");
            askDetail.set("comment", comment);
            askDetail.set("finshtime", new Date());
        }
    }

    /**
     * endOperationTransaction
     *
     * @param e 操作事务结束后的事件参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject askDetail = e.getDataEntities()[0];
        if (HRStringUtils.equals(e.getOperationKey(), "submit")) {
            //更新该征询人旧的征询明细
            Long employee = askDetail.getLong("employee");
            Long assignmentId = askDetail.getLong("assignment.id");
            Long resultId = askDetail.getLong("result");
            Long detailId = askDetail.getLong("id");
            List<Long> askPerson = new ArrayList<>();
            askPerson.add(askDetail.getLong("askperson_id"));
            // The consultee goes in as a one-element list, together with the id of the detail just
            // submitted.
            RegAskServiceHelper.updateOldAskDetails(employee, askPerson, detailId);

            //计算最新的问诘列表判断，是否所有最新的问诘都得到反馈
            QFilter commonFilter =
                new QFilter("result", "=", resultId).and("isnewest", "=", Boolean.TRUE);
            DynamicObject[] newestDetails = RegAskServiceHelper.getAskDetailsServiceHelper()
                .query("result,employee,person,askperson,opinion,status,isnewest", new QFilter[] {commonFilter});
            boolean isDisagree = false;
            boolean existAsking = false;
            // Example: newest details with statuses 1030 and 1030 and opinions 1 and 0 give status
            // "1030" with opinion "0". If any detail still has status "1020", the loop stops there
            // and the result is set to "1020" with an empty opinion.
            for (DynamicObject detail : newestDetails) {
                //是否存在征询中
                String status = detail.getString("status");
                if ("1020".equals(status)) {
                    existAsking = true;
                    break;
                }
                //是否有不同意
                if (!isDisagree && "0".equals(detail.getString("opinion"))) {
                    isDisagree = true;
                }
            }
            // An open consultation takes precedence over any disagreement found before it, so no
            // final opinion is written yet.
            if (existAsking) {
                RegAskServiceHelper.updateAskResult(assignmentId, "1020", "");
                return;
            }
            String askResult = isDisagree ? "0" : "1";
            RegAskServiceHelper.updateAskResult(assignmentId, "1030", askResult);
        }
    }
}
