/*
 * Rejects imported transfer rows whose transfer type does not fit how the source company relates
 * to the target company, and writes one error per such row to the import log. For each row it
 * reads the transfer type id and both company ids from the row's "entryentity" object. A row
 * missing the type or either company is skipped without any error, so this check relies on other
 * checks to report empty fields.
 */
package kd.hr.hdm.opplugin.transfer.validator.batchimport;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;

/**
 * <p>批量调动导入校验</p>
 * <p>校验调动类型与调出公司、调入公司是否匹配</p>
 */
public class AffactionAndCompanylValidator extends BatchTransferImportBaseValidator {
    @Override
    public void validate(List<EntryImptBillData> entry, ImportLog importLog) {
        for (EntryImptBillData entryImptBillData : entry) {
            final JSONObject jsonObject = entryImptBillData.getData().getJSONObject("entryentity");
            final JSONObject affaction = jsonObject.getJSONObject("affaction");
            if (affaction == null || !affaction.containsKey("id")){
                continue;
            }
            long affactionId=affaction.getLongValue("id");
            final JSONObject sourceCompany = jsonObject.getJSONObject("bcompany");
            final JSONObject targetCompany = jsonObject.getJSONObject("arealitycompany");
            // Only rows with a type and both companies filled get this far; an empty company
            // object ends the check for that row.
            if(HRObjectUtils.isEmpty(sourceCompany)||HRObjectUtils.isEmpty(targetCompany)){
                continue;
            }
            long sourceCompanyId=sourceCompany.getLongValue("id");
            long targetCompanyId=targetCompany.getLongValue("id");
            //如果调动类型为跨公司调动=201060L并且调入公司应与调出公司不同
            if (affactionId == 201060L && sourceCompanyId == targetCompanyId) {
                String errMsg = ResManager.loadKDString("跨公司调动时，调入公司应与调出公司不同，请重新选择调入部门。", "AffactionAndCompanylValidator_0", "hr-hdm-opplugin");
                this.writeRowLog(entryImptBillData, importLog, errMsg);
            }
            //如果调动类型为公司内调动=201050L并且调入公司应与调出公司相同
            if (affactionId == 201050L && sourceCompanyId != targetCompanyId) {
                String errMsg = ResManager.loadKDString("公司内调动时，调入公司应与调出公司相同，请重新选择调入部门。", "AffactionAndCompanylValidator_1", "hr-hdm-opplugin");
                this.writeRowLog(entryImptBillData, importLog, errMsg);
            }
        }
    }
}
