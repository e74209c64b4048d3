// Stand-in for the HR platform's HREntryImportPlugin: the hooks a multi-entry import calls on its plug-in.
package kd.hrmp.hies.multientry.common.plugin.impt;

public interface HREntryImportPlugin {

    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    }

    default void afterBackFillData(AfterBackFillDataEventArgs args) {
    }
}
