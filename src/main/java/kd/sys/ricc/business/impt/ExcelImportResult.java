/*
 * Collects the totals, failure count, error text and status flags of one file import and renders
 * them as a localized report. Callers set total and failed, add text with append or setError, and
 * call getReport last; setError(String) sets both flags, so the error template takes precedence
 * over the count-based ones.
 */
package kd.sys.ricc.business.impt;

import kd.bos.dataentity.resource.ResManager;

/**
 * Excel导入结果
 */
public class ExcelImportResult {

    /**
     * 导入结果信息
     */
    private final StringBuilder msg = new StringBuilder();

    /**
     * 总行数
     */
    private int total;

    /**
     * 失败条数
     */
    private int failed;

    /**
     * 成功标识
     */
    private boolean success = true;

    /**
     * 是否为错误消息
     */
    private boolean isError = false;

    /**
     * 受理的文件名称
     */
    private String fileName;

    public ExcelImportResult(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The first matching case wins: success, then error, then all failed, then partial. Success is
     * reported while the flag is true even if failed is above zero. Example: not successful, total
     * 10, failed 3 gives the partial text with 7 succeeded; total 0 and failed 0 counts as all
     * failed.
     */
    public String getReport() {
        String report;
        if (isSuccess()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入成功, 总数：%2$d, 成功：%3$d", "ExcelImportResult_0", "sys-ricc-platform",
                new Object[0]), fileName, total, (total - failed));
        } else if (isError()) {
            report = String.format(ResManager.loadKDString("【%1$s】：导入异常, 错误信息：%n%2$s", "ExcelImportResult_1", "sys-ricc-platform",
                new Object[0]), fileName, msg);
        } else if (total == failed) {
            report = String.format(
                ResManager.loadKDString(
                    "【%1$s】：导入失败, 总数：%2$d, 失败：%3$d, 错误信息：%n%4$s",
                    "ExcelImportResult_2", "sys-ricc-platform", new Object[0]), fileName,
                total, failed, msg);
        } else {
            report = String.format(ResManager.loadKDString(
                "【%1$s】：导入部分成功, 总数：%2$d, 成功：%3$d, 失败：%4$d, 错误信息：%n%5$s", "ExcelImportResult_3",
                "sys-ricc-platform", new Object[0]), fileName, total, total - failed, failed,
                msg);
        }
        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    /**
     * Marks the result as failed and as an error, and appends the text with no separator,
     * returning this for chaining.
     */
    public ExcelImportResult setError(String msg) {
        setSuccess(false);
        setError(true);
        this.msg.append(msg);
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ExcelImportResult append(String msg) {
        this.msg.append(msg);
        return this;
    }

}
