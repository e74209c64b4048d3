/*
 * Hooks into the multi-entry import of batch transfer entries at three points. Before validation
 * it registers, in this order, three validators that fill in default data, then only those rule
 * validators whose class name is enabled as a save rule for hdm_transferapply, then two cross
 * checks. After context init it excludes aposition and ajob in entryentity from field validation.
 * After back-fill it completes only new rows (id 0): it sets a sub-bill number and initial
 * statuses, resolves versioned org and position objects from boids, and fills work place,
 * effective date and org leaders. It then pushes the rows back to the model and view.
 */
package kd.hr.hdm.opplugin.transfer;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.application.transfer.service.batchimport.TransferEntryImportDataBuilder;
import kd.hr.hdm.business.domain.transfer.repository.BatchTransferBillRepository;
import kd.hr.hdm.business.domain.transfer.service.ITransferBillService;
import kd.hr.hdm.common.transfer.enums.TransferInStatusEnum;
import kd.hr.hdm.common.transfer.enums.TransferOutStatusEnum;
import kd.hr.hdm.common.transfer.util.TransferCommonUtil;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.AffactionAndCompanylValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.BatchTransferImportBaseValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.CompanyEffectDateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.CompanyEnableValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.CrossValidateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.DateCompareEntryDateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.EvaluationJobEffectDateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.InitBeforeJobInfoValueValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.InitDefaultValueValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.InitJobAndGradleLevelValueValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.JobEnableValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.JobScmValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.OrgAndEmpOrgValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.OrgEffectDateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.OrgEnableValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.PosAndJobTransferBillValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.PosAndJobTransferEmpPosValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.PosOrJobEffectDateValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.PositionAndJobTwoSelOneValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.PositionEnableValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.TransferBillProcessingValidator;
import kd.hr.hdm.opplugin.transfer.validator.batchimport.TransferStdPositionPermissionValidator;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.sdk.hr.haos.business.repository.AdminOrgHrRepository;
import kd.sdk.hr.hbpm.business.repository.PositionHrRepository;
import kd.sdk.hr.hpfs.utils.PerChgBillTplLoadUtils;

public class BatchTransferEntryImportOp implements HREntryImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(TransferEntryImportDataBuilder.class);
    /**
     * Maps a rule key to its validator and is filled by initValidators. LinkedHashMap keeps
     * insertion order, so enabled validators are registered in the order they are put. Calling put
     * on an existing key replaces the validator, so repeated calls never add a validator twice.
     */
    private final LinkedHashMap<String, BatchTransferImportBaseValidator> validators =
            new LinkedHashMap<>();

    /**
     * Builds one validator for each business rule key. A key must equal a serviceclass string
     * returned by queryBizRule, or its validator is never registered. pkValue goes to the two
     * validators that check against the current bill, and orgId goes to the org check.
     */
    private void initValidators(long orgId, Long pkValue) {
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.PositionAndJobTwoSelOneValidator",
                new PositionAndJobTwoSelOneValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.OrgEffectDateValidator",
                new OrgEffectDateValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.CompanyEffectDateValidator",
                new CompanyEffectDateValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.PosOrJobEffectDateValidator",
                new PosOrJobEffectDateValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.EvaluationJobEffectDateValidator",
                new EvaluationJobEffectDateValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.PosAndJobTransferBillValidator",
                new PosAndJobTransferBillValidator(pkValue));
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.PosAndJobTransferEmpPosValidator",
                 new PosAndJobTransferEmpPosValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.CompanyEnableValidator",
                new CompanyEnableValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.OrgEnableValidator",
                new OrgEnableValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.PositionEnableValidator",
                new PositionEnableValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.JobEnableValidator",
                new JobEnableValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.JobScmValidator",
                new JobScmValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.TransferStdPositionPermissionValidator",
                new TransferStdPositionPermissionValidator());
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.TransferBillProcessingValidator",
                new TransferBillProcessingValidator(pkValue));
        validators.put("kd.hr.hdm.opplugin.transfer.validate.layering.comman.DateCompareEntryDateValidator",
                new DateCompareEntryDateValidator());
        validators.put("kd.hr.hpfs.opplugin.validators.OrgAndEmpOrgValidator",
                new OrgAndEmpOrgValidator(orgId));
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HREntryImportPlugin.super.beforeInitValidator(args);
        // Id of the org on the batch bill header, passed on to OrgAndEmpOrgValidator.
        long orgId = args.getDataModel().getDataEntity().getDynamicObject("org").getLong("id");
        // Primary key of the bill open on the form, given to the validators that need the current
        // bill.
        Long pkValue = (Long) args.getFormView().getModel().getDataEntity(true).getPkValue();
        // Must run before the loop below, which reads the validators map.
        initValidators(orgId, pkValue);
        //初始化编码和名称，调任子类型等默认基础数据
        args.setValidator(
                EntryValidatorEnum.CUSTOM_VALIDATOR,
                new InitDefaultValueValidator()
        );

        //初始化调任前、后职族、职位的族序列等级以及审批级别
        args.setValidator(
                EntryValidatorEnum.CUSTOM_VALIDATOR,
                new InitJobAndGradleLevelValueValidator()
        );

        //初始化调任前任职信息的基础数据
        args.setValidator(
                EntryValidatorEnum.CUSTOM_VALIDATOR,
                new InitBeforeJobInfoValueValidator()
        );

        // Service class names of the enabled save rules. If none are enabled, only the fixed
        // validators before and after the loop are registered.
        List<String> layeringValidators = queryBizRule();

        // Walks the map in put order, so registration order follows initValidators and not the
        // order the rules were queried in.
        validators.forEach((layeringValidator, validator) -> {
            if (layeringValidators.contains(layeringValidator)) {
                args.setValidator(
                        EntryValidatorEnum.CUSTOM_VALIDATOR,
                        validators.get(layeringValidator)
                );
            }
        });

        //校验调任后岗位信息和调任后岗位所属组织是否交叉
        args.setValidator(
                EntryValidatorEnum.CUSTOM_VALIDATOR,
                new AffactionAndCompanylValidator()
        );

        //交叉校验
        args.setValidator(
                EntryValidatorEnum.CUSTOM_VALIDATOR,
                new CrossValidateValidator()
        );
    }


    @Override
    public void afterBackFillData(AfterBackFillDataEventArgs args) {
        HREntryImportPlugin.super.afterBackFillData(args);
        // Holds both existing and new rows. Each step below keeps only rows with id 0, which are
        // the rows created by this import.
        DynamicObjectCollection entryEntities = args.getDataModel().getEntryEntity("entryentity");
        // Leaders are loaded once for the before and after position orgs of all new rows, then
        // looked up per row by buildOrgLeaders.
        List<Long> adminOrgIds = this.getAdminOrgIds(entryEntities);
        Map<Long, List<DynamicObject>> orgLeaderMap = this.getOrgLeaderMap(adminOrgIds);
        Set<Long> adminOrgIdSet = new HashSet<>(entryEntities.size());
        Set<Long> positionIdSet = new HashSet<>(entryEntities.size());
        // Base data fields whose values get replaced by versioned objects. The three position keys
        // feed positionIdSet, and every other field is treated as an admin org.
        List<String> fieldList = TransferCommonUtil.getFieldList();
        //新增行的数据处理
        entryEntities
                .stream()
                .filter(entry -> entry.getLong("id") == 0)
                .forEach(entry ->
                        fieldList.forEach(vidFieldName -> {
                            // Empty fields are skipped through Optional, so only filled values add
                            // a boid.
                            DynamicObject fieldDy = entry.getDynamicObject(vidFieldName);
                            if ("aposition".equals(vidFieldName)
                                    || "bb_po_position".equals(vidFieldName)
                                    || "ba_po_position".equals(vidFieldName)) {
                                Optional.ofNullable(fieldDy)
                                        .ifPresent(dy -> positionIdSet.add(dy.getLong("boid")));
                            } else {
                                Optional.ofNullable(fieldDy)
                                        .ifPresent(dy -> adminOrgIdSet.add(dy.getLong("boid")));
                            }

                        }));
        // All four maps are keyed by boid. The Boid maps hold the record loaded by that id, and
        // the Vid maps hold the record its sourcevid points to.
        Map<Long, DynamicObject> adminBoidDynMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> adminVidDynMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> positionBoidMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, DynamicObject> positionVidMap = Maps.newHashMapWithExpectedSize(16);

        // Fills the two org maps from adminOrgIdSet. If the query finds nothing, both maps stay
        // empty.
        getAdminOrgDysByBoIds(adminOrgIdSet, adminBoidDynMap, adminVidDynMap);

        // Same lookup for positions. It must finish before the loop below reads the maps.
        getPositionDysByBoIds(positionIdSet, positionBoidMap, positionVidMap);
        entryEntities.stream()
                .filter(entry -> entry.getLong("id") == 0)
                .forEach(entry -> {
                    // Asks the hdm_transferbatchentry code rule for a number for each new row,
                    // passing one fresh empty bill object, and uses only the first element.
                    List<String> eBillNos = CodeRuleServiceHelper.getNumbers("hdm_transferbatchentry",
                            Collections.singletonList(BatchTransferBillRepository.getServiceHelper()
                                    .generateEmptyDynamicObject()));
                    //子单号设置
                    entry.set("ebillno", eBillNos.get(0));
                    // Initial state of a new entry: bill status A, and originator, stage and
                    // transfer status all 0.
                    entry.set("entrybillstatus", "A");
                    entry.set("originator", "0");
                    entry.set("transferstage", "0");
                    entry.set("transferstatus", "0");

                    // Transfer-in and transfer-out approval statuses start at the init values of
                    // their enums.
                    entry.set("transferinstatus",
                            TransferInStatusEnum.transferInInit.getApproveStatus());
                    entry.set("transferoutstatus",
                            TransferOutStatusEnum.transferOutInit.getApproveStatus());
                    fieldList.forEach(
                            vidFieldName -> {
                                // Fields left empty by the import stay empty.
                                DynamicObject fieldDy = entry.getDynamicObject(vidFieldName);
                                if (fieldDy == null) {
                                    return;
                                }
                                //根据组织、岗位的boid获取vid和boid动态对象
                                Long boid = fieldDy.getLong("boid");
                                if ("aposition".equals(vidFieldName)
                                        || "bb_po_position".equals(vidFieldName)
                                        || "ba_po_position".equals(vidFieldName)) {
                                    // A boid missing from the maps writes null to both the field
                                    // and its bo counterpart. Example: boid 100 loads record 100
                                    // with sourcevid 205. If record 205 also has boid 100, the
                                    // field gets record 205 and the bo field gets record 100.
                                    entry.set(vidFieldName, positionVidMap.get(boid));
                                    entry.set(vidFieldName + "bo", positionBoidMap.get(boid));
                                } else {
                                    entry.set(vidFieldName, adminVidDynMap.get(boid));
                                    entry.set(vidFieldName + "bo", adminBoidDynMap.get(boid));
                                }
                            }
                    );
                    //调任后岗位所在工作地
                    Object aBaseLocation = entry.get("abaselocation");
                    // Copied only when abaselocation is set, so an imported ba_po_workplace value
                    // is otherwise kept.
                    if (aBaseLocation != null) {
                        entry.set("ba_po_workplace", aBaseLocation);
                    }
                    //生效日期
                    entry.set("b_effectivedate", entry.get("transferdate"));
                    //组织负责人
                    this.buildOrgLeaders(entry, orgLeaderMap);

                    // Passes a null second argument. It runs after the org and position fields
                    // above have been replaced.
                    PerChgBillTplLoadUtils.handleEmpposorOfHdm(entry ,null);
                    if (!HRStringUtils.equals(entry.getString("ba_a_chgtype"), "2")) { // 变动类型不是兼任
                        // Copies the boid of ba_a_manageadminorg into the before-side field. This
                        // is skipped when the change type is 2.
                        entry.set("bb_a_manageadminorgbo_id",entry.get("ba_a_manageadminorg.boid"));
                    }
                    LOGGER.info("afterBackFillData.affaction_id:{}", entry.get("affaction"));
                    // Writes the id of affaction into affaction_id explicitly, after logging the
                    // value.
                    entry.set("affaction_id", entry.getLong("affaction.id"));
                });
        // Writes the changed rows back into the model cache and refreshes the entryentity grid, so
        // the form shows the values set above.
        args.getDataModel().updateEntryCache(entryEntities);
        args.getFormView().updateView("entryentity");
    }



    /**
     * Loads position records whose id is in boids into boidMap, keyed by their boid. It then loads
     * each record's sourcevid into vidMap, also keyed by boid. If the first query finds nothing,
     * both maps stay untouched. If only the second finds nothing, just boidMap is filled.
     */
    private void getPositionDysByBoIds(Set<Long> boids, Map<Long, DynamicObject> boidMap, Map<Long, DynamicObject> vidMap) {

        DynamicObject[] positionBoidDyArr = PositionHrRepository.getInstance()
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boids)});
        if (HRArrayUtils.isEmpty(positionBoidDyArr)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two loaded records share a boid.
        Map<Long, DynamicObject> boidTemMap = Arrays
                .stream(positionBoidDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        boidMap.putAll(boidTemMap);

        // The version ids to load next, one per loaded record.
        List<Long> sourceIds = Arrays.stream(positionBoidDyArr)
                .map(dy -> dy.getLong("sourcevid"))
                .collect(Collectors.toList());
        QFilter[] filters = {new QFilter("id", "in", sourceIds)};
        DynamicObject[] positionVidDyArr = PositionHrRepository.getInstance().loadDynamicObjectArray(filters);

        if (HRArrayUtils.isEmpty(positionVidDyArr)) {
            return;
        }
        Map<Long, DynamicObject> vidTemMap = Arrays
                .stream(positionVidDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        vidMap.putAll(vidTemMap);
    }

    /**
     * 根据boid获取对应的组织的动态对象
     * @param boids boid
     * @param boidMap boid映射
     * @param vidMap vid映射
     */
    private void getAdminOrgDysByBoIds(Set<Long> boids, Map<Long, DynamicObject> boidMap, Map<Long, DynamicObject> vidMap) {
        // The first query treats each boid as a record id.
        DynamicObject[] orgBoidDyArr = AdminOrgHrRepository.getInstance()
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", boids)});
        if (HRArrayUtils.isEmpty(orgBoidDyArr)) {
            return;
        }
        Map<Long, DynamicObject> boidTemMap = Arrays
                .stream(orgBoidDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        boidMap.putAll(boidTemMap);

        // Each loaded record's sourcevid points at the version record loaded next.
        List<Long> sourceIds = Arrays.stream(orgBoidDyArr)
                .map(dy -> dy.getLong("sourcevid"))
                .collect(Collectors.toList());
        QFilter[] filters = {new QFilter("id", "in", sourceIds)};
        DynamicObject[] orgVidDyArr = AdminOrgHrRepository.getInstance().loadDynamicObjectArray(filters);

        if (HRArrayUtils.isEmpty(orgVidDyArr)) {
            return;
        }
        // Version records are keyed by their own boid, so callers look them up with the same boid
        // they use for boidMap.
        Map<Long, DynamicObject> vidTemMap = Arrays
                .stream(orgVidDyArr)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        vidMap.putAll(vidTemMap);
    }


    /**
     * Gathers the boids of bb_po_adminorg and then ba_po_adminorg across new rows. distinct
     * removes repeats and keeps the order in which each id is first seen.
     */
    private List<Long> getAdminOrgIds(DynamicObjectCollection entryEntities) {
        List<Long> bbPoAdminOrgIds = entryEntities
                .stream()
                .filter(entry -> entry.getLong("id") == 0)
                .map(entry -> entry.getLong("bb_po_adminorg.boid"))
                .collect(Collectors.toList());

        List<Long> baPoAdminOrgIds = entryEntities.stream()
                .filter(entry -> entry.getLong("id") == 0)
                .map(entry -> entry.getLong("ba_po_adminorg.boid"))
                .collect(Collectors.toList());
        bbPoAdminOrgIds.addAll(baPoAdminOrgIds);
        // Example: rows with before/after orgs (10, 20) and (10, 30) give [10, 20, 30].
        return bbPoAdminOrgIds.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Returns an empty map without calling the service when there are no org ids. Otherwise it
     * returns the service's map from org id to charger objects.
     */
    private Map<Long, List<DynamicObject>> getOrgLeaderMap(List<Long> adminOrgIds) {
        Map<Long, List<DynamicObject>> orgLeaderMap = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            return orgLeaderMap;
        }
        return ITransferBillService.getInstance().getOrgChargersWithOrgId(adminOrgIds);
    }

    /**
     * Fills borgleader from the leaders of the before org and arealityorgleader from the leaders
     * of the after org, each looked up by the org's boid. An empty map means nothing is added.
     */
    private void buildOrgLeaders(DynamicObject entry, Map<Long, List<DynamicObject>> orgLeaderMap) {
        if( HRMapUtils.isEmpty(orgLeaderMap)){
            return;
        }
        long bbPoOrgId = entry.getLong("bb_po_adminorg.boid");
        List<DynamicObject> bbPoAdminOrgLeaderList = orgLeaderMap.get(bbPoOrgId);
        if (CollectionUtils.isNotEmpty(bbPoAdminOrgLeaderList)) {
            DynamicObjectCollection collection = entry.getDynamicObjectCollection("borgleader");
            // A collection that already holds entries is left alone, so leaders present on the row
            // are neither replaced nor added twice.
            if (CollectionUtils.isEmpty(collection)) {
                for (DynamicObject bbPoAdminOrgLeader : bbPoAdminOrgLeaderList) {
                    // Each leader becomes a new row in the multi-select collection, holding both
                    // the object and its id.
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid", bbPoAdminOrgLeader);
                    superiorObject.set("fbasedataid_id", bbPoAdminOrgLeader.getLong("id"));
                }
            }
        }
        long baPoOrgId = entry.getLong("ba_po_adminorg.boid");
        List<DynamicObject> baPoAdminOrgLeaderList = orgLeaderMap.get(baPoOrgId);
        if (CollectionUtils.isNotEmpty(baPoAdminOrgLeaderList)) {
            DynamicObjectCollection collection = entry.getDynamicObjectCollection("arealityorgleader");
            if (CollectionUtils.isEmpty(collection)) {
                for (DynamicObject baPoAdminOrgLeader : baPoAdminOrgLeaderList) {
                    DynamicObject superiorObject = collection.addNew();
                    superiorObject.set("fbasedataid", baPoAdminOrgLeader);
                    superiorObject.set("fbasedataid_id", baPoAdminOrgLeader.getLong("id"));
                }
            }
        }
    }

    // 查询业务规则
    private List<String> queryBizRule() {
        // Reads rules for the save operation of hdm_transferapply; the batch import reuses these
        // rules.
        QFilter entityFilter = new QFilter("entity", "=", "hdm_transferapply");
        QFilter applyOperationFilter = new QFilter("applyoperation", "=", "save");
        // Only enabled rules count, so a disabled rule drops its validator from the import.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_bizrule");
        DynamicObject[] bizRules = helper.queryOriginalArray(
                "bizrulelibrary.serviceclass, enable",
                new QFilter[]{entityFilter, applyOperationFilter, enableFilter}
        );

        // Each rule's library service class name becomes a key matched against the validators map.
        return Arrays.stream(bizRules)
                .map(bizRule -> bizRule.getString("bizrulelibrary.serviceclass"))
                .collect(Collectors.toList());
    }

    /**
     * Tells the import to skip field validation for aposition and ajob in entryentity. The map is
     * keyed by entry name, and the field lists are given per entry.
     */
    public void afterInitContext(AfterInitContextArgs args) {
        List<String> listIgnore = new ArrayList<>(10);
        listIgnore.add("aposition");
        listIgnore.add("ajob");
        Map<String, List<String>> ignoreValidateField = Maps.newHashMapWithExpectedSize(16);
        ignoreValidateField.put("entryentity", listIgnore);
        args.setIgnoreValidateField(ignoreValidateField);
    }
}
