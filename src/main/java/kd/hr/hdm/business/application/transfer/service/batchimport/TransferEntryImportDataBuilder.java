/*
 * Fills a validated import row with derived transfer fields by copying values between keys of the
 * same JSONObject, and picks a change action when none was given.
 */
package kd.hr.hdm.business.application.transfer.service.batchimport;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hdm.business.domain.utils.JsonObjectUtil;
import kd.hr.hdm.common.transfer.enums.TransferTypeEnum;

/**
 * 调动分录导入数据构建：由导入行的调动信息补齐调动后任职、生效日期、调动类型与变动行为
 */
public final class TransferEntryImportDataBuilder {

    /** 跨公司调动 */
    private static final long CROSS_COMPANY_ACTION = 201060L;

    /** 公司内调动 */
    private static final long IN_COMPANY_ACTION = 201050L;

    private TransferEntryImportDataBuilder() {
    }

    /**
     * 生效日期取调动日期；调入部门为调动后任职部门与管理组织；调入岗位、职位为调动后岗位、职位；
     * 调动类型为批量调动；未填变动行为时，调入公司与调出公司不同为跨公司调动，否则为公司内调动
     */
    public static void build(JSONObject row) {
        row.put("b_effectivedate", row.get("transferdate"));
        // The same department object is placed under both the post department key and the managing
        // org key.
        JSONObject aorg = row.getJSONObject("aorg");
        row.put("ba_po_adminorg", aorg);
        row.put("ba_a_manageadminorg", aorg);
        row.put("ba_po_position", row.get("aposition"));
        row.put("ba_po_job", row.get("ajob"));
        row.put("transfertype", JsonObjectUtil.genJSONObject.apply(TransferTypeEnum.BATCH.getType()));
        // A change action already present on the row is kept as imported.
        if (refId(row, "affaction") == 0L) {
            long aCompanyId = refId(row, "acompany");
            // For example, acompany 10 with bcompany 20 gives the cross-company action. acompany
            // 10 with bcompany 10, or no acompany at all, gives the in-company action.
            long affActionId = aCompanyId != 0L && aCompanyId != refId(row, "bcompany")
                    ? CROSS_COMPANY_ACTION : IN_COMPANY_ACTION;
            row.put("affaction", JsonObjectUtil.genJSONObject.apply(affActionId));
        }
    }

    /**
     * Returns 0 when the key has no value; otherwise it returns the referenced object's id as a
     * long. Both the controller and build treat 0 as not filled.
     */
    static long refId(JSONObject row, String key) {
        JSONObject ref = row.getJSONObject(key);
        return ref == null ? 0L : ref.getLongValue("id");
    }
}
