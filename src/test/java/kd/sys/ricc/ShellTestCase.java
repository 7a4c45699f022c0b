/*
 * Base class for tests that drive forms through HostShell text commands against the stub host,
 * resetting the host before each test. run() executes command lines in order and returns the
 * host's collected output joined by newlines. The preset helpers seed parameter settings,
 * config-tree groups, config items, target data centers and metadata with sql commands.
 * startTarget and startSitTarget launch a second JVM running HostShell on its own database and
 * serving HTTP on a port, so transfer and sync have a remote environment to reach. After each test
 * the started processes are destroyed and the ricc.isv system property is cleared.
 */
package kd.sys.ricc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

import kd.bos.stub.Db;
import kd.bos.stub.Host;
import kd.bos.stub.HostShell;

/**
 * 通过宿主命令行驱动表单的测试基类：每个测试一个新的内存库，当前用户为预置管理员
 */
public abstract class ShellTestCase {

    /**
     * Child target processes started during the current test; stopTargets destroys and forgets
     * them.
     */
    private final List<Process> targets = new ArrayList<>();

    @Before
    public void newRun() {
        Host.reset();
    }

    @After
    public void stopTargets() {
        // Each target is destroyed before the list is cleared, so no server outlives its test or
        // holds its port into the next one.
        for (Process target : targets) {
            target.destroy();
        }
        targets.clear();
        // presetMetadataApp sets this property; clearing it stops the developer code leaking into
        // later tests.
        System.clearProperty("ricc.isv");
    }

    /**
     * 目标环境：另一个宿主进程（独立的数据库），执行给定命令后在端口上提供HTTP服务，测试结束时停止
     */
    protected void startTarget(int port, String... commands) throws Exception {
        // The temp directory holds the target's database file and its out.txt log; nothing here
        // deletes it.
        File db = Files.createTempDirectory("ricc-target").toFile();
        // The child uses the same java binary and classpath as the test JVM, and -Dricc.db points
        // it at a database inside the temp directory.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dricc.db=" + new File(db, "db").getPath(), HostShell.class.getName());
        // stdout and stderr go together into out.txt, whose path is given in the startup failure
        // message.
        builder.redirectErrorStream(true).redirectOutput(new File(db, "out.txt"));
        Process target = builder.start();
        targets.add(target);
        // Commands go to the child's stdin, ending with "serve <port>"; closing the writer at the
        // end of the try block flushes them all.
        try (Writer in = new OutputStreamWriter(target.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String command : commands) {
                in.write(command + "\n");
            }
            in.write("serve " + port + "\n");
        }
        // Polls up to 200 times with a 50 ms sleep after each failed connect, about 10 seconds
        // plus connect time, and returns on the first connection that succeeds.
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("目标环境未启动：" + new File(db, "out.txt"));
    }

    /** 依次执行命令，返回界面显示的内容 */
    protected String run(String... lines) {
        for (String line : lines) {
            HostShell.execute(line);
        }
        // Output is collected once, after every line has run, so the result covers the whole
        // batch.
        List<String> out = Host.takeOutput();
        return String.join("\n", out);
    }

    /** 参数设置（开发环境，受控配置项加入禁用角色）与分组：实施配置中心 11，下级分组 13 */
    protected void presetParamsAndGroups() {
        // The settings row and its environment entry share FID 1367275628033736704; group 13 has
        // FPARENTID 11 and level 2, so it sits under root group 11.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS) VALUES (1367275628033736704, 'DEV', 'id')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCHANGEPERMTYPE) VALUES (1, 1367275628033736704, 1, 'DEV', '1')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C')");
    }

    /** 参数设置（传输包密钥 secret01，开发环境各开关打开）、分组 11，配置项 c_dest（目标数据中心，json）及两条目标数据中心 d1、d2 */
    protected void presetPacketItem() {
        // Dest accounts 31 (d1) and 32 (d2) point at ports 18080 and 18081, and config item 21
        // (c_dest) sits in group 11 and can be added to packets.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS, FPACKETSECRET) VALUES (1367275628033736704, 'DEV', 'id', 'secret01')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCANCREATEPACKET, FCANADDPACKET, FCANDOWNLOADPACKET, FCANUPLOADPACKET) "
                        + "VALUES (1, 1367275628033736704, 1, 'DEV', '1', '1', '1', '1')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES (11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C')",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, FKEYFIELDS, "
                        + "FSUPPORTADDTOPACKET, FRELYLEVEL, FENABLE, FSTATUS) VALUES (21, 'c_dest', '目标环境', 11, 3002, 3002, 'bos_list', '1.01', 'json', 'number', '1', 1, '1', 'C')",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE) VALUES "
                        + "(31, 'd1', '测试环境', 'http://127.0.0.1:18080/ierp', 's1', 'C', '1'), (32, 'd2', '生产环境', 'http://127.0.0.1:18081/ierp', 's2', 'C', '1')");
    }

    /**
     * 批量打包：presetPacketItem()外打开一键打包开关，c_dest可批量打包、预置过滤条件“enable = 1”并依赖配置项c_tree（配置项分组，json，可批量打包）
     */
    protected void presetBatchPackItems() {
        presetPacketItem();
        // The rely entry 2101 makes item 21 depend on item 22, and the filter tag stores the
        // "enable = 1" condition as a filterRow on field enable with value "1".
        run("sql UPDATE T_RICC_ENVENTRY SET FCANONEKEYPACK = '1'",
                "sql UPDATE t_ricc_configitems SET FCANEXPORTALL = '1', FEXPORTFILTERSDESC_L = 'enable = 1', FEXPORTFILTERS_TAG = "
                        + "'{\"exprDesc\":\"enable = 1\",\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"enable\",\"value\":[\"1\"]}]}}'",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, "
                        + "FKEYFIELDS, FSUPPORTADDTOPACKET, FCANEXPORTALL, FRELYLEVEL, FENABLE, FSTATUS) "
                        + "VALUES (22, 'c_tree', '配置项分组', 11, 3006, 3006, 'bos_list', '1.02', 'json', 'number', '1', '1', 1, '1', 'C')",
                "sql INSERT INTO t_ricc_configitems_relyitementry (FENTRYID, FID, FSEQ, FRELYITEMID) VALUES (2101, 21, 1, 22)");
    }

    /**
     * 目标环境：SIT环境（传输包密钥secret01，canRemoteSync为是否允许被远程同步），配置项c_dest；
     * 源环境：目标数据中心destAccountId（SIT环境，33为默认）指向它，环境管控中有SIT行（不允许远程同步）
     */
    protected void startSitTarget(int port, long destAccountId, String canRemoteSync) throws Exception {
        // Seeds the target's own database: a SIT environment with packet secret secret01, its SIT
        // entry row with the given remote-sync flag, group 11 and item c_dest.
        startTarget(port, "sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS, FPACKETSECRET) VALUES (1367275628033736704, 'SIT', 'id', 'secret01')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCANUPLOADPACKET, FCANREMOTESYNC) "
                        + "VALUES (1, 1367275628033736704, 1, 'SIT', '1', '" + canRemoteSync + "')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES (11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C')",
                "sql INSERT INTO t_ricc_configitems (FID, FNUMBER, FNAME, FGROUPID, FPAGE, FRIGHTPAGE, FPAGETYPE, FORDERFIELD, FIMPORTTYPE, FKEYFIELDS, "
                        + "FSUPPORTADDTOPACKET, FRELYLEVEL, FENABLE, FSTATUS) VALUES (21, 'c_dest', '目标环境', 11, 3002, 3002, 'bos_list', '1.01', 'json', 'number', '1', 1, '1', 'C')");
        // Source side: MERGE keyed on FENTRYID 2 adds the SIT entry row even if one already
        // exists; the account is flagged default only when its id is 33, so 33 gives FISDEFAULT
        // '1' and 34 gives '0'.
        run("sql MERGE INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO) KEY (FENTRYID) VALUES (2, 1367275628033736704, 2, 'SIT')",
                "sql INSERT INTO t_ricc_destaccount (FID, FNUMBER, FNAME, FEVNURL, FAPPSECURET, FSTATUS, FENABLE, FEVNTYPE, FISDEFAULT) VALUES (" + destAccountId
                        + ", '1', '目标" + destAccountId + "', 'http://127.0.0.1:" + port + "', 's', 'C', '1', 'SIT', '" + (destAccountId == 33 ? 1 : 0) + "')");
    }

    /**
     * 元数据打包：参数设置（开发环境，元数据打包开关打开），当前开发商 kdtest 的业务云 DEMO（9101）、应用 demo_app（9201，
     * 云的基础应用）、功能分组 9301 下的表单 demo_bill（9401，版本 1）
     */
    protected void presetMetadataApp() {
        // Developer code kdtest matches the FISV of every metadata row below; stopTargets clears
        // it.
        System.setProperty("ricc.isv", "kdtest");
        // Links cloud 9101 (base app 9201), app 9201, unit 9301 and form 9401, with relation row
        // 9501 tying form 9401 to unit 9301 in app 9201.
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS) VALUES (1367275628033736704, 'DEV', 'id')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCANCREATEPACKET, FCANADDPACKET, FCANUPLOADPACKET, FCANMETAPACK) "
                        + "VALUES (1, 1367275628033736704, 1, 'DEV', '1', '1', '1', '1')",
                "sql INSERT INTO t_meta_bizcloud (FID, FNUMBER, FNAME, FISV, FBASEAPPID) VALUES (9101, 'DEMO', '演示云', 'kdtest', 9201)",
                "sql INSERT INTO t_meta_bizapp (FID, FNUMBER, FNAME, FBIZCLOUDID, FDEPLOYSTATUS, FISV, FVERSION) VALUES (9201, 'demo_app', '演示应用', 9101, '2', 'kdtest', '1.0')",
                "sql INSERT INTO t_meta_bizunit (FID, FNUMBER, FNAME, FBIZAPPID, FTYPE) VALUES (9301, 'demo_unit', '演示分组', 9201, '0')",
                "sql INSERT INTO t_meta_formdesign (FID, FNUMBER, FNAME, FMODELTYPE, FBIZAPPID, FISV, FVERSION) VALUES (9401, 'demo_bill', '演示单据', 'BillFormModel', '9201', 'kdtest', '1')",
                "sql INSERT INTO t_meta_unitrelform (FID, FBIZAPPID, FBIZUNITID, FFORMID) VALUES (9501, '9201', '9301', '9401')");
    }

    /**
     * 在打开的同步方案配置上：当前环境为源端，连接目标数据中心31，集成连接指向端口上的目标环境（以administrator登录），开始初始化并等待完成
     */
    protected String setUpIscLink(int port) {
        // Fills the open sync-scheme form field by field, choosing data center 31 from
        // presetPacketItem, then starts the init and waits, returning all output of the batch.
        return run("set current_sys_url http://127.0.0.1:8080/ierp", "set currenttype src", "f7 connectionenv 31", "set server_ip 127.0.0.1",
                "set server_port " + port, "set webapp ierp", "set user administrator", "op begininit", "wait");
    }

    /** 查询第一行第一列 */
    protected Object sqlValue(String sql) {
        // Returns null when no row matches; otherwise the first value of the first row, which is
        // unambiguous for single-column queries.
        List<java.util.Map<String, Object>> rows = Db.query(sql);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }
}
