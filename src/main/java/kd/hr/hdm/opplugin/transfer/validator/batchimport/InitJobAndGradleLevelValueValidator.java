/*
 * Validates and completes the position, job, evaluation job, grade scheme and level scheme fields
 * of each row in a batch transfer import. validate first walks all rows to collect position and
 * job boids. It then loads position history (org, standard flag, linked job, and for positions
 * without a job their grade and level schemes) and job data (schemes, ranges, creating org,
 * history record, class long name) into the instance maps. Only after that does it check each row
 * against those maps. A failing row gets a row log and skips the rest of its checks. The
 * evaluationJobIsCtrl flag decides whether the evaluation job and schemes must follow the row's
 * position or job.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.business.infrastructure.client.hbjm.JobExternalService;
import kd.hr.hdm.business.infrastructure.client.hbpm.PositionExternalService;
import kd.hr.hdm.common.util.HdmAppConfigUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * 调动导入数据校验器 - 初始化岗位、职位、职等、职级数据
 */
public class InitJobAndGradleLevelValueValidator extends BatchTransferImportBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(InitJobAndGradleLevelValueValidator.class);
    /**
     * Keyed by position boid and filled from position history; a position missing from this map is
     * treated as non-standard in processAPositionEntry.
     */
    private final Map<Long, Boolean> positionIdAndIsStandardPosMap = new ConcurrentHashMap<>(16);
    /**
     * Position boid to linked job boid. A value of 0 means the position has no job, and lookups
     * default to 0 when the position is absent.
     */
    private final Map<Long, Long> positionAndJobIdMap = new ConcurrentHashMap<>(0);
    /**
     * Job boid to job number, used only to fill error messages. It is filled only for positions
     * with a job, and only while evaluationJobIsCtrl is true at load time.
     */
    private final Map<Long, String> positionJobIdAndNumberMap = new ConcurrentHashMap<>(0);
    /**
     * Position boid to the boid of its admin org. processAPositionEntry compares this with the
     * row's org.
     */
    private final Map<Long, Long> positionAndOrgIdMap = new ConcurrentHashMap<>(16);

    /**
     * For positions with no linked job only: position boid to the level scheme id found on the
     * position version, 0 if the service returns none.
     */
    private final Map<Long, Long> noRelJobPositionIdAndJobLevelScmIdMap = new ConcurrentHashMap<>(0);
    /**
     * For positions with no linked job only: position boid to the grade scheme id.
     * getRelativeJobGradeScmId reads it as a fallback.
     */
    private final Map<Long, Long> noRelJobPositionIdAndJobGradeScmIdMap = new ConcurrentHashMap<>(0);

    // 未关联职位的岗位的职级方案编码
    private final Set<String> noRelJobLevelScmNumberSet = ConcurrentHashMap.newKeySet();

    // 未关联职位的岗位的职等方案编码
    private final Set<String> noRelJobGradeScmNumberSet = ConcurrentHashMap.newKeySet();

    // 未关联职位的岗位的职级范围
    private final Map<Long, List<Long>> noRelJobLevelRangeMap = new ConcurrentHashMap<>(0);

    // 未关联职位的岗位的职等范围
    private final Map<Long, List<Long>> noRelJobGradeRangeMap = new ConcurrentHashMap<>(0);

    /**
     * Job boid to creating org. Both the grade query and the level query write here, so the level
     * result overwrites the grade result for the same job.
     */
    private final Map<Long, Long> jobIdAndCreateOrgIdMap = new ConcurrentHashMap<>(0);
    private final Map<Long, Long> jobIdAndJobGradeScmIdMap = new ConcurrentHashMap<>(0);
    private final Map<Long, List<Long>> jobIdAndJobGradeRangeMap = new ConcurrentHashMap<>(0);
    private final Map<Long, Long> jobIdAndJobLevelScmIdMap = new ConcurrentHashMap<>(0);
    private final Map<Long, List<Long>> jobIdAndJobLevelRangeMap = new ConcurrentHashMap<>(0);
    /**
     * Job boid to that job's history record. The row loop reads createorg, jobscms, jobseqhrid,
     * jobfamilyhrid and jobclasshrid from it.
     */
    private final Map<Long, Map<String, Object>> jobGradeScmInfoMap = new ConcurrentHashMap<>(0);
    private final Map<Long, String> jobClassInfoMap = new ConcurrentHashMap<>(0);
    /**
     * Read from app config at the start of every validate call, so it must be set before
     * initPositionRelatedData, which also reads it. processAPositionEntry may clear it for its row;
     * each row starts again from the setting.
     */
    private boolean evaluationJobIsCtrl = false;

    @Override
    public void validate(List<EntryImptBillData> data, ImportLog importLog) {
        // This must run before the loaders, because initPositionRelatedData only records job
        // numbers and job-less positions when the flag is true.
        final boolean evaluationJobIsCtrlSetting = HdmAppConfigUtil.getEvaluationJobIsCtr();
        evaluationJobIsCtrl = evaluationJobIsCtrlSetting;
        List<Long> apositionBoidList = new ArrayList<>(data.size());
        Set<Long> jobAndEvaluationJobIds = new HashSet<>(data.size());
        for (EntryImptBillData entryImptBillData : data) {
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aposition = jsonObject.getJSONObject("aposition");
            // Only entries carrying an id are collected; an entry without an id was not resolved
            // and is left out of every lookup.
            if (aposition != null && aposition.containsKey("id")) {
                // The position is also copied under ba_po_position here, before any checks, for
                // each row whose position has an id.
                JsonObjectUtil.genJSONObjectFromOld(jsonObject, aposition, "ba_po_position");
                apositionBoidList.add(aposition.getLong("boid"));
            }
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            if (ajob != null && ajob.containsKey("id")) {
                jobAndEvaluationJobIds.add(ajob.getLong("boid"));
            }
            JSONObject aevaluationjob = jsonObject.getJSONObject("aevaluationjob");
            if (aevaluationjob != null && aevaluationjob.containsKey("id")) {
                jobAndEvaluationJobIds.add(aevaluationjob.getLong("boid"));
            }
        }
        // Order matters: positions are loaded first so that loadEvaluationJobMap can add the jobs
        // linked to positions to the set of jobs it queries.
        initPositionRelatedData(apositionBoidList);
        loadEvaluationJobMap(jobAndEvaluationJobIds);

        // 校验数据
        for (EntryImptBillData entryImptBillData : data) {
            evaluationJobIsCtrl = evaluationJobIsCtrlSetting;
            JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            JSONObject aorg = jsonObject.getJSONObject("aorg");
            JSONObject aposition = jsonObject.getJSONObject("aposition");
            JSONObject ajob = jsonObject.getJSONObject("ajob");
            JSONObject ajobgradescm = jsonObject.getJSONObject("ajobgradescm");

            // The position path needs both an org and a position with an id. Without them, a
            // resolved job is simply copied to ba_po_job.
            if (aposition != null && aposition.containsKey("id") && (aorg != null && aorg.containsKey("id"))) {
                processAPositionEntry(jsonObject, aorg, aposition, ajob, entryImptBillData, importLog);
            } else if (ajob != null && ajob.containsKey("id")) {
                jsonObject.put("ba_po_job", ajob);
            }
            JSONObject aevaluationjob = jsonObject.getJSONObject("aevaluationjob");
            // The block runs when the row has no evaluation job, or has one that resolved to an
            // id. An evaluation job given without an id skips all scheme handling.
            if (aevaluationjob == null || aevaluationjob.containsKey("id")) {
                long aEvaluationJobId = 0L;
                if (aevaluationjob != null) {
                    aEvaluationJobId = aevaluationjob.getLongValue("boid");
                }
                long aPositionId = aposition != null ? aposition.getLongValue("boid") : 0L;
                if (evaluationJobIsCtrl && aposition != null) {
                    // When control is on and a position is given, the evaluation job is forced to
                    // the position's job. For example, a position linked to job 5 with an entered
                    // evaluation job of 8 is replaced by 5 and the row is logged as inconsistent.
                    long positionRelJobId = positionAndJobIdMap.getOrDefault(aPositionId, 0L);
                    if (positionRelJobId != 0L) {
                        jsonObject.put("aevaluationjob", JsonObjectUtil.genJSONObject.apply(positionRelJobId));
                        if (aevaluationjob != null && positionRelJobId != aEvaluationJobId) {
                            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调入岗位关联的职位为“%1$s”，与填写的调动后评定职位不一致。",
                                    "EntryImportDataBuilder_24", "hr-hdm-business", positionJobIdAndNumberMap.get(positionRelJobId)));
                            continue;
                        }
                    } else if (aEvaluationJobId != 0L) {
                        // The position has no job but an evaluation job was entered. This is an
                        // error only if the position carries its own grade or level scheme, in
                        // which case the entered evaluation job is also cleared.
                        long positionRelJobGradeScmId = noRelJobPositionIdAndJobGradeScmIdMap.getOrDefault(aPositionId, 0L);
                        long positionRelJobLevelScmId = noRelJobPositionIdAndJobLevelScmIdMap.getOrDefault(aPositionId, 0L);
                        if (positionRelJobGradeScmId != 0L || positionRelJobLevelScmId != 0L) {
                            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调入岗位关联的职位为空，与填写的调动后评定职位不一致。",
                                    "EntryImportDataBuilder_24", "hr-hdm-business"));
                            jsonObject.put("aevaluationjob", null);
                            continue;
                        }
                    }
                } else if (evaluationJobIsCtrl && ajob != null) {
                    long aJobId = ajob != null ? ajob.getLongValue("boid") : 0L;
                    if (aEvaluationJobId == 0) {
                        jsonObject.put("aevaluationjob", ajob);
                    } else if (aJobId != aEvaluationJobId) {
                        writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("已配置评定信息受任职信息控制，即员工任职到“%1$s”，评定职位也应为“%2$s”。",
                                "EntryImportNumberToIdBO_10", "hr-hdm-business",
                                ajob.getString("number"),
                                ajob.getString("number")));
                        continue;
                    }
                }
                // ---------------------------评定后职类开始---------------------------
                aEvaluationJobId = getJsonBaseDataDyId(jsonObject, "aevaluationjob");
                if (aEvaluationJobId != 0L  ) {
                    Map<String, Object> jobInfo = jobGradeScmInfoMap.get(aEvaluationJobId);
                    if (jobInfo != null) {
                        jsonObject.put("ajoborg", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("createorg")));
                        DynamicObjectCollection jobscms = (DynamicObjectCollection) jobInfo.get("jobscms");
                        // The job scheme is filled only when the job has exactly one scheme. With
                        // zero or several, ajobscm is left as entered.
                        if (!CollectionUtils.isEmpty(jobscms) && jobscms.size() == 1) {
                            jsonObject.put("ajobscm", JsonObjectUtil.genJSONObject.apply(jobscms.get(0).getLong("fbasedataid.id")));
                        }
                        jsonObject.put("ajobseq", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobseqhrid")));
                        jsonObject.put("ajobfamily", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobfamilyhrid")));
                        jsonObject.put("ajobclass", JsonObjectUtil.genJSONObject.apply((Long) jobInfo.get("jobclasshrid")));
                        // Falls back to an empty text when no class long name was loaded for the
                        // job.
                        String jobAllClass = jobClassInfoMap.getOrDefault(aEvaluationJobId, "");
                        jsonObject.put("ajobclasstext", jobAllClass);
                    }
                    // ---------------------------评定后职类结束---------------------------

                }
                // ---------------------------职等方案、职等开始---------------------------
                // 1.获取评定职位或岗位对应的职等方案
                long relativeJobGradeScmId = getRelativeJobGradeScmId(jsonObject, aEvaluationJobId);
                // 2.根据职等方案执行分支流程
                if (ajobgradescm != null) {
                    // 2.1 有传入的职等方案
                    Long inputJobGradeScmId = getJsonBaseDataDyId(jsonObject, "ajobgradescm");
                    // A mismatch only counts when both a related scheme and an evaluation job
                    // exist. An entered scheme with no related scheme passes unchanged.
                    if (relativeJobGradeScmId != inputJobGradeScmId  && relativeJobGradeScmId != 0L && aEvaluationJobId != 0L) {
                        // 2.1.1 调动后职等方案与调动后评定职位不匹配
                        if (aposition != null && evaluationJobIsCtrl) {
                            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("已配置评定信息受任职信息控制，查询出“岗位”关联的职等方案与填写的不一致。",
                                    "JobGradeScmImportHandler_2", "hr-hdm-business"));
                            continue;
                        } else if (ajob != null && evaluationJobIsCtrl) {
                            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("已配置评定信息受任职信息控制，查询出“职位”关联的职等方案与填写的不一致。",
                                    "JobGradeScmImportHandler_3", "hr-hdm-business"));
                            continue;
                        }
                        // Without control, any mismatch is an error. With control, the two
                        // branches above already reject rows that have a position or a job.
                        if (!evaluationJobIsCtrl) {
                            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调动后职等方案与调动后评定职位不匹配。",
                                    "JobGradeScmImportHandler_1", "hr-hdm-business"));
                            continue;
                        }
                        // Reached only with control on and neither a position nor a job: the
                        // entered grade scheme is overwritten with the related one, and the level
                        // scheme section is skipped for this row.
                        jsonObject.put("ajobgradescm", JsonObjectUtil.genJSONObject.apply(relativeJobGradeScmId));
                        if (relativeJobGradeScmId == 0L && evaluationJobIsCtrl) {
                            jsonObject.put("ajobgrade", null);
                        }
                        continue;
                    }
                } else {
                    // 2.2 无传入的职等方案
                    if (relativeJobGradeScmId != 0L) {
                        // 2.2.1 有找到对应的职等方案(将对应的职等方案补充到分录上)
                        jsonObject.put("ajobgradescm", JsonObjectUtil.genJSONObject.apply(relativeJobGradeScmId));

                    } else if (aEvaluationJobId != 0L || evaluationJobIsCtrl) {
                        // 2.2.2 未找到对应职等方案(清空填写的职等)
                        jsonObject.put("ajobgrade", null);
                    }
                }
                // ---------------------------职等方案、职等结束---------------------------
                // ---------------------------职级方案、职级开始---------------------------
                // 1.获取评定职位或岗位对应的职级方案
                long relativeJobLevelScmId = getRelativeJobLevelScmId(jsonObject, aEvaluationJobId);
                // Read after the grade section, which may have changed other fields of the row but
                // never ajoblevelscm.
                JSONObject ajoblevelscm = jsonObject.getJSONObject("ajoblevelscm");
                // 2.根据职级方案执行分支流程
                if (ajoblevelscm != null) {
                    // 2.1 有传入的职级方案
                    long inputJobLevelScmId = getJsonBaseDataDyId(jsonObject, "ajoblevelscm");
                    // Same mismatch test as for grade schemes. Here the row is logged but not
                    // skipped, which makes no difference because this section is the last step for
                    // the row.
                    if (relativeJobLevelScmId != inputJobLevelScmId && relativeJobLevelScmId != 0L && aEvaluationJobId != 0L) {
                        // 2.1.1 调动后职级方案与调动后评定职位不匹配
                        String controlMsg = "";
                        // The position message takes precedence when both a position and a job are
                        // present. With neither, controlMsg stays empty and the plain mismatch
                        // message is logged.
                        if (aposition != null) {
                            controlMsg = ResManager.loadKDString("已配置评定信息受任职信息控制，查询出“岗位”关联的职级方案与填写的不一致。",
                                    "JobLevelScmImportHandler_2", "hr-hdm-business");
                        } else if (ajob != null) {
                            controlMsg = ResManager.loadKDString("已配置评定信息受任职信息控制，查询出“职位”关联的职级方案与填写的不一致。",
                                    "JobLevelScmImportHandler_3", "hr-hdm-business");
                        }
                        String validResult = evaluationJobIsCtrl && !controlMsg.isEmpty() ? controlMsg
                                : ResManager.loadKDString("调动后职级方案与调动后评定职位不匹配。",
                                "JobLevelScmImportHandler_1", "hr-hdm-business");
                        writeRowLog(entryImptBillData, importLog, validResult);
                    }
                } else {
                    // 2.2 无传入的职级方案
                    if (relativeJobLevelScmId != 0L) {
                        // 2.2.1 有找到对应的职级方案(将对应的职级方案补充到分录上)
                        jsonObject.put("ajoblevelscm", JsonObjectUtil.genJSONObject.apply(relativeJobLevelScmId));

                    } else if (aEvaluationJobId != 0L || evaluationJobIsCtrl) {
                        // 2.2.2 未找到对应职级方案(清空填写的职级)
                        jsonObject.put("ajoblevel", null);
                    }
                }
                // ---------------------------职级方案、职级结束---------------------------
            }
        }
    }

    /**
     * 加载调动后评定信息数据
     * @param jobIdSet 职位id集合
     */
    private void loadEvaluationJobMap(Set<Long> jobIdSet) {
        // Adds the jobs linked to loaded positions so their schemes and history are available for
        // the forced evaluation job. This mutates the caller's set.
        jobIdSet.addAll(positionJobIdAndNumberMap.keySet());
        // 1.职位关联的职等信息
        JobExternalService jobExternalService = JobExternalService.getInstance();
        List<Long> jobIdList = new ArrayList<>(jobIdSet);
        // Ranges and schemes are queried as of now. Entries with a null or 0 scheme or org are not
        // stored, so later getOrDefault lookups return 0 for them.
        Map<Long, Map<String, Object>> jobGradeResult = jobExternalService.queryJobGradeRangeByJobBoIds(jobIdList, new Date());
        if (jobGradeResult != null) {
            jobGradeResult.forEach((jobId, jobGradeInfo) -> {
                Long jobGradeScmId = (Long) jobGradeInfo.get("jobGradeScmId");
                Long createOrgId = (Long) jobGradeInfo.get("createOrgId");
                if (createOrgId != null && createOrgId != 0L) {
                    jobIdAndCreateOrgIdMap.put(jobId, createOrgId);
                }
                if (jobGradeScmId != null && jobGradeScmId != 0L) {
                    jobIdAndJobGradeScmIdMap.put(jobId, jobGradeScmId);
                }
                List<Map<String, Object>> jobGradeRange = (List<Map<String, Object>> ) jobGradeInfo.get("jobGradeRange");
                if (CollectionUtils.isNotEmpty(jobGradeRange)) {
                    // Keeps only the jobGradeId of each range entry, in the order returned.
                    List<Long> jobGradeIds = jobGradeRange.stream().map(dy -> (Long) dy.get("jobGradeId")).collect(Collectors.toList());
                    jobIdAndJobGradeRangeMap.put(jobId, jobGradeIds);
                }
            });
        }
        // 2.职位关联的职级信息
        Map<Long, Map<String, Object>> jobLevelResult = jobExternalService.queryJobLevelRangeByJobBoIds(jobIdList, new Date());
        if (jobLevelResult != null) {
            jobLevelResult.forEach((jobId, jobLevelInfo) -> {
                Long jobLevelScmId = (Long) jobLevelInfo.get("jobLevelScmId");
                Long createOrgId = (Long) jobLevelInfo.get("createOrgId");
                if (createOrgId != null && createOrgId != 0L) {
                    jobIdAndCreateOrgIdMap.put(jobId, createOrgId);
                }
                if (jobLevelScmId != null && jobLevelScmId != 0L) {
                    jobIdAndJobLevelScmIdMap.put(jobId, jobLevelScmId);
                }
                List<Map<String, Object>> jobLevelRange = (List<Map<String, Object>> ) jobLevelInfo.get("jobLevelRange");
                if (CollectionUtils.isNotEmpty(jobLevelRange)) {
                    List<Long> jobLevelIds = jobLevelRange.stream().map(dy -> (Long) dy.get("jobLevelId")).collect(Collectors.toList());
                    jobIdAndJobLevelRangeMap.put(jobId, jobLevelIds);
                }
            });
        }

        // 3.获取职位历史版本数据
        List<Map<String, Object>> jobHisInfoData = JobExternalService.getInstance().queryJobHisInfoByBoIdToMap(jobIdList, new Date());
        if (CollectionUtils.isNotEmpty(jobHisInfoData)) {
            // When several history records share a boid, the first one in the returned list is
            // kept.
            Map<Long, Map<String, Object>> jobGradeScmInfoMap = jobHisInfoData.stream()
                    .collect(Collectors.toMap(
                            jobHisInfo -> (Long) jobHisInfo.get("boid"),
                            jobHisInfo -> jobHisInfo,
                            (v1, v2) -> v1
                    ));
            this.jobGradeScmInfoMap.putAll(jobGradeScmInfoMap);
        }

        // 4.获取职位的职类长名称
        Map<Long, String> jobClassInfoMap = jobExternalService.invokeQueryJobClassLongNameByJobAndBsedToMap(jobIdList, new Date());
        if (jobClassInfoMap != null) {
            // Null job keys are dropped; null names are stored as returned.
            jobClassInfoMap.forEach((jobBoId, name) -> {
                if (jobBoId != null) {
                    this.jobClassInfoMap.put(jobBoId, name);
                }
            });
        }
    }

    private void processAPositionEntry(JSONObject jsonObject, JSONObject aorg, JSONObject aposition, JSONObject ajob,
                                       EntryImptBillData entryImptBillData, ImportLog importLog) {
        long aOrgId = aorg != null ? aorg.getLongValue("boid") : 0L;
        long positionId = aposition != null ? aposition.getLongValue("boid") : 0L;
        // A position that was not loaded gets org 0, which fails the org check below unless the
        // position is standard.
        long positionOrgId = positionAndOrgIdMap.getOrDefault(positionId, 0L);
        boolean isStandardPos = null == positionIdAndIsStandardPosMap.get(positionId) ? Boolean.FALSE : positionIdAndIsStandardPosMap.get(positionId);
        // A standard position skips the org check. Example: a non-standard position in org 100
        // entered with org 200 is rejected, and so is one with no known org.
        if (!isStandardPos && (positionOrgId == 0L || positionOrgId != aOrgId)) {
            writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调入部门下不存在所填写的调入岗位。",
                    "EntryImportDataBuilder_6", "hr-hdm-business"));
            return;
        }
        // 填写的职位无效时不再处理
        if (ajob != null && !ajob.containsKey("id")) {
            // If a job was entered but not resolved to an id, the position is accepted but no job
            // or control handling happens for this row.
            return;
        }
        jsonObject.put("ba_po_position", aposition);
        // 判断岗位对应的职位
        Long jobId = Optional.ofNullable(positionAndJobIdMap.get(positionId)).orElse(0L);
        if (ajob != null) {
            long ajobId = ajob.getLongValue("boid");
            // Compares the position's linked job boid with the boid of the entered job. The first
            // branch covers a linked job that differs; the second covers a position with no job
            // while a job was entered.
            if (jobId != 0L && jobId != ajobId) {
                writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调入岗位关联的职位为“%1$s”，与填写的调入任职职位不一致。",
                        "EntryImportDataBuilder_24", "hr-hdm-business", positionJobIdAndNumberMap.get(jobId)));
                return;
            } else if (jobId != ajobId) {
                writeRowLog(entryImptBillData, importLog, ResManager.loadKDString("调入岗位关联的职位为空，与填写的调入任职职位不一致。",
                        "EntryImportDataBuilder_24", "hr-hdm-business", positionJobIdAndNumberMap.get(jobId)));
                return;
            }
        }
        // The job reference is built from the position's job, with boid set explicitly. It is
        // written to the row only when the position has a job, replacing any job entered.
        JSONObject jobJson = JsonObjectUtil.genJSONObject.apply(jobId);
        jobJson.put("boid", jobId);

        if (jobId != 0L) {
            jsonObject.put("ajob", jobJson);
            jsonObject.put("ba_po_job", jobJson);
        }

        // 岗位既未关联职位，也没有职级方案和职等方案时，评定信息不再受任职信息控制
        Long jobLevelScmId = Optional.ofNullable(noRelJobPositionIdAndJobLevelScmIdMap.get(positionId)).orElse(0L);
        Long jobGradeScmId = Optional.ofNullable(noRelJobPositionIdAndJobGradeScmIdMap.get(positionId)).orElse(0L);
        // Example: position 7 with no job, no level scheme and no grade scheme turns control off
        // for this row; validate sets it back from the setting for the next row.
        if ( jobId == 0L && jobLevelScmId == 0L && jobGradeScmId == 0L) {
            evaluationJobIsCtrl = false;
        }
    }


    private void initPositionRelatedData(List<Long> apositionBoidList) {
        // Loads the current position version with its job, number and admin org for all collected
        // positions at once.
        HrApiResponse<Map<String, Object>> apiResponse = PositionExternalService.getInstance().queryPositionHis(apositionBoidList, new Date(), "job,number,adminorg");
        // On a failed or empty response, all position maps stay empty, so each later lookup falls
        // back to 0 or false.
        if (!apiResponse.isSuccess() || kd.bos.orm.util.CollectionUtils.isEmpty(apiResponse.getData())) {
            return;
        }
        List<DynamicObject> hisData = (List<DynamicObject>) apiResponse.getData().get("hisdata");
        if (hisData == null) {
            return;
        }
        Set<Long> noJobPositionIds = new HashSet<>(16);
        hisData.forEach(positionDy -> {
            Long positionId = positionDy.getLong("boid");
            Long jobId = positionDy.getLong("job.boid");
            String jobNumber = positionDy.getString("job.number");
            Object adminOrg = positionDy.get("adminorg");
            // adminorg may come back as a loaded object or as a bare id. For a bare id, the org's
            // boid is fetched with one query per position.
            if (adminOrg instanceof DynamicObject ) {
                positionAndOrgIdMap.put(positionId, ((DynamicObject) adminOrg).getLong("boid"));
            } else if (adminOrg instanceof Long){
                long adminOrgBoId = new HRBaseServiceHelper("haos_adminorghrf7")
                        .queryOriginalOne("boid", adminOrg).getLong("boid");
                positionAndOrgIdMap.put(positionId, adminOrgBoId);
            }
            positionIdAndIsStandardPosMap.put(positionId, positionDy.getBoolean("isstandardpos"));
            positionAndJobIdMap.put(positionId, jobId);
            // Job numbers and the list of job-less positions are collected only under control.
            // Without it, the no-relation maps stay empty and the scheme fallbacks in the
            // getRelative methods are never used.
            if (evaluationJobIsCtrl) {
                if (jobId != 0L){
                    positionJobIdAndNumberMap.put(jobId, jobNumber);
                }else{
                    noJobPositionIds.add(positionId);
                }
            }
        });
        // 处理岗位信息没有关联职位的岗位信息
        if (noJobPositionIds.size() > 0) {
            loadNoRelJobPositionData(noJobPositionIds);
        }
    }

    /**
     * 加载没有关联职位的岗位信息
     * @param noJobPositionIds 没有关联职位的岗位id
     */
    private void loadNoRelJobPositionData(Set<Long> noJobPositionIds) {
        // One query for all job-less positions returns, per position, its grade and level schemes,
        // their numbers and their ranges as of now.
        Map<Long, Object> noJobPositionData = PositionExternalService.getInstance().queryJobLevelGradeRangeAndScmOfPositionVersion(Lists.newArrayList(noJobPositionIds), new Date());
        if (kd.bos.orm.util.CollectionUtils.isEmpty(noJobPositionData)) {
            return;
        }

        noJobPositionData.forEach((positionId, positionInfo) -> {
            // 职等方案数据
            Map<String, Object> jobLevelGradeRangeAndScmData = (Map<String, Object>) positionInfo;
            List<DynamicObject> jobGradeData = (List<DynamicObject>) jobLevelGradeRangeAndScmData.get("jobGradeData");
            Long jobGradeScmId = (Long) jobLevelGradeRangeAndScmData.get("jobgradescm");
            // A missing scheme id is stored as 0, which the readers take as no scheme.
            noRelJobPositionIdAndJobGradeScmIdMap.put(positionId, Optional.ofNullable(jobGradeScmId).orElse(0L));
            String jobGradeScmNumber = (String) jobLevelGradeRangeAndScmData.get("jobgradescmnumber");
            if (HRStringUtils.isNotEmpty(jobGradeScmNumber)) {
                noRelJobGradeScmNumberSet.add(jobGradeScmNumber);
            }
            // 有职等方案且有职等范围时记录职等范围
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(jobGradeData) && jobGradeScmId != null && jobGradeScmId != 0) {
                List<Long> jobGradeIds = jobGradeData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                noRelJobGradeRangeMap.put(positionId, jobGradeIds);
            }
            // 职级方案数据
            List<DynamicObject> jobLevelData = (List<DynamicObject>) jobLevelGradeRangeAndScmData.get("jobLevelData");
            Long jobLevelScmId = (Long) jobLevelGradeRangeAndScmData.get("joblevelscm");
            String jobLevelScmNumber = (String) jobLevelGradeRangeAndScmData.get("joblevelscmnumber");
            noRelJobPositionIdAndJobLevelScmIdMap.put(positionId, Optional.ofNullable(jobLevelScmId).orElse(0L));
            if (HRStringUtils.isNotEmpty(jobLevelScmNumber)) {
                noRelJobLevelScmNumberSet.add(jobLevelScmNumber);
            }
            // 有职级方案且有职级范围时记录职级范围
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(jobLevelData) && jobLevelScmId != null && jobLevelScmId != 0) {
                List<Long> jobLevelIds = jobLevelData.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                noRelJobLevelRangeMap.put(positionId, jobLevelIds);
            }
        });
    }

    /**
     * Returns 0 when neither the evaluation job nor a job-less position gives a grade scheme. The
     * position fallback applies only while control is on.
     */
    private long getRelativeJobGradeScmId( JSONObject jsonObject, long evaluationJobId) {
        // 1.根据评定职位寻找职等方案
        long jobGradeScmId = 0L;
        if (evaluationJobId != 0L) {
            jobGradeScmId = jobIdAndJobGradeScmIdMap.getOrDefault(evaluationJobId, 0L);
        }
        // 2.根据岗位关联的职等方案数据填充
        long aPositionId = getJsonBaseDataDyIdForHis(jsonObject, "aposition");
        // The position id is read through the history-aware helper, and the fallback is tried only
        // when the evaluation job gave no scheme.
        if (jobGradeScmId == 0 && evaluationJobIsCtrl && aPositionId != 0L) {
            // 2.1 未关联职位的岗位上的职等方案
            jobGradeScmId = noRelJobPositionIdAndJobGradeScmIdMap.getOrDefault(aPositionId, 0L);
        }
        return jobGradeScmId;
    }

    /**
     * Mirrors getRelativeJobGradeScmId for level schemes and uses Optional, so a null stored value
     * is also treated as 0.
     */
    private long getRelativeJobLevelScmId( JSONObject jsonObject, long evaluationJobId) {
        // 1.根据评定职位寻找职级方案
        long jobLevelScmId = 0L;
        if (evaluationJobId != 0L) {
            jobLevelScmId = Optional.ofNullable(jobIdAndJobLevelScmIdMap.get(evaluationJobId)).orElse(0L);
        }
        // 2.根据岗位关联的职级方案数据填充
        long aPositionId = getJsonBaseDataDyIdForHis(jsonObject, "aposition");
        // The position fallback applies only while control is on. It covers job-less positions
        // only, since only those are in the map.
        if (jobLevelScmId == 0 && evaluationJobIsCtrl && aPositionId != 0L) {
            // 2.1 未关联职位的岗位上的职级方案
            jobLevelScmId = Optional.ofNullable(noRelJobPositionIdAndJobLevelScmIdMap.get(aPositionId)).orElse(0L);
        }
        return jobLevelScmId;
    }

}
