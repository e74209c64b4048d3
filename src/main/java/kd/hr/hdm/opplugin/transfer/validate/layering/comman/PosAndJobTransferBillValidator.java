/*
 * Rejects a transfer bill when the same employee already has another in-progress transfer bill for
 * the same organization. The match is either the same preferred position, or the same job with no
 * preferred position. Employee ids from all bills drive one lookup of in-progress bills, which are
 * grouped by employee, and each bill is compared only against its own employee's group.
 * In-progress bills sharing the operation's mid variable are excluded, and so is the bill itself,
 * by id.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.application.transfer.service.ITransferBillApplicationService;

/**
 * @description: 业务规则！
 * 检测到单据的首选职位/首选岗位组织存在相同任职组织+相同首选职位/相同任职组织+相同岗位+无首选职位的在途调动单据时，
 * 提示“已存在相同岗位/职位的调动单据，请重新调整。”
 */
public class PosAndJobTransferBillValidator extends AbstractTransferLayeringBaseValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields=super.preparePropertys();
		fields.add("aposition");//首选职位
		fields.add("ajob");//首选岗位
		fields.add("bb_em_tid");//人员
		fields.add("aorg");//调入任职组织
		return fields;
	}

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<Object> empIdList = this.getEmpIdList(dataEntities);
		if(CollectionUtils.isEmpty(empIdList)){
			return;
		}
		// mid and ba_po_position are selected because the matching below reads them from each
		// in-progress bill.
		String selectProperties="id,bb_em_tid.id,ba_po_adminorg.boid,ba_po_position,ba_po_position.boid,ba_po_job.boid, mid";
		DynamicObject[] onTheWayBills = ITransferBillApplicationService.getInstance().listOnTheWayBillsByEmpId(selectProperties, empIdList);
		if(HRArrayUtils.isEmpty(onTheWayBills)){
			return;
		}
		String msg=ResManager.loadKDString(
			"已存在相同岗位/职位的调动单据，请重新调整。",
			"PosAndJobTransferBillValidator_0", "hr-hdm-opplugin", new Object[0]);
		Map<Long,List<DynamicObject>> groupByEmpId=Arrays.stream( onTheWayBills ).collect( Collectors.groupingBy(bill->bill.getLong("bb_em_tid.id")));

		String mid = this.getOption().getVariableValue("mid", "0");
		// Long.parseLong throws NumberFormatException if the mid variable is not numeric; when the
		// variable is absent it defaults to 0.
		long midId = Long.parseLong(mid);

		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject billDy = dataEntity.getDataEntity();
			long pkId = billDy.getLong("id");
			long currPositionId = billDy.getLong("aposition.boid");
			long currJobId = billDy.getLong("ajob.boid");
			long billEmpId = billDy.getLong("bb_em_tid.id");
			List<DynamicObject> otherWayBillList = groupByEmpId.get(billEmpId);
			if (CollectionUtils.isEmpty( otherWayBillList )){
				return;
			}
			long currOrg = billDy.getLong("aorg.boid");
			// A bill with no organization (boid 0) cannot match either rule, so it passes.
			if (currOrg == 0){
				return;
			}
			// 当检测到存在相同组织+相同首选职位
			if (currPositionId != 0){
				// Example: bill 10 for organization 5 and position 7 fails if an in-progress bill
				// 11 with a different mid also has organization 5 and position 7; bill 10 itself
				// is ignored.
				boolean anyMatch = otherWayBillList.stream().anyMatch(onTheWayBill ->  onTheWayBill.getLong("id") != pkId && onTheWayBill.getLong( "mid" ) != midId &&
					currOrg == onTheWayBill.getLong("ba_po_adminorg.boid") && currPositionId == onTheWayBill.getLong("ba_po_position.boid"));
				if (anyMatch){
					this.addErrorMessage(dataEntity, msg);
					// Returning here gives a bill that matches both rules one message, not two.
					return;
				}
			}
			// 当检测到存在相同组织+相同岗位+无首选职位
			if(currJobId != 0){
				// The job rule counts only in-progress bills whose ba_po_position is empty, so a
				// bill with a position is judged by the position rule alone.
				boolean anyMatch = otherWayBillList.stream().anyMatch(onTheWayBill ->  onTheWayBill.getLong("id") != pkId && onTheWayBill.getLong( "mid" ) != midId &&
					HRObjectUtils.isEmpty( onTheWayBill.get("ba_po_position") ) &&
					currOrg == onTheWayBill.getLong("ba_po_adminorg.boid") && currJobId == onTheWayBill.getLong("ba_po_job.boid"));
				if (anyMatch){
					this.addErrorMessage(dataEntity, msg);
				}
			}
		});
	}

	private List<Object> getEmpIdList(ExtendedDataEntity[] dataEntities) {
		List<Object> empIdList=Lists.newArrayListWithCapacity( 10 );
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			Long empId=dataEntity.getDataEntity().getLong("bb_em_tid.id");
			empIdList.add(empId);
		});
		return empIdList;
	}

}
