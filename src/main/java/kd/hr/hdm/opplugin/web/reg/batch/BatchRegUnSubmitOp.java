/*
 * Reverts batch registration bills that are under approval back to temporary storage. Inside the
 * transaction, each header gets the temporary status and issubmit "0". The header's entries are
 * resolved through getRegBillById and removeDepart, and the resulting registration bills are set
 * back to waiting-registration and temporary status, sent through "wfauditnotpass" and saved.
 * After the transaction, the registration bills are queried again by the entry primary keys, so
 * that the process sync ("1010") and the trace sync ("1040") run on the saved rows.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.reg.repository.RegBaseBillRepository;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBillStatusEnum;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * <p>
 * 批量登记-批量撤销OP
 * 登记审批中的单据,批量撤销.
 * </p>
 */
public final class BatchRegUnSubmitOp extends BatchRegEventOp {

    private static final Log LOGGER = LogFactory.getLog(BatchRegUnSubmitOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds the fields the header steps read or write, so the loaded entities carry the id, the
        // status, the entry rows and the submit flag.
        fieldKeys.addAll(Arrays.asList("id", "billstatus", "entryentity", "issubmit"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] batchRegBills = e.getDataEntities();
        unSubmit(batchRegBills);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction body, so the entries read here belong to headers that
        // unSubmit has already changed.
        DynamicObject[] batchBills = e.getDataEntities();
        List<DynamicObjectCollection> entryCollections = Arrays.stream(batchBills)
                .map(batchBill -> batchBill.getDynamicObjectCollection("entryentity"))
                .collect(Collectors.toList());
        // Flattens the entry rows of all headers into one list of primary keys, which the query
        // below uses as registration bill ids.
        List<Object> pkValueList = new ArrayList<>();
        entryCollections.forEach(
                entries -> entries.forEach(
                        entry -> pkValueList.add(entry.getPkValue())
                )
        );
        // Reloads the bills with a fixed field list instead of reusing the objects from unSubmit,
        // so the syncs work on stored values.
        DynamicObject[] regBills = RegBaseBillRepository.getInstance().query("bb_em_tid,billno,b_effectivedate,affaction,preactualdate,ba_e_laborrelstatus,ba_e_laborreltype,trialstartdate,regbilltype,regcategory,regcomment,org,postponedate,probation,probationex,probationunit,termreason,termdate,termuser,preactualdate,regstatus,syncstatus,isexistsworkflow,modifytime,billstatus,errmsg_tag,affrecord,perchgstatus,perchgbizinfo_tag",
                new QFilter[]{new QFilter("id", "in",pkValueList)});
        // The bills that removeDepart drops were not unsubmitted, so both syncs skip them too.
        regBills = removeDepart(regBills);
        IRegBillService.getInstance().syncRegProcess(regBills, RegBusinessStatusEnum.WAIT_REG.getCode());
        IRegBillService.getInstance().syncRegTrace(regBills, "1040");
    }

    /**
     * 批量撤销登记单
     */
    private void unSubmit(DynamicObject[] batchRegBills) {
        Arrays.stream(batchRegBills).forEach(batchRegBill -> {
            // The header status and issubmit change for every header, even when no registration
            // bill passes the length check below.
            batchRegBill.set("billstatus", RegBillStatusEnum.TEMPSTORAGE.getCode());
            batchRegBill.set("issubmit", "0");
            DynamicObjectCollection entryEntity = batchRegBill.getDynamicObjectCollection("entryentity");
            DynamicObject[] regBills = getRegBillById(entryEntity);
            // Only the removeDepart result gets new statuses, and an empty result skips both the
            // operation and the save for this header.
            DynamicObject[] updateRegBills = removeDepart(regBills);
            if(updateRegBills.length > 0){
                Arrays.stream(updateRegBills).forEach(regBill -> {
                    regBill.set("regstatus", RegBusinessStatusEnum.WAIT_REG.getCode());
                    regBill.set("billstatus", RegBillStatusEnum.TEMPSTORAGE.getCode());
                });
                // The single-bill operation is invoked before the bills are saved through the
                // repository.
                invokeSingleBillOp(updateRegBills,"wfauditnotpass");
                RegBaseBillRepository.getInstance().update(updateRegBills);
            }
        });
    }
}
