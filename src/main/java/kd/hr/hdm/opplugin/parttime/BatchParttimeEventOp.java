/*
 * Handles submit and workflow events on batch part-time transfer bills by setting a status on the
 * batch bill and copying it to its part-time application bills, skipping applications whose
 * parttimestatus is already "-1". unsubmit gives A, audit and wfauditpass give C, wfrejecttosubmit
 * gives G, and wfauditnotpass gives E with parttimestatus "-1". On audit pass, the bills returned
 * by the service are kept in effectBillArray during the transaction.
 * afterExecuteOperationTransaction then reloads them and runs "effect", so that field carries
 * state from one callback to the next. Unsubmit, not-pass and reject also discard affiliation
 * records.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.application.parttime.service.IParttimeBillService;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeBatchRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;

/**
 * 批量兼职转任调动状态事件
 */
public final class BatchParttimeEventOp extends HRDataBaseOp{

    /**
     * 待生效的兼职申请单
     */
    private DynamicObject[] effectBillArray;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // The base op's properties are not requested here, so only these batch fields are added by
        // this plugin.
        List<String> fieldKeys = event.getFieldKeys();
        // 添加批量调动单相关字段
        fieldKeys.addAll(Arrays.asList("id", "billstatus", "entryentity", "issubmit"));
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] batchPartBills = e.getDataEntities();
        String operateKey = e.getOperationKey();
        // Any other operation key leaves both the batch bills and the applications unchanged.
        switch (operateKey) {
            case "unsubmit":
                unSubmit(batchPartBills);
                break;
            case "wfauditpass":
            case "audit":
                List<DynamicObject> effectBills = auditPass(batchPartBills);
                // Kept for the after-transaction phase, which is the only reader and uses it only
                // for these same two keys.
                effectBillArray = effectBills.toArray(new DynamicObject[0]);
                break;
            case "wfrejecttosubmit":
                auditReject(batchPartBills);
                break;
            case "wfauditnotpass":
                auditDisagree(batchPartBills);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] batchBills = e.getDataEntities();
        List<DynamicObjectCollection> entryEntities = Arrays.stream(batchBills).map(batchBill -> batchBill.getDynamicObjectCollection("entryentity"))
                .collect(Collectors.toList());
        // Every row id of every batch bill is gathered, but the list is used only in the reject
        // case.
        List<Long> pkValueList = new ArrayList<>();
        entryEntities.forEach(entryEntity ->
                entryEntity.forEach(partBill -> pkValueList.add(partBill.getLong("id")))
        );
        switch (e.getOperationKey()) {
            case "wfrejecttosubmit":
                // 作废被驳回的兼职申请单的任职经历
                IParttimeBillService.getInstance().discardAffRecord(pkValueList);
                break;
            case "wfauditpass":
            case "audit":
                // 批量兼职申请单审批通过后，对兼职申请单执行生效操作
                Set<Long> effectBillIds = Arrays.stream(effectBillArray)
                        .map(dy-> dy.getLong("id"))
                        .collect(Collectors.toSet());
                DynamicObject[] effectBills = ParttimeApplyRepository.getInstance().load(
                        new QFilter("id", "in", effectBillIds).toArray());
                OperationServiceUtil.localInvokeOperation(effectBills, "effect", false);
                break;
            default:
                break;
        }


    }

    /**
     * 撤销提交
     * @param batchPartBills  批量兼职转任单
     */
    private void unSubmit(DynamicObject[] batchPartBills) {
        List<Long> partBillIds = new ArrayList<>(batchPartBills.length);
        List<Long> batchPartBillIdList =
                Arrays.asList(batchPartBills).stream().map((batchPartBill) -> batchPartBill.getLong("id")
                ).collect(Collectors.toList());
        // 查询批量兼职调动单
        DynamicObject[] batchPartBillArr
                = ParttimeBatchRepository.getInstance().query("id ,entryentity.affrecord", batchPartBillIdList);
        Map<Long, DynamicObject> batchPartBillMap = Arrays.asList(batchPartBillArr)
                .stream().collect(Collectors.toMap(batchPartBill -> batchPartBill.getLong("id"), batchPartBill -> batchPartBill, (first, second) -> first));
        Arrays.stream(batchPartBills).forEach((batchBill) -> {
            Long batchBillId = batchBill.getLong("id");
            DynamicObject batchPartBill = batchPartBillMap.get(batchBillId);
            DynamicObjectCollection entryEntity = batchPartBill.getDynamicObjectCollection("entryentity");
            if (null != entryEntity && entryEntity.size() >= 0) {
                for (DynamicObject partBill : entryEntity) {
                    // All row ids go to the discard list, whatever their parttimestatus.
                    partBillIds.add(partBill.getLong("id"));
                }
            }
            // The batch bill returns to A with issubmit "0". Its applications become A with
            // parttimestatus unchanged and are saved once per batch bill.
            batchBill.set("billstatus", "A");
            batchBill.set("issubmit", "0");
            DynamicObject[] bills = setParttimeBillStatusByBatchPart(batchBill, "A", null);
            ParttimeApplyRepository.getInstance().update(bills);
        });
        IParttimeBillService.getInstance().discardAffRecord(partBillIds);
    }

    /**
     * 审批不通过
     * @param batchPartBills  批量兼职转任单
     */
    private void auditDisagree(DynamicObject[] batchPartBills) {
        // Applications become E with parttimestatus "-1". Only the ones actually updated, not
        // those already at "-1", have their affiliation records discarded.
        List<Long> partBillIds = new ArrayList<>(batchPartBills.length);
        Arrays.stream(batchPartBills).forEach((batchBill) -> {
            batchBill.set("billstatus", "E");
            DynamicObject[] bills = setParttimeBillStatusByBatchPart(batchBill, "E", "-1");
            // 更新兼职申请单
            ParttimeApplyRepository.getInstance().update(bills);
            partBillIds.addAll(Arrays.stream(bills)
                    .map(bill -> bill.getLong("id"))
                    .collect(Collectors.toList()));
        });
        IParttimeBillService.getInstance().discardAffRecord(partBillIds);
    }

    /**
     * 设置兼职申请单的单据状态和兼职状态，跳过兼职状态已为-1的单据
     * @param batchPart   批量兼职转任单
     * @param targetBillStatus    目标单据状态
     * @param parttimeStatus  目标兼职状态，为空时不修改
     * @return  兼职申请单
     */
    private DynamicObject[] setParttimeBillStatusByBatchPart(DynamicObject batchPart, String targetBillStatus,
                                                             String parttimeStatus) {
        // Applications are loaded from the row pk values, those at "-1" are dropped, and the rest
        // get the target status. For example, with 3 rows of which one is "-1", two bills are
        // returned. A null or empty parttimeStatus leaves parttimestatus as it was.
        DynamicObjectCollection entryEntity = batchPart.getDynamicObjectCollection("entryentity");
        DynamicObject[] bills = getParttimeBillById(entryEntity);
        List<DynamicObject> billList = new ArrayList<>(Arrays.asList(bills));
        Iterator<DynamicObject> iterator = billList.iterator();
        while (iterator.hasNext()) {
            DynamicObject bill = iterator.next();
            String orginParttimeStatus = bill.getString("parttimestatus");
            if ("-1".equals(orginParttimeStatus)) {
                iterator.remove();
                continue;
            }
            bill.set("billstatus", targetBillStatus);
            if (HRStringUtils.isNotEmpty(parttimeStatus)) {
                bill.set("parttimestatus", parttimeStatus);
            }
        }
        // The returned array contains only the changed bills; callers save or pass on exactly
        // these.
        return billList.toArray(new DynamicObject[0]);
    }

    /**
     * 审批通过
     * @param batchPartBills   批量兼职转任单
     */
    private List<DynamicObject> auditPass(DynamicObject[] batchPartBills) {
        List<DynamicObject> effectBills = new ArrayList<>();
        Arrays.stream(batchPartBills).forEach((batchBill) -> {
            // Here the applications are not saved directly. The status-set bills go to
            // auditPassEvent, and the bills it returns become the list that is put into effect
            // later.
            batchBill.set("billstatus", "C");
            DynamicObject[] bills = setParttimeBillStatusByBatchPart(batchBill, "C", null);
            DynamicObject[] billsToEffect = IParttimeBillService.getInstance().auditPassEvent(bills);
            effectBills.addAll(Arrays.asList(billsToEffect));
        });
        return effectBills;
    }

    /**
     * 审批驳回
     *
     * @param batchPartBills   批量兼职转任单
     */
    private void auditReject(DynamicObject[] batchPartBills) {
        Arrays.stream(batchPartBills).forEach((batchBill) -> {
            // Affiliation records for a reject are discarded in afterExecuteOperationTransaction,
            // not here.
            batchBill.set("billstatus", "G");
            DynamicObject[] bills = setParttimeBillStatusByBatchPart(batchBill, "G", null);
            ParttimeApplyRepository.getInstance().update(bills);
        });
    }


    /**
     * 根据批量调整中的明细获取兼职申请单
     * @param entryEntity  批量兼职转任单明细
     * @return  兼职申请单
     */
    private DynamicObject[] getParttimeBillById(DynamicObjectCollection entryEntity) {
        // The row pk values are used as application bill ids in an "in" filter.
        List<Object> pkValueIdList = entryEntity.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", pkValueIdList);
        return ParttimeApplyRepository.getInstance().load(new QFilter[]{qFilter});
    }

}
