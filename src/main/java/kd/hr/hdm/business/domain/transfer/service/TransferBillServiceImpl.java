/*
 * Stateless singleton, used through INSTANCE, that fills derived fields of transfer bills in
 * memory and hands batch update and query to TransferBillRepository. setBMainOrg, setAMainOrg and
 * setTransferInAndOutApproveStatus only change the objects passed in, so the caller must save them
 * afterwards, for example through update. getOrgChargersWithOrgId reads organisation charge-person
 * records on its own and groups them by organisation.
 */
package kd.hr.hdm.business.domain.transfer.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.sdk.hr.hdm.common.enums.transfer.TransferOriginatorEnum;

final class TransferBillServiceImpl implements ITransferBillService {

    static final ITransferBillService INSTANCE = new TransferBillServiceImpl();

    /** 组织负责人：adminorg（组织）、chargeperson（负责人） */
    private static final String ORG_CHARGE_ENTITY = "haos_chargeperson";

    @Override
    public void update(List<DynamicObject> transferBills) {
        TransferBillRepository.getInstance().batchUpdate(transferBills);
    }

    @Override
    public void setBMainOrg(DynamicObject transferBill) {
        Object empOrg = transferBill.get("emporg");
        // Falls back to org when emporg is null; for example, emporg null and org X gives bmainorg
        // X.
        transferBill.set("bmainorg", empOrg != null ? empOrg : transferBill.get("org"));
    }

    @Override
    public void setAMainOrg(List<DynamicObject> transferBills) {
        transferBills.forEach(transferBill -> transferBill.set("amainorg", transferBill.get("org")));
    }

    @Override
    public void setTransferInAndOutApproveStatus(DynamicObject transferBill) {
        String originator = transferBill.getString("originator");
        // The out side takes precedence: stage TWO or an OUT originator makes the bill outgoing
        // even when originator would otherwise match IN.
        boolean out = TransferStageEnum.TWO.getName().equals(transferBill.getString("transferstage"))
                || TransferOriginatorEnum.OUT.getOriginator().equals(originator);
        boolean in = !out && TransferOriginatorEnum.IN.getOriginator().equals(originator);
        // If neither flag holds (another originator before stage TWO), both statuses are set to
        // approving; out sets only the out status, and in sets only the in status.
        if (!in) {
            transferBill.set("transferoutstatus", TransferOutStatusEnum.transferOutApproving.getApproveStatus());
        }
        if (!out) {
            transferBill.set("transferinstatus", TransferInStatusEnum.transferInApproving.getApproveStatus());
        }
    }

    @Override
    public Map<Long, List<DynamicObject>> getOrgChargersWithOrgId(List<Long> orgBoIds) {
        // Rows without a charge person are dropped, so an org with no charger is missing from the
        // map rather than mapped to an empty list; an org with several chargers keeps them all in
        // load order.
        return Arrays.stream(ORM.create().load(ORG_CHARGE_ENTITY,
                        new QFilter[]{new QFilter("adminorg.boid", "in", orgBoIds)}))
                .filter(row -> row.getDynamicObject("chargeperson") != null)
                .collect(Collectors.groupingBy(row -> row.getLong("adminorg.boid"),
                        Collectors.mapping(row -> row.getDynamicObject("chargeperson"),
                                Collectors.toCollection(ArrayList::new))));
    }

    @Override
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return TransferBillRepository.getInstance().query(selectFields, filters);
    }
}
