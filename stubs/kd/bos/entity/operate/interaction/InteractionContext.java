// Stand-in for the host platform's InteractionContext: messages that ask the user to confirm.
package kd.bos.entity.operate.interaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class InteractionContext {

    private List<OperateErrorInfo> custOperateInfos = new ArrayList<>();

    public List<OperateErrorInfo> getCustOperateInfos() {
        return custOperateInfos;
    }

    public void setCustOperateInfos(List<OperateErrorInfo> custOperateInfos) {
        this.custOperateInfos = custOperateInfos;
    }
}
