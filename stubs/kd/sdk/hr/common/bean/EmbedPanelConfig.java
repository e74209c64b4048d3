// Stand-in for the HR SDK's EmbedPanelConfig: one panel embedded in a bill card (the panel's key, the
// bill field holding the embedded form's data, the flag field saying the data was handled, the flag
// field saying the panel is shown).
package kd.sdk.hr.common.bean;

public class EmbedPanelConfig {

    private final String panelKey;

    private final String embedKey;

    private final String handleFlag;

    private final String showFlag;

    public EmbedPanelConfig(String panelKey, String embedKey, String handleFlag, String showFlag) {
        this.panelKey = panelKey;
        this.embedKey = embedKey;
        this.handleFlag = handleFlag;
        this.showFlag = showFlag;
    }

    public String getPanelKey() {
        return panelKey;
    }

    public String getEmbedKey() {
        return embedKey;
    }

    public String getHandleFlag() {
        return handleFlag;
    }

    public String getShowFlag() {
        return showFlag;
    }
}
