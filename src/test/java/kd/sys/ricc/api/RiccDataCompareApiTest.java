/*
 * Drives the getTargetData open API through shell commands and checks each reply text. After
 * seeding two config-tree groups, it sends an unknown bizType, a single-record lookup, an empty
 * key value, a preview plugin of the wrong type, an unknown entity and a batch compare whose
 * compared base-data field is empty. It then sends one batch request twice, once as the current
 * user and once as a user whose business role withholds a query permission.
 */
package kd.sys.ricc.api;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.sys.ricc.ShellTestCase;

/**
 * 目标环境的数据对比接口
 */
public class RiccDataCompareApiTest extends ShellTestCase {

    /**
     * Prefix of every API command; the JSON request body is appended after the trailing space.
     */
    private static final String API = "api openApi/dataCompare/getTargetData ";

    /**
     * Batch request left open at entitynumber, so each use appends a quoted entity number and the
     * closing brace; the key map, compare keys and key fields all select the c_sub group by
     * number.
     */
    private static final String BATCH = "{\"bizType\":\"batchdatacompare\",\"keyValueMap\":\"{\\\"number\\\":[\\\"c_sub\\\"]}\","
            + "\"compareDataKeys\":[\"c_sub\"],\"keyFieldsSet\":[\"number\"],\"entitynumber\":";

    @Test
    public void servesRecordsAndRefusesBadRequests() {
        // Group 11 is the root (level 1, parent 0) and group 13 is its child, so c_sub has a
        // parent group while ricc has none.
        run("sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C')");
        String out = run(API + "{\"bizType\":\"x\"}");
        assertTrue(out, out.contains("参数类型异常，找不到类型为【x】数据对比实现方法。"));
        out = run(API + "{\"bizType\":\"biz\",\"billNumber\":\"ricc_configtree\",\"uniquekeytype\":\"number\",\"uniquekeyvalue\":\"c_sub\"}");
        // The record is returned as a JSON string nested inside the reply, which is why its quotes
        // appear escaped here.
        assertTrue(out, out.contains("\\\"number\\\":\\\"c_sub\\\",\\\"name\\\":\\\"下级分组\\\"") && out.contains("\"status\":true"));
        out = run(API + "{\"bizType\":\"biz\",\"billNumber\":\"ricc_configtree\",\"uniquekeytype\":\"number\",\"uniquekeyvalue\":\"\"}");
        assertTrue(out, out.contains("参数异常，参数值，为空或者长度超过限制错误"));
        out = run(API + "{\"bizType\":\"preview\",\"preViewPlugin\":\"kd.sys.ricc.api.RiccDataCompareApi\"}");
        assertTrue(out, out.contains("参数异常，预览插件kd.sys.ricc.api.RiccDataCompareApi不是子传输包的实现。"));
        out = run(API + BATCH + "\"ricc_none\"}");
        assertTrue(out, out.contains("\"errorCode\":\"FormNotFound\"") && out.contains("找不到编码为ricc_none的元数据。"));
        // 对比字段中的基础资料（上级分组）为空
        out = run(API + "{\"bizType\":\"batchdatacompare\",\"keyValueMap\":\"{\\\"number\\\":[\\\"ricc\\\"]}\","
                + "\"compareDataKeys\":[\"ricc$$$null\"],\"keyFieldsSet\":[\"number\",\"parent\"],\"entitynumber\":\"ricc_configtree\"}");
        // The key ricc$$$null pairs the number ricc with an empty parent value, and the reply must
        // echo that key with a success status.
        assertTrue(out, out.contains("\"status\":true") && out.contains("ricc$$$null"));

        // user01 的业务角色禁用了配置项分组（3006）的查询权限
        run("sql INSERT INTO t_perm_bizrole (FID, FNUMBER, FNAME) VALUES (901, 'noview', '禁止查询')",
                "sql INSERT INTO t_perm_bizroledisperm (FENTRYID, FID, FSEQ, FENTITYTYPE, FPERMITEM) VALUES (9011, 901, 1, '3006', '47150e89000000ac')",
                "sql INSERT INTO t_perm_userbizrole (FID, FUSERID, FBIZROLEID) VALUES (902, 2, 901)");
        // The same batch request still returns c_sub for the current user, so the refusal below
        // comes from user01's role rows and not from the request body.
        assertTrue(run(API + BATCH + "\"ricc_configtree\"}").contains("c_sub"));
        out = run("user user01", API + BATCH + "\"ricc_configtree\"}");
        assertTrue(out, out.contains("\"errorCode\":\"NoQueryPerm\""));
    }
}
