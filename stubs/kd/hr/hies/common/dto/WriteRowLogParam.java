// Stand-in for the HR platform's WriteRowLogParam: one row message of an import log.
package kd.hr.hies.common.dto;

public class WriteRowLogParam {

    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final int rowIndex;
    private final int code;
    private final String msg;

    public WriteRowLogParam(String sheetName, int startIndex, int endIndex, int rowIndex, int code, String msg) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.rowIndex = rowIndex;
        this.code = code;
        this.msg = msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return sheetName + " rows " + startIndex + "-" + endIndex + " (row " + rowIndex + ", " + code + "): " + msg;
    }
}
