// Stand-in for the HR SDK's PerChgStatusUtils: reads and writes the person-change sync steps of a bill.
// "perchgstatus" holds the reached step codes joined by commas (e.g. "1,2"); "errmsg_tag" holds a JSON
// object of the failed steps' messages keyed by step code.
package kd.sdk.hr.hpfs.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.hr.hpfs.common.enums.PerChgStatusEnum;

public final class PerChgStatusUtils {

    private static final String STATUS = "perchgstatus";

    private static final String ERR_MSG = "errmsg_tag";

    private PerChgStatusUtils() {
    }

    public static List<String> getStatus(DynamicObject bill) {
        String status = bill.getString(STATUS);
        if (status == null || status.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(status.split(",")).map(String::trim).filter(code -> !code.isEmpty())
                .collect(Collectors.toList());
    }

    public static void setStatusAndMsgByEnum(DynamicObject bill, PerChgStatusEnum status, boolean success) {
        setStatusAndMsg(bill, status, success, success ? null : status.getName());
    }

    /**
     * Adds the step's code (success) or removes it and records the message (failure).
     */
    public static void setStatusAndMsg(DynamicObject bill, PerChgStatusEnum status, boolean success, String msg) {
        List<String> codes = getStatus(bill);
        codes.remove(status.getCode());
        if (success) {
            codes.add(status.getCode());
        }
        bill.set(STATUS, String.join(",", codes));
        String errMsg = bill.getString(ERR_MSG);
        JSONObject msgs = errMsg == null || errMsg.trim().isEmpty() ? new JSONObject() : JSONObject.parseObject(errMsg);
        if (success) {
            msgs.remove(status.getCode());
        } else {
            msgs.put(status.getCode(), msg);
        }
        bill.set(ERR_MSG, msgs.isEmpty() ? "" : msgs.toJSONString());
    }

    /**
     * Marks SUCCESS on each bill that has reached every step of {@code required}.
     */
    public static void tryUpdatePerChgStatusSuccess(List<DynamicObject> bills, Set<String> required) {
        for (DynamicObject bill : bills) {
            if (getStatus(bill).containsAll(required)) {
                setStatusAndMsgByEnum(bill, PerChgStatusEnum.SUCCESS, true);
            }
        }
    }
}
