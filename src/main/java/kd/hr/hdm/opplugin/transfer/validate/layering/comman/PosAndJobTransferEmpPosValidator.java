/*
 * Rejects a transfer bill when the employee holds another position relation, from
 * EmpposorgrelRepository, that is still open on the bill's effective date. The relation must be in
 * the same organization with either the same preferred position, or the same job and no position.
 * Relations are loaded once for all bills' employees and grouped by employee id. Each bill checks
 * only its own employee's relations, excluding the one referenced by bb_po_tid. The error names
 * the employee and the effective date as yyyy-MM-dd.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.domain.hpfs.repository.EmpposorgrelRepository;

/**
 * @description: 业务规则！
 * 1、检测到单据的首选职位/首选岗位组织存在相同任职岗位（单据的调动生效日期≤相应任职岗位的截止日期）,
 * 提示“XX在XXXX-XX-XX已存在相同岗位的任职，请重新调整。”
 * 2、检测到单据的首选职位/首选岗位组织存在相同任职岗位（任职仅存在职位场景，且单据的调动生效日期≤相应任职岗位的截止日期）, 提示“XX在XXXX-XX-XX已存在相同职位的任职，请重新调整。”
 */
public class PosAndJobTransferEmpPosValidator extends AbstractTransferLayeringBaseValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields=super.preparePropertys();
		fields.add("aposition");//首选职位
		fields.add("ajob");//首选岗位
		fields.add("bb_em_tid");//人员
		fields.add("aorg");//调入任职组织
		fields.add( "bb_po_tid" );//当前任职经历ID
		fields.add("b_effectivedate");//生效日期
		return fields;
	}

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		List<Long> empIdList = this.getEmpIdList(dataEntities);
		if(CollectionUtils.isEmpty(empIdList)){
			return;
		}
/* 员工任职岗位信息 */
		String selectProperties = "id,employee.id,adminorg.boid,position,position.boid,job.boid,enddate";
		DynamicObject[] expInfo = EmpposorgrelRepository.getEmpposorgrelsByEmpID(selectProperties, empIdList);
		if(HRArrayUtils.isEmpty(expInfo)){
			return;
		}
		Map<Long,List<DynamicObject>> groupByEmpId = Arrays.stream(expInfo).collect( Collectors.groupingBy(expDy->expDy.getLong("employee.id")));
		Arrays.stream(dataEntities).forEach(dataEntity -> {

			DynamicObject billDy = dataEntity.getDataEntity();
			//当前选择的首选岗位组织
			long currPositionId = billDy.getLong("aposition.boid");
			long currJobId = billDy.getLong("ajob.boid");

			long billEmpId = billDy.getLong("bb_em_tid.id");
			String employeeName = billDy.getString("bb_em_tid.name");
			//调动单据当前的任职经历ID
			long bbPoTid = billDy.getLong( "bb_po_tid.id" );
			//生效日期 不能为空
			Date effectDate = billDy.getDate( "b_effectivedate" );
			// Without an effective date neither rule can compare against enddate, so the bill
			// passes.
			if (effectDate == null){
				return;
			}
			String effectDateStr = HRDateTimeUtils.format( effectDate,"yyyy-MM-dd" );
			List<DynamicObject> empPosRelList = groupByEmpId.get(billEmpId);
			if (CollectionUtils.isEmpty( empPosRelList )){
				return;
			}
			long currOrg = billDy.getLong("aorg.boid");
			// An organization boid of 0 means there is no transfer-in organization, and the bill
			// passes.
			if (currOrg == 0){
				return;
			}
			// 当检测到存在相同组织+相同首选职位，单据的调动生效日期≤相应任职岗位的截止日期
			if (currPositionId != 0){
				// Example: an effective date on the last day of a relation still fails, because
				// compareTo returns 0 and the test is <= 0. A relation that ended the day before
				// passes.
				boolean anyMatch = empPosRelList.stream().anyMatch(empPosRelDy ->
					empPosRelDy.getLong("id")!= bbPoTid &&
					currOrg == empPosRelDy.getLong("adminorg.boid") &&
					currPositionId == empPosRelDy.getLong("position.boid") &&
					effectDate.compareTo(empPosRelDy.getDate( "enddate" )) <= 0
				);
				if (anyMatch){
					String msg = ResManager.loadKDString(
						"{0}在{1}已存在相同岗位的任职，请重新调整。",
						"PosAndJobTransferEmpPosValidator_0", "hr-hdm-opplugin",  new Object[]{employeeName, effectDateStr});
					this.addErrorMessage(dataEntity, msg);
					// Returning here gives a bill that matches both rules only the first message.
					return;
				}
			}
			// 当检测到存在相同组织+相同岗位+无首选职位 单据的调动生效日期≤相应任职岗位的截止日期
			if(currJobId != 0){
				// Only relations without a position take part, so relations with a position are
				// judged by the position rule alone.
				boolean anyMatch = empPosRelList.stream().anyMatch( empPosRelDy ->
					empPosRelDy.getLong("id")!= bbPoTid &&
						HRObjectUtils.isEmpty( empPosRelDy.get("position") ) &&
						currOrg == empPosRelDy.getLong("adminorg.boid")&& currJobId == empPosRelDy.getLong("job.boid") &&
						effectDate.compareTo(empPosRelDy.getDate( "enddate")) <= 0
				);
				if (anyMatch){
					String msg = ResManager.loadKDString(
						"{0}在{1}已存在相同职位的任职，请重新调整。",
						"PosAndJobTransferEmpPosValidator_1", "hr-hdm-opplugin",  new Object[]{employeeName, effectDateStr});
					this.addErrorMessage(dataEntity, msg);
				}
			}
		});
	}

	private List<Long> getEmpIdList(ExtendedDataEntity[] dataEntities) {
		// Each entity adds its bb_em_tid id, duplicates included, to the single repository query.
		List<Long> empIdList=Lists.newArrayListWithCapacity( 10 );
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			Long empId = dataEntity.getDataEntity().getLong("bb_em_tid.id");
			empIdList.add(empId);
		});
		return empIdList;
	}

}
