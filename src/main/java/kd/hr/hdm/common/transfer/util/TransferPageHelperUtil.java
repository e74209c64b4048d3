/*
 * Builds the field lists that queries of single and batch transfer bills select. Each call copies
 * the bill-specific head fields into a new ArrayList and appends the shared fields, so callers may
 * change the result without touching the constants. The string form joins the single-bill list
 * with commas for a query's field parameter.
 */
package kd.hr.hdm.common.transfer.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 调动单据字段：单张调动单与批量调动单（表头与分录）的全部字段
 */
public final class TransferPageHelperUtil {

    /**
     * Stateless singleton; getInstance always returns this one object.
     */
    private static final TransferPageHelperUtil INSTANCE = new TransferPageHelperUtil();

    /** 单张调动单与批量调动分录共有的字段 */
    private static final List<String> BILL_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "originator", "workflowflag", "transferstage", "transferstatus", "transfereffectstatus",
            "transferinstatus", "transferoutstatus", "transfertype", "affaction", "affrecord", "amainorg", "bmainorg",
            "bb_em_tid", "bb_a_tid", "bb_po_tid", "bb_e_entrydate", "bb_po_adminorg", "bb_po_position", "bb_po_job",
            "bcompany", "ba_a_tid", "ba_a_chgtype", "ba_a_empgroup", "ba_a_manageadminorg", "ba_e_laborreltype",
            "ba_po_adminorg", "ba_po_position", "ba_po_job", "ba_po_workplace", "aorg", "aposition", "ajob",
            "acompany", "arealitycompany", "arealityorg", "aevaluationjob", "ajobscm", "ajobgrade", "ajoblevel",
            "b_effectivedate", "transferdate", "transferoutlastdate", "mid"));

    /** 仅单张调动单的字段 */
    private static final List<String> SINGLE_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "billno", "billstatus", "org", "emporg", "issubmit", "modifytime", "terminationreason",
            "terminationdesc", "terminationperson", "terminationtime"));

    /** 批量调动单表头字段与分录标识字段 */
    private static final List<String> BATCH_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "billno", "billstatus", "org", "issubmit", "entryentity", "ebillno", "entrybillstatus",
            "entryvalidateresult", "entrymodifytime"));

    private TransferPageHelperUtil() {
    }

    public static TransferPageHelperUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 单张调动单的全部字段
     */
    public List<String> getSingleAllFieldsList() {
        // The single-bill fields come first, then the shared ones, so the list starts with billno
        // and ends with mid. billno, billstatus, org and issubmit appear only once because
        // BILL_FIELDS does not contain them.
        List<String> fields = new ArrayList<>(SINGLE_FIELDS);
        fields.addAll(BILL_FIELDS);
        return fields;
    }

    /**
     * 单张调动单的全部字段，逗号分隔（查询用）
     */
    public String getSingleAllFieldsStr() {
        // Rebuilds the list on every call and joins it with no spaces, giving
        // "billno,billstatus,...,mid".
        return String.join(",", getSingleAllFieldsList());
    }

    /**
     * 批量调动单表头与分录的全部字段
     */
    public List<String> getBatchAllFieldsList() {
        // The batch list also starts with billno and ends with mid. The entry fields such as
        // ebillno and entrymodifytime come before the shared fields.
        List<String> fields = new ArrayList<>(BATCH_FIELDS);
        fields.addAll(BILL_FIELDS);
        return fields;
    }
}
