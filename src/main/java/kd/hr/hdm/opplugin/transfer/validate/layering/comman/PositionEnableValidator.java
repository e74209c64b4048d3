/*
 * Blocks a transfer when the bill's position (ba_po_position) is disabled as of now. validate
 * first collects the position numbers of all bills through getNumberList. getPositionMap then
 * resolves them in one external call into a map from number to enable value. Finally each bill's
 * number is looked up, and any enable value other than "1" produces an error. Both steps return
 * early when nothing is found, and no bill is flagged in that case.
 */
package kd.hr.hdm.opplugin.transfer.validate.layering.comman;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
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
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hdm.business.infrastructure.client.hbpm.PositionExternalService;

/**
 * @Description 校验调动岗位启用状态
 */
public class PositionEnableValidator extends AbstractTransferLayeringBaseValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fields = super.preparePropertys();
		fields.add("aposition");
		return fields;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<String> positionNumbers = getNumberList(dataEntities);
		if(CollectionUtils.isEmpty(positionNumbers)){
			return;
		}
		Map<String, String> positionMap = getPositionMap(positionNumbers);
		if(HRMapUtils.isEmpty(positionMap)){
			return;
		}
		String operationName = getOperationName();

		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject positionDy = dataEntity.getDataEntity().getDynamicObject("ba_po_position");
			if(HRObjectUtils.isEmpty(positionDy)){
				return;
			}
			String number = positionDy.getString("number");
			String enable = positionMap.get(number);
			// A number missing from the map (null) passes; only a known value other than "1"
			// fails.
			if(null != enable && !"1".equals(enable)) {
				String msg = String.format(ResManager.loadKDString("%1$s失败，岗位%2$s已禁用，请进行修改。", "PositionEnableValidator_0",
						"hr-hdm-opplugin"), operationName, number);
				addErrorMessage(dataEntity, msg);
			}
		});
	}

	private Map<String, String> getPositionMap(List<String> positionNumbers){
		Map<String, String> positionMap = Maps.newHashMapWithExpectedSize(16);
		// Queries position history by number, effective at the current moment, and asks only for
		// the enable and number fields.
		HrApiResponse<List<DynamicObject>> hrApiResponse = PositionExternalService.getInstance().queryPositionHisByNumber(new ArrayList<>(positionNumbers), new Date(), String.join(",",Lists.newArrayList("enable","number")));
		List<DynamicObject> positionHisSimpleData = hrApiResponse.getData();
		// An unsuccessful response or empty data leaves the map empty, which makes validate skip
		// every bill.
		if(hrApiResponse.isSuccess() && CollectionUtils.isNotEmpty(positionHisSimpleData)){
			// When numbers repeat, the first row's enable value is kept.
			positionMap = positionHisSimpleData.stream()
			.collect(Collectors.toMap(position -> position.getString("number"),
					position -> position.getString("enable"), (first, second) -> first));
		}
		return positionMap;
	}

	private List<String> getNumberList(ExtendedDataEntity[] dataEntities){
		List<String> positionNumbers = Lists.newArrayListWithCapacity(10);
		Arrays.stream(dataEntities).forEach(dataEntity -> {
			DynamicObject positionDy = dataEntity.getDataEntity().getDynamicObject("ba_po_position");
			// Bills without a position contribute nothing, and the same number can be collected
			// more than once.
			if(HRObjectUtils.isEmpty(positionDy)){
				return;
			}
			positionNumbers.add(positionDy.getString("number"));
		});
		return positionNumbers;
	}
}
