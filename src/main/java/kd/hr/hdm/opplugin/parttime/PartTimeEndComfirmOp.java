/*
 * Ends part-time posts for the selected position rows by creating or updating part-time end bills
 * and then making them take effect. Each row's end date and change-reason id come from a JSON
 * object keyed by the row id. In batch mode that object is passed in and kept to the rows that
 * passed the validator; otherwise it is built from single-value options. handleBatchBillData runs
 * first: it rewrites any end bills already linked to the rows and records those row ids in
 * existIds. handleNewBillData then skips those rows while it creates, numbers and saves new bills.
 * Finally updated bills run "effect" and new ones run "submiteffect", and billPkWithEmpPosRelIdMap
 * ties every bill id back to its row for result handling.
 */
package kd.hr.hdm.opplugin.parttime;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.parttime.service.helper.ParttimeServiceHelper;
import kd.hr.hdm.business.domain.parttime.repository.ParttimeEndRepository;
import kd.hr.hdm.business.domain.utils.OperationServiceUtil;
import kd.hr.hdm.opplugin.parttime.validator.EndPartConfirmValidator;
import kd.sdk.hr.hpfs.utils.RepositoryUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * @Description 批量结束兼职确认
 */
public final class PartTimeEndComfirmOp extends AbstractOperationServicePlugIn {

  /**
   * Shared logger for the start, end and timing messages below.
   */
  private static final Log LOG = LogFactory.getLog(PartTimeEndComfirmOp.class);

  @Override
  public void onAddValidators(AddValidatorsEventArgs args) {
    args.addValidator(new EndPartConfirmValidator());
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
    LOG.info("PartTimeEndComfirmOp.beforeExecuteOperationTransaction new start");
    // One stopwatch first times the bill update and save phase, then invokeOperationIfNeeded
    // resets and reuses it for each follow-up operation.
    StopWatch stopWatch = new StopWatch();
    stopWatch.start();

    DynamicObject[] dataEntities = args.getDataEntities();
    // These row ids keep the batch data to the rows that passed the validators, and key the
    // single-row data below, where the first id stands for the whole call.
    List<Long> empPosOrgRelIds =
            Arrays.stream(dataEntities).map(empPosRel -> empPosRel.getLong("id")).collect(Collectors.toList());

    // These three collections carry state from the save phase into the effect calls.
    // handleBatchBillData and handleNewBillData fill them.
    List<DynamicObject> existNowEffects = new ArrayList<>(10);
    Set<Long> existIds = new HashSet<>(dataEntities.length);
    Map<Long, Long> billPkWithEmpPosRelIdMap = Maps.newHashMapWithExpectedSize(16);

    JSONObject returnData = new JSONObject();

    // Batch mode needs option batchEndParttime equal to "1" and a returnData string. That string
    // holds a JSON object mapping each row id, as text, to an object with partenddate and
    // affactionId.
    OperateOption option = getOption();
    // 如果是批量结束兼职，取returnData参数
    if (getOption().containsVariable("batchEndParttime") &&
            getOption().getVariableValue("batchEndParttime").equals("1") ) {

      String returnDataStr = option.getVariableValue("returnData", "");
      returnData = JSONObject.parseObject(returnDataStr);
      // Rows refused by the validator are not among the data entities: their end bills stay as
      // they are.
      returnData.keySet().removeIf(key -> !empPosOrgRelIds.contains(Long.parseLong(key)));
    } else {
      // 如果是单个结束兼职，构建returnData参数
      JSONObject data = new JSONObject();
      String partEndDateStr = option.getVariableValue("partenddate", "");
      String affactionIdStr = option.getVariableValue("affactionId", "");
      data.put("partenddate", partEndDateStr);
      data.put("affactionId", affactionIdStr);
      // Only the first row gets a key, so in this mode the options describe one row and any
      // further row has no entry in returnData.
      returnData.put(empPosOrgRelIds.get(0) + "", data);
    }
    // Must run before handleNewBillData: the row ids it adds to existIds stop a second bill being
    // created for a row that already has one.
    handleBatchBillData(returnData, existNowEffects, existIds, billPkWithEmpPosRelIdMap);

    // 新增申请单并保存
    List<DynamicObject> newBills = handleNewBillData(dataEntities, existIds, billPkWithEmpPosRelIdMap, returnData);

    stopWatch.stop();
    LOG.info("PartTimeEndComfirmOp.beforeExecuteOperationTransaction bill save cost: {} ms", stopWatch.getTime());
    // 执行生效操作
    invokeOperationIfNeeded(existNowEffects, "effect", billPkWithEmpPosRelIdMap, stopWatch);

    // 执行提交生效操作
    invokeOperationIfNeeded(newBills, "submiteffect", billPkWithEmpPosRelIdMap, stopWatch);

    LOG.info("PartTimeEndComfirmOp.beforeExecuteOperationTransaction new end");
  }

  /**
   * Updates every end bill already linked to a row in returnData and saves them in one call,
   * filling the three passed collections on the way.
   */
  private void handleBatchBillData(JSONObject returnData, List<DynamicObject> existNowEffects, Set<Long> existIds,
                                   Map<Long, Long> billPkWithEmpPosRelIdMap) {
    Set<Map.Entry<String, Object>> entries = returnData.entrySet();

    Map<Long, DynamicObject> affActionMap = new HashMap<>();
    Map<Long, List<DynamicObject>> existBillMap = new HashMap<>();

    // Loads all change reasons and all existing bills with one query each, so the loop below needs
    // no further database reads.
    getBatchMapData(entries, affActionMap, existBillMap);

    for (Map.Entry<String, Object> entry : entries) {
      JSONObject value = (JSONObject) entry.getValue();
      // Each key must parse as a long row id, and each value must be a JSON object, as the cast
      // requires.
      Long id = Long.parseLong(entry.getKey());
      String partEndDateStr = value.getString("partenddate");
      Date partEndDate = DateUtils.stringToDate(partEndDateStr);
      String affactionIdStr = value.getString("affactionId");
      // 传参格式类似 "1101"
      Long affactionId = 0L;
      if (HRStringUtils.isNotEmpty(affactionIdStr)) {
        affactionId = Long.parseLong(affactionIdStr);
      }

      DynamicObject affActionDy = affActionMap.get(affactionId);
      List<DynamicObject> existBills = existBillMap.get(id);
      // Rows with no existing bill are skipped here and left to handleNewBillData.
      if (!CollectionUtils.isEmpty(existBills)) {
        buildEndParttime(existBills, existNowEffects, existIds, billPkWithEmpPosRelIdMap, partEndDate, affActionDy);
      }
    }

    // 将批量获取到的 列表 转换成 同一个单据对象数组，然后批量更新
    List<DynamicObject> allExistBills = new ArrayList<>(existBillMap.size());
    // Every loaded bill is linked to a key of returnData, so this list holds exactly the bills
    // buildEndParttime changed.
    for (List<DynamicObject> bills : existBillMap.values()) {
      allExistBills.addAll(bills);
    }
    // 批量保存
    ParttimeEndRepository.getInstance().save(allExistBills.toArray(new DynamicObject[0]));
  }

  /**
   * 新增兼职结束申请单并保存
   */
  private List<DynamicObject> handleNewBillData(DynamicObject[] dataEntities, Set<Long> existIds,
                                                Map<Long, Long> billPkWithEmpPosRelIdMap, JSONObject returnData) {
    // Rows already in existIds are skipped; every other row gets one new bill built from its
    // returnData entry.
    List<DynamicObject> newBills = new ArrayList<>(dataEntities.length);
    List<Long> newBillIds = newBills.stream().map(v -> v.getDynamicObject("bb_po_tid").getLong("id"))
            .collect(Collectors.toList());

    // Change reasons are queried again here for all selected rows, not only the rows that get new
    // bills.
    Map<Long, DynamicObject> affActionMap = getAffActionDys(dataEntities, returnData);

    // 手动生成主键
    long[] ids = ORM.create().genLongIds("hdm_parttimeendbill", dataEntities.length);
    // Ids are taken by the row's index, so a skipped row leaves its generated id unused. For
    // example, with three rows and the second skipped, the new bills get ids[0] and ids[2].
    for (int i = 0; i < dataEntities.length; ++i) {
      DynamicObject empPosOrgRelDy = dataEntities[i];
      Long empPosOrgRelId = empPosOrgRelDy.getLong("id");
      if (!existIds.contains(empPosOrgRelId) && !newBillIds.contains(empPosOrgRelId)) {
        // Every row without an existing bill must have an entry in returnData, since its fields
        // are read without a null check.
        JSONObject value = returnData.getJSONObject(empPosOrgRelId + "");
        String partEndDateStr = value.getString("partenddate");
        Date partEndDate = DateUtils.stringToDate(partEndDateStr);
        String affactionIdStr = value.getString("affactionId");
        // 传参格式类似 "1101"
        Long affactionId = 0L;
        if (HRStringUtils.isNotEmpty(affactionIdStr)) {
          affactionId = Long.parseLong(affactionIdStr);
        }
        DynamicObject affActionDy = affActionMap.get(affactionId);

        DynamicObject partTimeEndBill = ParttimeServiceHelper.genPartTimeEndBillNoId(empPosOrgRelDy, affActionDy
                , partEndDate);
        // The bill is built without a primary key, so its id is set here before it is mapped to
        // its row.
        partTimeEndBill.set("id", ids[i]);
        newBills.add(partTimeEndBill);
        billPkWithEmpPosRelIdMap.put(partTimeEndBill.getLong("id"), empPosOrgRelId);
      }
    }

    // 生成单据编号
    if (!CollectionUtils.isEmpty(newBills)) {
      // Bill numbers are fetched in one batch with the first new bill as the rule template, then
      // assigned in list order.
      String[] billNoArr = CodeRuleServiceHelper.getBatchNumber("hdm_parttimeendbill", newBills.get(0),
              null, newBills.size());
      for (int idx = 0; idx < newBills.size(); ++idx) {
        newBills.get(idx).set("billno", billNoArr[idx]);
      }
    }

    // Saves even when no bill was created; the returned list feeds the "submiteffect" call.
    ParttimeEndRepository.getInstance().save(newBills.toArray(new DynamicObject[0]));
    return newBills;
  }

  /**
   * Runs one local operation over the bills and merges its result into this operation's result,
   * handing over the map from bill id to selected row id.
   */
  private void invokeOperationIfNeeded(List<DynamicObject> bills, String operateKey, Map<Long, Long> billPkWithEmpPosRelIdMap, StopWatch stopWatch) {
    if (bills.isEmpty()) {
      return;
    }
    // The shared stopwatch is reset so each logged cost covers only this operation.
    stopWatch.reset();
    stopWatch.start();
    OperationResult operationResult = OperationServiceUtil.localInvokeOperation(bills.toArray(new DynamicObject[0]), operateKey, false);
    // 批量操作结果处理
    OperationServiceUtil.batchInvokeEntryOperationResultHandle(this.getOperationResult(), operationResult, billPkWithEmpPosRelIdMap);
    stopWatch.stop();
    LOG.info("PartTimeEndComfirmOp.beforeExecuteOperationTransaction {} cost: {} ms", operateKey, stopWatch.getTime());
  }

  // 获取 原因对象
  private Map<Long, DynamicObject> getAffActionDys(DynamicObject[] dataEntities, JSONObject returnData) {
    // 批量组装 affActionMap 中对应的原因对象
    Map<Long, DynamicObject> affActionMap = new HashMap<>(16);
    // Collects reason ids for all selected rows; a row with no entry in returnData fails on the
    // getString call.
    List<Long> affActionIds = new ArrayList<>(dataEntities.length);
    Arrays.stream(dataEntities).forEach(empPosOrgRelDy -> {
      Long empPosOrgRelId = empPosOrgRelDy.getLong("id");
      JSONObject value = returnData.getJSONObject(empPosOrgRelId + "");
      String affactionIdStr = value.getString("affactionId");
      if (HRStringUtils.isNotEmpty(affactionIdStr)) {
        affActionIds.add(Long.parseLong(affactionIdStr));
      }
    });

    // One query for all collected ids; an id that matches no record simply has no map entry.
    DynamicObject[] affActionDyArr = RepositoryUtils.queryDynamicObjects("hpfs_chgaction", null,
            new QFilter[]{new QFilter("id", "in", affActionIds)});
    for (DynamicObject affActionDy : affActionDyArr) {
      affActionMap.put(affActionDy.getLong("id"), affActionDy);
    }
    return affActionMap;
  }

  /**
   * 批量获取
   */
  private void getBatchMapData(Set<Map.Entry<String, Object>> entries,
                               Map<Long, DynamicObject> affActionMap,
                               Map<Long, List<DynamicObject>> existBillMap) {
    // Builds the two id lists for the batch queries; a row without an affactionId adds no reason
    // id.
    List<Long> queryEmpPosOrgRelIds = new ArrayList<>(entries.size());
    List<Long> affActionIds = new ArrayList<>(entries.size());
    for (Map.Entry<String, Object> entry : entries) {
      Long id = Long.parseLong(entry.getKey());
      JSONObject value = (JSONObject) entry.getValue();
      queryEmpPosOrgRelIds.add(id);
      Long affActionId = 0L;
      String affActionIdStr = value.getString("affactionId");
      // 传参格式类似 "1101"
      if (HRStringUtils.isNotEmpty(affActionIdStr)) {
        affActionId = Long.parseLong(affActionIdStr);
        affActionIds.add(affActionId);
      }
    }

    // 批量查询
    // 结束原因
    DynamicObject[] affActionDyArr = RepositoryUtils.queryDynamicObjects("hpfs_chgaction", null,
            new QFilter[]{new QFilter("id", "in", affActionIds)});
    // 勾选人员的兼职结束申请单
    DynamicObject[] existBills = ParttimeEndRepository.getInstance().loadDynamicObjectArray(new QFilter[]{
            new QFilter("bb_po_tid", "in", queryEmpPosOrgRelIds)});

    for (DynamicObject affActionDy : affActionDyArr) {
      affActionMap.put(affActionDy.getLong("id"), affActionDy);
    }

    for (DynamicObject existBill : existBills) {
      // Bills are grouped by the id of their linked row. One row can have several bills, and all
      // of them are updated.
      long empPosOrgRelId = existBill.getLong("bb_po_tid.id");
      existBillMap.computeIfAbsent(empPosOrgRelId, k -> new ArrayList<>()).add(existBill);
    }
  }

  /**
   * 修改兼职结束申请单 批量操作
   * 生效日期为结束日期的下一天
   *
   * @param partEndDate 结束日期
   */
  private void buildEndParttime(List<DynamicObject> existBills,
                                List<DynamicObject> existNowEffects,
                                Set<Long> existIds,
                                Map<Long, Long> billPkWithEmpPosRelIdMap,
                                Date partEndDate,
                                DynamicObject affactionDy) {

    // The effective date is the end date plus one day, so an end on a month's last day takes
    // effect on the next month's first day.
    Date effectDate = HRDateTimeUtils.addDay(partEndDate, 1L);
    for (DynamicObject existBill : existBills) {
      long empPosOrgRelId = existBill.getLong("bb_po_tid.id");
      // Recording the row here is what keeps handleNewBillData from creating another bill for it.
      existIds.add(empPosOrgRelId);
      // 设置兼职结束时间
      existBill.set("bb_po_enddate", partEndDate);
      // 设置为兼职结束日期的下一天
      existBill.set("b_effectivedate", effectDate);
      // 最后工作日期
      existBill.set("lastworkdate", partEndDate);
      // 兼职变动原因
      existBill.set("affaction", affactionDy);

      // Queued for the "effect" operation, which runs after the save.
      existNowEffects.add(existBill);

      // 记录单据信息
      billPkWithEmpPosRelIdMap.put(existBill.getLong("id"), empPosOrgRelId);
    }
  }

}
