package kd.sys.ricc;

import java.util.List;

import org.junit.Before;

import kd.bos.stub.Db;
import kd.bos.stub.Host;
import kd.bos.stub.HostShell;

/**
 * 通过宿主命令行驱动表单的测试基类：每个测试一个新的内存库，当前用户为预置管理员
 */
public abstract class ShellTestCase {

    @Before
    public void newRun() {
        Host.reset();
    }

    /** 依次执行命令，返回界面显示的内容 */
    protected String run(String... lines) {
        for (String line : lines) {
            HostShell.execute(line);
        }
        List<String> out = Host.takeOutput();
        return String.join("\n", out);
    }

    /** 参数设置（开发环境，受控配置项加入禁用角色）与分组：实施配置中心 11，下级分组 13 */
    protected void presetParamsAndGroups() {
        run("sql INSERT INTO T_RICC_INITCONFIG (FID, FENVROLE, FDEFAULTKEYFIELDS) VALUES (1367275628033736704, 'DEV', 'id')",
                "sql INSERT INTO T_RICC_ENVENTRY (FENTRYID, FID, FSEQ, FENVTYPEINFO, FCHANGEPERMTYPE) VALUES (1, 1367275628033736704, 1, 'DEV', '1')",
                "sql INSERT INTO t_ricc_configtree (FID, FNUMBER, FNAME, FPARENTID, FLEVEL, FORDERFIELD, FENABLE, FSTATUS) VALUES "
                        + "(11, 'ricc', '实施配置中心', 0, 1, '1', '1', 'C'), (13, 'c_sub', '下级分组', 11, 2, '1.01', '1', 'C')");
    }

    /** 查询第一行第一列 */
    protected Object sqlValue(String sql) {
        List<java.util.Map<String, Object>> rows = Db.query(sql);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }
}
