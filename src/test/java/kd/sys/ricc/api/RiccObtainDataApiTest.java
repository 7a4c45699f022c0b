/*
 * Seeds three metadata operation logs with their version rows, two for meta id 9401 and one for
 * 9402. It then asks the obtainData API for 9401 and checks that its logs come newest first and
 * that 9402's log is left out. An unknown bizType gets the not-found error message.
 */
package kd.sys.ricc.api;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 目标环境按元数据id提供元数据日志，新的在前
 */
public class RiccObtainDataApiTest extends ShellTestCase {

    private static final String API = "api openApi/data/obtainData ";

    @Test
    public void servesTheLogsOfTheForms() {
        // Logs 51 and 52 join version rows for meta id 9401 by FID, and log 53 belongs to 9402, so
        // its content "other" must not appear.
        run("sql INSERT INTO t_log_metaoperate (FID, FISV, FOPERATETIME, FVERSION, FCONTENT) VALUES (51, 'kdtest', '2024-01-01', '1', 'c1'), "
                        + "(52, 'kdtest', '2024-01-02', '2', 'c2'), (53, 'kdtest', '2024-01-03', '1', 'other')",
                "sql INSERT INTO t_log_metaversion (FID, FMETAID, FMETAVER, FDATA) VALUES (51, '9401', '1', '<a/>'), (52, '9401', '2', '<b/>'), (53, '9402', '1', '<c/>')");
        String out = run(API + "{\"bizType\":\"meta_log\",\"metaIds\":[\"9401\"]}");
        // c2 (operated 2024-01-02) must appear before c1 (2024-01-01).
        assertTrue(out, out.contains("\"status\":true") && out.indexOf("\"content\":\"c2\"") < out.indexOf("\"content\":\"c1\"") && !out.contains("other"));
        out = run(API + "{\"bizType\":\"x\"}");
        assertTrue(out, out.contains("参数类型异常，找不到类型为【x】数据获取实现方法。"));
    }
}
