// Stand-in for the HR platform's ImportLog: the row messages an import collects; a row with a message
// is not imported.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hies.common.dto.WriteRowLogParam;

public class ImportLog {

    private final List<WriteRowLogParam> rowLogs = new ArrayList<>();

    public void writeRowLog(WriteRowLogParam param) {
        rowLogs.add(param);
    }

    public void writeRowLog(String sheetName, int startRow, int endRow, String msg) {
        writeRowLog(new WriteRowLogParam(sheetName, startRow, endRow, startRow, 200, msg));
    }

    public List<WriteRowLogParam> getRowLogs() {
        return rowLogs;
    }

    /** True when a message covers the row of the sheet. */
    public boolean hasRowLog(String sheetName, int row) {
        return rowLogs.stream().anyMatch(log -> log.getSheetName().equals(sheetName)
            && log.getStartIndex() <= row && row <= log.getEndIndex());
    }
}
