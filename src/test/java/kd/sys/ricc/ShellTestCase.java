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

    /** 查询第一行第一列 */
    protected Object sqlValue(String sql) {
        List<java.util.Map<String, Object>> rows = Db.query(sql);
        return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
    }
}
