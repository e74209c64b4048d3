// Stand-in for the HR platform's HRExportPlugin: the hook an export calls before it writes the rows.
package kd.hr.expt.common.plugin;

public interface HRExportPlugin {

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
