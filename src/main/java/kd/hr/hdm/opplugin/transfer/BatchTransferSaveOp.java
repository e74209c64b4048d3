/*
 * Saves a batch transfer bill in two steps. Before the transaction, each entry is validated as a
 * standalone transfer bill. When the transaction begins, each entry is filled with default values.
 * For validation, entries are copied into fresh objects of the entity chosen by the
 * hdm_transferapply function version, and save runs on them with onlyvalidate set. That result is
 * merged into this operation's result, and the save is cancelled if any entry fails. The fill step
 * sets default statuses, the batch org, fixed stage and originator markers, and the boid of the
 * referenced org and position fields.
 */
package kd.hr.hdm.opplugin.transfer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStatusEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;
import kd.hr.hpfs.business.application.service.config.IFunctionVersionApplicationService;

public final class BatchTransferSaveOp extends HRDataBaseOp {


    /**
     * These entry fields reference base data. Each one's boid is copied into a companion field
     * with the same name plus "bo_id", for example ba_po_adminorg into ba_po_adminorgbo_id.
     */
    private static List<String> FIELDLIST = Arrays.asList(new String[] {"ba_po_adminorg", "ba_po_position", "ba_a_manageadminorg"});

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Appends the helper's batch field list so the entry fields copied and defaulted below are
        // loaded.
        fieldKeys.addAll(TransferPageHelperUtil.getInstance().getBatchAllFieldsList());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // With no bills there is nothing to validate. Otherwise only the first bill is used.
        if (dataEntities.length == 0) {
            return;
        }
        DynamicObject batchTransferBill = dataEntities[0];
        // 得到子单集合
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        List<DynamicObject> transferBatchEntryList;
        String currentEffectVersion = IFunctionVersionApplicationService.getInstance().getCurrentEffectVersion("hdm_transferapply");
        // A version of "0" builds hdm_transferbatchentry objects. Any other value, including null,
        // builds hdm_transferapply objects.
        if("0".equals(currentEffectVersion)){
            transferBatchEntryList = convertTransferList(batchTransferBill, transferBillCollection, "hdm_transferbatchentry");
        } else {
            transferBatchEntryList = convertTransferList(batchTransferBill, transferBillCollection, "hdm_transferapply");
        }
        // 子单校验
        OperateOption operateOption = OperateOption.create();
        // Validation-only save in batch mode. The batch bill's primary key is passed as text under
        // mid.
        operateOption.setVariableValue("onlyvalidate", "true");
        operateOption.setVariableValue("menuflag", "batch");
        // 批量划转单Id
        operateOption.setVariableValue("mid", batchTransferBill.getPkValue().toString());
        OperationResult operationResult = OperationServiceUtil.localInvokeOperation(transferBatchEntryList.toArray(new DynamicObject[0]), "save", operateOption);
        // Entry errors and successes are merged into this operation's result, keyed to the batch
        // bill's primary key.
        OperationServiceUtil.batchInvokeEntryOperationResultHandle(getOperationResult(), operationResult, batchTransferBill.getPkValue());
        if(!operationResult.isSuccess()) {
            // If any entry fails, the batch save is cancelled, so the defaults in
            // beginOperationTransaction are not applied.
            args.setCancel(true);
        }
    }

    /**
     * Builds one empty object of the target entity per entry and copies the entry's fields into
     * it. It then sets id to the entry id so the validated objects share the rows' primary keys,
     * billstatus to entrybillstatus or "A" when that is empty, and org to the batch bill's org.
     */
    private List<DynamicObject> convertTransferList(DynamicObject batchTransferBill, DynamicObjectCollection transferBillCollection, String entityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        List<DynamicObject> transferList = Lists.newArrayListWithExpectedSize(transferBillCollection.size());
        // 子单属性写入, 主单需要获取到属性, 如果为空就默认写入
        for(DynamicObject dy : transferBillCollection) {
            DynamicObject transferObj = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dy, transferObj);
            transferObj.set("id", dy.get("id"));
            if (StringUtils.isNotEmpty(dy.getString("entrybillstatus"))) {
                transferObj.set("billstatus", dy.get("entrybillstatus"));
            } else {
                transferObj.set("billstatus", "A");
            }
            transferObj.set("org", batchTransferBill.get("org"));
            transferList.add(transferObj);
        }
        return transferList;
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Reads the first bill without a length check. Only a null element leads to an early
        // return.
        DynamicObject batchTransferBill = dataEntities[0];
        if(batchTransferBill == null) {
            return;
        }
        DynamicObjectCollection transferBillCollection = batchTransferBill.getDynamicObjectCollection("entryentity");
        String billstatus = batchTransferBill.getString("billstatus");
        for(DynamicObject transferBill : transferBillCollection) {
            // Each status default below is applied only when the value is empty, so values already
            // on a re-saved entry are kept.
            if(StringUtils.isEmpty(transferBill.getString("entrybillstatus"))) {
                transferBill.set("entrybillstatus", "A");
            }
            if(HRStringUtils.isEmpty(transferBill.getString("transferinstatus"))) {
                transferBill.set("transferinstatus", TransferInStatusEnum.transferInInit.getApproveStatus());
            }
            if(HRStringUtils.isEmpty(transferBill.getString("transferoutstatus"))) {
                transferBill.set("transferoutstatus", TransferOutStatusEnum.transferOutInit.getApproveStatus());
            }
            // Every save sets the employee group to this fixed id, overwriting any existing value.
            transferBill.set("ba_a_empgroup", 1010L);
            if(StringUtils.isEmpty(transferBill.getString("transferstatus"))) {
                transferBill.set("transferstatus", TransferStatusEnum.TO_TRANSFER.getStatus());
            }
            // A batch status of "G" forces every entry to TRANSFERING and entrybillstatus "G",
            // overriding the defaults set just above.
            if(billstatus.equals("G")) {
                transferBill.set("transferstatus", TransferStatusEnum.TRANSFERING.getStatus());
                transferBill.set("entrybillstatus", "G");
            }
            // The effect status is reset to "0" on every save, whatever it held before.
            transferBill.set("transfereffectstatus", "0");
            //将批量划转调出组织赋值到划转申请单的调出单位组织
            transferBill.set("amainorg", batchTransferBill.get("org"));
            //划转申请单的来源单据设值为0
            transferBill.set("originator", "0");
            //划转申请单的划转阶段设值为0
            transferBill.set("transferstage", "0");
            // 异动组织、异动岗位、任职行政组织需要把其boid赋值到对应的字段中
            for (String fieldName : FIELDLIST) {
                DynamicObject fieldDy = transferBill.getDynamicObject(fieldName);
                // A missing reference is skipped, so its bo_id field keeps any earlier value.
                if (fieldDy == null) {
                    continue;
                }
                transferBill.set(fieldName + "bo_id", fieldDy.getLong("boid"));
            }
        }
    }

}
