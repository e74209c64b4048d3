/*
 * Blocks rolling back a transfer bill while the same assignment has other business bills in
 * progress. For each bill whose ba_a_chgtype is "2", it queries five bill entities by the bill's
 * ba_a_tid and collects the billno of every match into one list. If any are found, it adds a
 * single fatal error naming the employee and listing the numbers joined by "/". Bills with any
 * other change type are never checked.
 */
package kd.hr.hdm.opplugin.transfer.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

public class TransferRollbackValidator extends AbstractLayeringBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String baAChgType = bill.getString("ba_a_chgtype");//业务变动类型

            long assignmentId = bill.getLong("ba_a_tid");//任职记录id
            // Read through the bb_em_tid reference and used only to fill the {0} placeholder of
            // the error.
            String empName = bill.getString("bb_em_tid.name");//员工姓名

            // Only change type "2" triggers the lookups, which makes five queries for each such
            // bill.
            if("2".equals(baAChgType)){
                // 收集该任职记录上其他业务单据的编号
                List<String> billNoList = Lists.newArrayList();

                // 劳动合同申请单据   hlcm_contractapplybase
                DynamicObject[] saveConBills = new HRBaseServiceHelper("hlcm_contractapplybase").queryOriginalArray("billno", new QFilter[]{
                        new QFilter("assignment", "=", assignmentId),
                        new QFilter("handlestatus", "in", Lists.newArrayList("1", "2"))});
                // The contract apply entity is matched on its assignment field with handlestatus 1
                // or 2. The other four entities use bb_a_tid with billstatus A or G.
                Arrays.stream(saveConBills).forEach(item -> billNoList.add(item.getString("billno")));

                // hdm_regapplysource
                DynamicObject[] saveRegBills = new HRBaseServiceHelper("hdm_regapplysource").queryOriginalArray("billno", new QFilter[]{
                        new QFilter("bb_a_tid", "=", assignmentId),
                        new QFilter("billstatus", "in", Lists.newArrayList("A", "G"))});
                Arrays.stream(saveRegBills).forEach(item -> billNoList.add(item.getString("billno")));

                // 兼职单据 hdm_baseparttimebill
                DynamicObject[] savePartBills = new HRBaseServiceHelper("hdm_baseparttimebill").queryOriginalArray("billno", new QFilter[]{
                        new QFilter("bb_a_tid", "=", assignmentId),
                        new QFilter("billstatus", "in", Lists.newArrayList("A", "G"))});
                Arrays.stream(savePartBills).forEach(item -> billNoList.add(item.getString("billno")));

                // 调动单据   hdm_transferbasebill
                DynamicObject[] saveTransferBills = new HRBaseServiceHelper("hdm_transferbasebill").queryOriginalArray("billno", new QFilter[]{
                        new QFilter("bb_a_tid", "=", assignmentId),
                        new QFilter("billstatus", "in", Lists.newArrayList("A", "G"))});
                Arrays.stream(saveTransferBills).forEach(item -> billNoList.add(item.getString("billno")));

                // 离职单据   htm_quitapplybasebill
                DynamicObject[] saveQuitBills = new HRBaseServiceHelper("htm_quitapplybasebill").queryOriginalArray("billno", new QFilter[]{
                        new QFilter("bb_a_tid", "=", assignmentId),
                        new QFilter("billstatus", "in", Lists.newArrayList("A", "G"))});
                Arrays.stream(saveQuitBills).forEach(item -> billNoList.add(item.getString("billno")));

                // Example: a contract bill C1 and a quit bill Q1 give "C1/Q1" in the message.
                // Numbers follow the query order above, contract first and quit last.
                if (HRCollUtil.isNotEmpty(billNoList)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("操作失败，员工{0}已发生其他业务申请（单据编号：{1}），请删除或终止后再撤回。",
                            "TransferRollbackValidator_0", "hr-hdm-opplugin", empName, String.join("/", billNoList)));
                }
            }
        }
    }
}
