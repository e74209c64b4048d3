/*
 * Rechecks the staffing quota when the effective date of a transfer bill is edited. validate loads
 * the stored copy of every bill in one query, keyed by id, and compares each stored date with the
 * incoming date after formatting both with the same formatter. Only bills whose formatted dates
 * differ go to the staff service, one bill per request, in update mode. A missing response adds a
 * service error to that bill, and a result that does not allow the move adds its reasons as the
 * bill's error.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hdm.business.application.transfer.dto.TransferStaffVO;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStaffEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;

/**
 * 指标制
 * 【场景】人员编制指标用完之后依旧可以调动，但调动的生效日期重新调整后，
 * 可能用完导致无法调动，此时要给提示。
 */
public class TransferConfirmStaffValidator extends AbstractTransferLayeringBaseValidator {

    private static final Log LOG = LogFactory.getLog(TransferConfirmStaffValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Keeps the base set and adds the employee id and the effective date, so both are loaded
        // on the incoming bills before validate reads them.
        Set<String> fields = super.preparePropertys();
        fields.add("bb_em_tid.id");
        fields.add("b_effectivedate");
        return fields;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        List<Object> idList = getIdList(dataEntities);
        // One query serves all bills and fetches only the stored effective date and id; the map
        // then lets the loop find each stored copy without another query.
        Map<Long, DynamicObject> transferBillMap = getTransferBillsByIdList(idList, "b_effectivedate,id");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject transferBill = dataEntity.getDataEntity();
            DynamicObject transferBillDB = transferBillMap.get(transferBill.getLong("id"));

            Date beforeDate = transferBillDB.getDate("b_effectivedate");
            Date afterDate = transferBill.getDate("b_effectivedate");

            String beforeDateString = TransferCommonUtil.formatDate.apply(beforeDate);
            String afterDateString = TransferCommonUtil.formatDate.apply(afterDate);

            LOG.info("validateStaff#beforeDateString:{},afterDateString:{}", beforeDateString, afterDateString);

            // The dates are compared as formatted strings, so two Date values that format the same
            // count as unchanged and skip the quota call.
            if (!beforeDateString.equals(afterDateString)) {
                //生效日期有变化,进行校验编制指标
                StaffResponse<StaffQueryOutParamMap> staffUseInfoDetail = TransferStaffService.getInstance().getStaffUseInfoDetail(TransferStaffEnum.UPDATE.name(),
                        Collections.singletonList(transferBill));
                // A null response or null data is reported on this bill only, and the loop moves
                // on, so one failed lookup does not stop the other bills from being checked.
                if (staffUseInfoDetail == null || staffUseInfoDetail.getData() == null){
                    addErrorMessage(dataEntity, ResManager.loadKDString("编制查询接口异常，请联系管理员。",
                            "TransferApprovalAgreeValidator_0", "hr-hdm-opplugin", new Object[0]));
                    continue;
                }

                StaffQueryOutParamMap staffUseInfoDetailData = staffUseInfoDetail.getData();
                // The result is looked up with the key built from the same bill that was sent,
                // since each request carried only this one bill.
                StaffQueryOutParam staffQueryOutParam = staffUseInfoDetailData.get(TransferStaffVO.getQueryStaffKey(transferBill));
                boolean allow = staffQueryOutParam.isAllow();
                if (!allow) {
                    //编制不足,不能调动
                    addErrorMessage(dataEntity, String.join(";", staffQueryOutParam.getReasonList()));
                    continue;
                }

            }


        }

    }

    private Map<Long, DynamicObject> getTransferBillsByIdList(List<Object> idList, String selectProperties) {
        // An empty map is returned when the query finds no rows; otherwise this map is replaced by
        // the collected one.
        Map<Long, DynamicObject> transferBillMap = Maps.newHashMapWithExpectedSize(16);
        QFilter qFilters = new QFilter("id", "in", idList);
        DynamicObject[] transferbills = ITransferBillService.getInstance().query(selectProperties, new QFilter[]{qFilters});
        if (HRArrayUtils.isEmpty(transferbills)) {
            return transferBillMap;
        }
        transferBillMap = Arrays.stream(transferbills)
                .collect(Collectors.toMap(transferBill -> transferBill.getLong("id"), v -> v));

        return transferBillMap;
    }

}
