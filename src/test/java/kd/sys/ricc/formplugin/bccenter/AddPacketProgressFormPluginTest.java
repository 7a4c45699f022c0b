/*
 * Adds more than a thousand ticked rows to a packet, which runs in the background with a progress
 * form. The first test waits for the form to show the final count. The second test closes the form
 * mid-run, confirms the move to background, and reads the result from the task notice.
 */
package kd.sys.ricc.formplugin.bccenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 超过1000行时在后台添加到传输包，进度界面显示结果；转为后台后由任务通知显示结果
 */
public class AddPacketProgressFormPluginTest extends ShellTestCase {

    private void selectManyRows() {
        presetPacketItem();
        // 999 generated accounts get IDs 101 to 1099 and numbers n1 to n999; the 1001 the tests
        // expect leaves 2 rows from the preset.
        run("sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FSTATUS, FENABLE) SELECT X + 100, CONCAT('n', X), 'x', 'C', '1' FROM SYSTEM_RANGE(1, 999)",
                "open ricc_configitems list", "select 0", "item data_config", "select all", "item addpacket");
    }

    @Test
    public void moreThanAThousandRowsAreAddedInTheBackground() {
        selectManyRows();
        String out = run("op ok", "wait");
        assertTrue(out, out.contains("OPEN ricc_addpacketprogress") && out.contains("LABEL successall: 1001")
                && out.contains("CONTROL btncancel {\"text\":{\"zh_CN\":\"关闭\"}}"));
        assertEquals(1001, ((Number) sqlValue("SELECT FPACKETNUM FROM t_ricc_subdatapacket")).intValue());
        assertEquals("1", sqlValue("SELECT FSTATE FROM t_ricc_log WHERE FTASKID IS NOT NULL AND FSUCCESSCOUNT = 1001"));
    }

    @Test
    public void aTaskSentToTheBackgroundReportsThroughItsNotice() {
        selectManyRows();
        // Closing after a short wait, while the task still runs, asks whether to move it to the
        // background.
        String out = run("op ok", "wait 1", "close");
        assertTrue(out, out.contains("CONFIRM: 确认要把当前任务转为后台执行？"));
        out = run("confirm yes", "wait", "notice");
        assertTrue(out, out.contains("BACKGROUND TASK 添加到传输包") && out.contains("共1001条数据，处理成功1001条！"));

        // Opening the progress form directly, with no task parameters, is rejected.
        assertTrue(run("open ricc_addpacketprogress", "wait").contains("参数异常，请重新打开表单!"));
    }
}
