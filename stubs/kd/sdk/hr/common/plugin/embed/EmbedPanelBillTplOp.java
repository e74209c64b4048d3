// Stand-in for the HR SDK's EmbedPanelBillTplOp: saves a bill card together with the forms embedded in
// its panels. For each panel (EmbedPanelConfig) shown on a bill (show flag set) whose embedded data
// (an object in the bill's embed field) is there, the embedded data is saved to its own entity inside
// the operation's transaction (the platform's TCC transaction named by getTccTxCode(); a failure rolls
// it back with the bill) and the bill's handle flag says whether it was saved.
package kd.sdk.hr.common.plugin.embed;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.sdk.hr.common.bean.EmbedPanelConfig;

public abstract class EmbedPanelBillTplOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(EmbedPanelBillTplOp.class);

    protected List<EmbedPanelConfig> getPanelConfigs() {
        return Collections.emptyList();
    }

    protected abstract String getTccTxCode();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        for (EmbedPanelConfig config : getPanelConfigs()) {
            e.getFieldKeys().add(config.getEmbedKey());
            e.getFieldKeys().add(config.getHandleFlag());
            e.getFieldKeys().add(config.getShowFlag());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (EmbedPanelConfig config : getPanelConfigs()) {
            for (DynamicObject bill : e.getDataEntities()) {
                DynamicObject embedData = bill.getDynamicObject(config.getEmbedKey());
                boolean handle = bill.getBoolean(config.getShowFlag()) && embedData != null;
                if (handle) {
                    ORM.create().save(new DynamicObject[]{embedData});
                    LOGGER.info("{} saved panel {} of bill {}", getTccTxCode(), config.getPanelKey(), bill.getPkValue());
                }
                bill.set(config.getHandleFlag(), handle);
            }
        }
    }
}
