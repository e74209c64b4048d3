// Stand-in for the HR platform's AfterInitContextArgs: lets an import plug-in exclude fields from the
// import's own field validation (entry key to field keys).
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AfterInitContextArgs {

    private Map<String, List<String>> ignoreValidateField = new HashMap<>();

    public Map<String, List<String>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
