// Stand-in for the Kingdee platform's import logger: the counts of one import and its messages by row, as the import log keeps them in JSON.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {

    private int total;
    private int failed;
    private List<String> logs = new ArrayList<>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    /** a message of a row (its number in the sheet, from 1) */
    public ImportLogger log(Integer rowNum, String msg) {
        logs.add(String.format("第%d行：%s", rowNum, msg));
        return this;
    }

    /** the current row failed */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** the messages, a line each */
    @Override
    public String toString() {
        return String.join("\n", logs);
    }
}
