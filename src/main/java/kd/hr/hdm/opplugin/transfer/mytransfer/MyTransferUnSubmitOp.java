/*
 * Withdraws submitted applications. It has the platform load the status, workflow, position and
 * organisation fields it uses, resets every selected bill to the initial workflow flag, the
 * initial stage, transfer status 0 and bill status A at the start of the transaction, and
 * afterwards releases staffing reservations for the bills that have an administrative
 * organisation.
 */
package kd.hr.hdm.opplugin.transfer.mytransfer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hdm.business.domain.transfer.repository.TransferBillRepository;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.hr.hdm.common.transfer.enums.TransferStageEnum;
import kd.hr.hdm.common.transfer.enums.WorkFlowFlagEnum;
import kd.hr.hdm.common.transfer.util.TransferPageHelperUtil;

/**
 * 撤回
 */
public final class MyTransferUnSubmitOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {

		List<String> fieldKeys = args.getFieldKeys();

		// Each key here is loaded so later steps can read or write it; aorg feeds the filter
		// applied after the transaction.
		fieldKeys.add("originator");
		//同意后表格字段
		fieldKeys.add("transferstatus");
		fieldKeys.add("transferstage");
		fieldKeys.add("transferinstatus");
		fieldKeys.add("transferoutstatus");
		fieldKeys.add("workflowflag");
		//历史调动数据字段
		fieldKeys.add("issubmit");
		//历史在职信息字段
		fieldKeys.add("bb_em_tid");
		fieldKeys.add("bb_po_tid");
		fieldKeys.add("ba_po_adminorg");
		fieldKeys.add("ba_po_position");
		fieldKeys.add("ba_po_job");
		fieldKeys.add("ba_e_laborreltype");
		fieldKeys.add("b_effectivedate");
		//调动后在职信息字段
		fieldKeys.add("bb_po_job");
		fieldKeys.add("bb_po_position");
		fieldKeys.add("bb_po_adminorg");
		fieldKeys.add("transferdate");
		//异动单据字段
		fieldKeys.add("billstatus");
		//行为
		fieldKeys.add("affaction");
		//行政组织
		fieldKeys.add("aorg");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {

		// The parent hook runs first, then the reset is applied to every selected bill, not only
		// the first.
		super.beginOperationTransaction(args);
		Arrays.stream(args.getDataEntities()).forEach(dataEntity -> {
			//流程标记改为初始值
			dataEntity.set("workflowflag", WorkFlowFlagEnum.INIT.getFlag());
			//调动阶段设为初始状态
			dataEntity.set("transferstage", TransferStageEnum.INIT.getName());
			//调动状态
			dataEntity.set("transferstatus", "0");
			//调动单据状态
			dataEntity.set("billstatus", "A");

		});
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		// Bills with aorg id 0 are dropped, so a bill without an administrative organisation never
		// triggers a release.
		List<Long> transferBillIds = Arrays.stream(dataEntities)
				.filter(dataEntity -> 0L != dataEntity.getLong("aorg.id"))
				.map(dataEntity -> dataEntity.getLong("id"))
				.collect(Collectors.toList());
		// The kept bills are queried again with the full single-bill field list, and the staff
		// service receives these queried objects, not the operation's own entities.
		DynamicObject[] transferBillArr = TransferBillRepository.getInstance()
                .query(TransferPageHelperUtil.getInstance().getSingleAllFieldsStr(), transferBillIds);
		// If the query returns nothing, the release call is skipped.
		if(HRArrayUtils.isNotEmpty(transferBillArr)){
			//释放人员预占
			TransferStaffService.getInstance().staffAbortOccupy(Arrays.asList(transferBillArr));
		}
	}

}
