/*
 * Guards a batch transfer operation by comparing each entry row of the first bill with its stored
 * state. It loads the entries' saved modify times from BatchTransferBillRepository. If any row's
 * entrymodifytime differs, it reports a refresh error and stops. Otherwise every employee whose
 * entry status is F is listed in one error that also names the current operation. Only
 * dataEntities[0] is read, so one batch bill is checked per call.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman.terminationtransfer;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;
import kd.hr.hdm.opplugin.transfer.validate.layering.comman.AbstractTransferLayeringBaseValidator;

/**
 * @desc 调动终止校验：调动分录数据处理规则
 */
public class BatchTransferChildBillStatusValidator extends AbstractTransferLayeringBaseValidator {

    @Override
    public Set<String> preparePropertys() {
        return super.preparePropertys();
    }

    @Override
    public boolean isAddBillNoForContent() {
        return true;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject[] batchBillArr = BatchTransferBillRepository.getInstance().queryEntryEntityStatus(dataEntities[0].getDataEntity().getLong("id"));
        // If ids are duplicated, the first modify time seen is kept.
        Map<Long, Date> transferBillMap = Arrays.stream(batchBillArr).collect(Collectors.toMap(bill -> bill.getLong("id"),
                dy -> dy.getDate("modifytime"), (oldVal, newVal) -> oldVal));

        DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDataEntity().getDynamicObjectCollection("entryentity");

        // 标志位，当存在并发场景时，避免提示语同时出现，仅提示数据刷新相关文案
        boolean dataChanged = false;
        StringBuilder nameAndNumber = new StringBuilder();
        for (DynamicObject entryBill : dynamicObjectCollection) {
            Long entryBillId = entryBill.getLong("id");
            Date entryBillModifyTimeDB = transferBillMap.get(entryBillId);
            Date entryBillModifyTime = entryBill.getDate("entrymodifytime");

            if ("F".equals(entryBill.getString("entrybillstatus"))) {
                // Adds one “name number”、 fragment per row with status F; e.g. two such rows give
                // “A 1”、“B 2”、.
                nameAndNumber.append("“").append(entryBill.getString("bb_em_tid.name")).append(" ").append(entryBill.getString("bb_em_tid.empnumber")).append("”、");
            }
            // Compares millisecond values, so any change to a row after the page loaded, or a row no
            // longer stored, counts as a conflict; break ends the scan, so rows after the first
            // conflict are not checked for status F.
            if (entryBillModifyTimeDB == null || entryBillModifyTimeDB.getTime() != entryBillModifyTime.getTime()) {
                dataChanged = true;
                this.addErrorMessage(dataEntities[0], ResManager.loadKDString("数据已发生变化, 请刷新页面", "BatchTransferChildBillStatusValidator_0", "hr-hdm-opplugin", new Object[0]));
                break;
            }
        }

        // The departed-staff message is suppressed once a conflict was found, so only the refresh
        // prompt appears; substring drops the trailing 、 separator.
        if (StringUtils.isNotEmpty(nameAndNumber.toString()) && !dataChanged) {
            this.addErrorMessage(dataEntities[0], ResManager.loadKDString("存在已离职人员：%s，请先”删除人员“后再进行批量调动申请的”%s“。", "BatchTransferChildBillStatusValidator_1",
                    "hr-hdm-opplugin", new Object[]{nameAndNumber.substring(0, nameAndNumber.length() - 1), getOperationName()}));
        }
    }
}
