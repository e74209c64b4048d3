/*
 * Shared base for batch registration operations on the batch bill. It loads the batch header
 * fields and the entry fields that subclasses need. It also offers three helpers. The first runs a
 * named operation on the referenced hdm_regbasebill bills and turns any failure into a single
 * exception. The second reloads the full registration bills for a collection of rows. The third
 * drops rejected bills. Subclasses choose how these are combined.
 */
package kd.hr.hdm.opplugin.web.reg.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hdm.business.domain.reg.service.bill.IRegBillService;
import kd.sdk.hr.hdm.common.enums.reg.RegBusinessStatusEnum;

/**
 * @description: 批量登记事件,插件基类
 */
public abstract class BatchRegEventOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(BatchRegEventOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Header fields and entryentity sub-fields are both listed, so the entry rows carry
        // status, sync status, bill number and employee when subclasses read them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(Arrays.asList("id", "auditstatus", "billstatus", "entryentity", "issubmit",
                "termreason", "termuser", "termdate", "entryentity.bb_em_tid", "entryentity.entrybillstatus",
                "entryentity.regstatus", "entryentity.regstatus", "entryentity.syncstatus", "entryentity.regbilltype",
                "entryentity.preactualdate", "entryentity.ebillno"));
    }

    /**
     * 调用单个登记事件操作，失败时抛出各单据的错误信息
     */
    protected static void invokeSingleBillOp(DynamicObject[] regBills, String op) {
        // 调用登记单据的单个登记事件提交
        Object[] ids = Arrays.stream(regBills).map(item -> item.getLong("id")).toArray();
        // Invokes the operation locally with a fresh default option, so nothing from the calling
        // operation's option is passed on.
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation(op,
                "hdm_regbasebill", ids, OperateOption.create());

        LOGGER.info("BatchRegEventOp.invoke.hdm_regbasebill.{}.ids：{},result={}", op, ids, operationResult);
        if (!operationResult.isSuccess()) {
            // Only OperateErrorInfo entries are kept, so other info types are left out of the
            // message. Example: two failing bills with messages A and B produce the text A, a
            // newline, then B.
            String allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo().stream()
                    .filter(info -> info instanceof OperateErrorInfo)
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            // Thrown even when the joined text is empty, that is, when the failure carried no
            // OperateErrorInfo entries.
            throw new KDBizException(allErrorOrValidateInfo);
        }
    }

    /**
     * 查询集合数据
     */
    protected DynamicObject[] getRegBillById(DynamicObjectCollection entries) {
        // The id of each row is used as the key to look up the registration bill.
        List<Object> pkValueIdList = entries.stream().map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // The id list is passed under the key id; the field list below names the registration bill
        // properties that subclasses read.
        Map<String, Object> param = new HashMap<>(16);
        param.put("id", pkValueIdList);
        return IRegBillService.getInstance().queryRegBill(param,
                "bb_em_tid,billno,b_effectivedate,affaction,preactualdate,ba_e_laborrelstatus,ba_e_laborreltype,"
                        + "trialstartdate,regbilltype,regcategory,regcomment,org,postponedate,probation,probationex,"
                        + "probationunit,termreason,termdate,termuser,preactualdate,regstatus,syncstatus,isexistsworkflow,"
                        + "modifytime,billstatus,errmsg_tag,affrecord,perchgstatus,perchgbizinfo_tag");
    }

    /**
     * 剔除登记状态为拒绝登记的单据
     */
    protected DynamicObject[] removeDepart(DynamicObject[] regBills) {
        List<DynamicObject> regBillList = new ArrayList<>(Arrays.asList(regBills));
        // Removes every bill whose regstatus equals the REJECT_REG code; the other bills keep
        // their order.
        regBillList.removeIf(regBill -> RegBusinessStatusEnum.REJECT_REG.getCode()
                .equals(regBill.getString("regstatus")));
        // Returns a new empty array when every bill was removed, so callers never receive null.
        if (regBillList.size() > 0) {
            return regBillList.toArray(new DynamicObject[0]);
        }
        return new DynamicObject[]{};
    }
}
