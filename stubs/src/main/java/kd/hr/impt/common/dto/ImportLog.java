// Stand-in for the HR platform class kd.hr.impt.common.dto.ImportLog: the messages of an import, by sheet row.
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLog {
    private final Map<Integer, String> rowLogs = new LinkedHashMap<>();

    /** Records a row's message; an empty message leaves the row valid. */
    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        if (message != null && !message.isEmpty()) {
            rowLogs.merge(startIndex, message, (a, b) -> a + b);
        }
    }

    /** Row index to its messages, for rows found invalid. */
    public Map<Integer, String> getRowLogs() {
        return rowLogs;
    }
}
