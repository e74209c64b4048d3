/*
 * Runs inside the operation transaction and winds back unplanned part-time bills. It reloads the
 * selected bills from hdm_baseparttimebill by id and keeps those whose billstatus is in the listed
 * set. It then rewrites each bill's status fields according to its current billstatus. Bills in B,
 * D or G first get a terminate operation dispatched against hdm_parttimeapplybill. All kept bills
 * are saved in one update at the end, so if any terminate call throws, the loop stops and nothing
 * is saved.
 */
package kd.hr.hdm.opplugin.parttime;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeApplyRepository;

/**
 * 计划外兼职撤销之后
 */
public final class PartTimeAfterRollbackOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PartTimeAfterRollbackOp.class);
    /**
     * These are the bill statuses the rollback acts on; bills in any other status are skipped.
     * Each code here has its own branch in dealQuit.
     */
    private static final List<String> EFFECTIVESTATUS_COLLECTIONS = Arrays.asList("A", "B", "C", "G", "D");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // These keys make the fields load on the operation's entities, although the transaction
        // step only reads id from them and reloads the bills itself.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("id");
        fieldKeys.add("parttimestatus");
        fieldKeys.add("blaborrelstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        LOG.info("PartTimeAfterRollbackOp beginOperationTransaction start");

        DynamicObject[] dataEntities = args.getDataEntities();
        // Only the ids are taken from the operation entities. The bills that get changed and saved
        // are the fresh copies loaded below, not args' entities.
        List<Long> idList = Arrays.stream(dataEntities)
            .map(dy -> dy.getLong("id"))
            .collect(Collectors.toList());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hdm_baseparttimebill");
        // One query loads the whole batch. An id with no stored bill just drops out.
        DynamicObject[] billDys =
            serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", idList)});

        // 有效的计划外兼职单
        List<DynamicObject> billList = Arrays.stream(billDys)
                .filter(dy -> EFFECTIVESTATUS_COLLECTIONS.contains(dy.getString("billstatus")))
                .collect(Collectors.toList());

        for (DynamicObject partTimeDy : billList) {
            // 1080L is passed through unchanged and is written into blaborrelstatus only for bills
            // in status A.
            dealQuit(partTimeDy, 1080L);
        }

        // Every kept bill is saved, including C bills whose parttimestatus was not 0 and so were
        // not changed.
        ParttimeApplyRepository.getInstance().update(billList.toArray(new DynamicObject[0]));
        LOG.info("PartTimeAfterRollbackOp beginOperationTransaction end");
    }

    /**
     * Changes the bill in memory only; the caller's batch update saves it.
     */
    private void dealQuit(DynamicObject parttimeApplyBill, Object laborRelStatusId) {
        String billStatus = parttimeApplyBill.getString("billstatus");
        LOG.info("dealQuit begin: the billId is : [{}], the billStatus is : [{}]", parttimeApplyBill.getString("id"),
            billStatus);
        // Worked cases: B, D or G leads to a terminate and then billstatus F. C with
        // parttimestatus 0 leads to parttimestatus -1; any other C is left as is. A sets
        // blaborrelstatus, billstatus F and parttimestatus -1. The caller's filter only passes
        // these five codes, so a null status never reaches this switch.
        switch (billStatus) {
            case "B":
            case "D":
            case "G":
                // 工作流作废
                invokeTerminate(parttimeApplyBill.get("id"));
                parttimeApplyBill.set("billstatus", "F");
                return;
            case "C":
                // 兼职状态为 0 时置为 -1
                if ("0".equals(parttimeApplyBill.getString("parttimestatus"))) {
                    parttimeApplyBill.set("parttimestatus", "-1");
                }
                return;
            case "A":
                parttimeApplyBill.set("blaborrelstatus", laborRelStatusId);
                parttimeApplyBill.set("billstatus", "F");
                parttimeApplyBill.set("parttimestatus", "-1");
            default:

        }
    }

    /**
     * Dispatches the terminate operation for one bill id through OperationService in the hdm app,
     * with the ignoreValidation option set to true.
     */
    private void invokeTerminate(Object billId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("isListViewOp4Mutex", String.valueOf(false));
        operateOption.setVariableValue("bos_support_bigdata_aysn", String.valueOf(true));
        operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", "hdm");
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        try {
            // Any failure is logged and rethrown as a KDException with systemError, so the
            // surrounding transaction fails.
            Object result = DispatchServiceHelper.invokeBOSService("hdm", OperationService.class.getSimpleName(),
                "invokeOperation",
                new Object[] {"terminate", "hdm_parttimeapplybill", new Object[] {billId}, operateOption});
            LOG.info("abandonWorkFlow end , the billId is :[{}], invoker result is : [{}]", billId, result);
        } catch (Exception exception) {
            LOG.info("abandonWorkFlow error, the exception msg is :[{}]", exception);
            throw new KDException(exception, BosErrorCode.systemError);
        }

    }
}
