/*
 * Base class for the transfer-bill validators, built on the layering validator. It adds two
 * helpers. One collects the primary keys of the entities being validated. The other loads the
 * matching transfer bills in one query and indexes them by id. A subclass can chain the two to get
 * full bills for its batch.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.business.infrastructure.client.haos.TransferStaffService;
import kd.sdk.hr.common.validator.AbstractLayeringBaseValidator;

public abstract class AbstractTransferLayeringBaseValidator extends AbstractLayeringBaseValidator {
	protected List<Object> getIdList(ExtendedDataEntity[] dataEntities) {
		List<Object> idList = Lists.newArrayListWithCapacity(10);
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			Long pkId = dataEntity.getDataEntity().getLong("id");
			idList.add(pkId);
		});
		return idList;
	}

	/**
	 * Returns an empty map, not null, when the query finds nothing, so callers can look up ids
	 * without a null check.
	 */
	protected Map<Long, DynamicObject> getTransferBillsByIdList(List<Object> idList) {
		Map<Long, DynamicObject> transferBillMap = Maps.newHashMapWithExpectedSize(16);
		QFilter qFilters = new QFilter("id", "in", idList);
		DynamicObject[] transferbills = ITransferBillService.getInstance()
				.query(TransferStaffService.getInstance().getSelectProperties(), new QFilter[] { qFilters });
		if (HRArrayUtils.isEmpty(transferbills)) {
			return transferBillMap;
		}
		transferBillMap = Arrays.stream(transferbills).collect(Collectors.toMap(transferBill -> {
			return transferBill.getLong("id");
		}, v -> {
			return v;
		}));
		return transferBillMap;
	}
}
