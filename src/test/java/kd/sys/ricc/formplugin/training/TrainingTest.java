/*
 * Tests the training features against a course service simulated by "cloud" shell commands on a
 * local port. They cover binding a product secret, syncing course lists, assigning trainees and
 * roles, handing over the service admin, opening courses, pulling learning progress, sending
 * reminders, generating Word reports and following role membership changes. Helpers seed the
 * simulated service and user bindings, bind the secret and sync, and find a list row by name in
 * the shown output. Each test uses its own port, the server is stopped after every test, and a
 * static role-user snapshot in TrainCourseUtils is reset before every test by reflection.
 */
package kd.sys.ricc.formplugin.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.util.EncryptUtils;
import kd.sys.ricc.ShellTestCase;
import kd.sys.ricc.business.training.TrainCourseUtils;

/**
 * 绑定授课服务，同步、分配课程清单，移交权限，浏览课程，我的课程，学习进度与提醒，培训报告，角色人员变化
 */
public class TrainingTest extends ShellTestCase {

    /**
     * First course list: a video with num 600, a document with num 12, and a customization item
     * that has a URL but an empty resource id; later tests edit this string to rename the list,
     * drop an item or add one.
     */
    private static final String LIST1 = "cloud list {\"id\":\"CL1\",\"product\":\"KDricc\",\"title\":\"星瀚入门\",\"recommendation\":\"新人必学\",\"items\":["
            + "{\"id\":\"5001\",\"title\":\"平台概览\",\"sourceType\":\"video\",\"num\":\"600\",\"resourceId\":\"v1\"},"
            + "{\"id\":\"5002\",\"title\":\"操作手册\",\"sourceType\":\"document\",\"num\":\"12\",\"resourceId\":\"v2\"},"
            + "{\"id\":\"5003\",\"title\":\"实施方法论\",\"sourceType\":\"customization\",\"url\":\"http://example.com/m\",\"resourceId\":\"\"}]}";
    /**
     * Second list with a single video whose num is 4000.
     */
    private static final String LIST2 = "cloud list {\"id\":\"CL2\",\"product\":\"KDricc\",\"title\":\"财务云\",\"items\":["
            + "{\"id\":\"6001\",\"title\":\"总账\",\"sourceType\":\"video\",\"num\":\"4000\",\"resourceId\":\"v3\"}]}";

    @Before
    public void noRoleSnapshot() throws Exception {
        // 角色人员快照缓存在JVM中，每个测试是新的数据库
        Field cache = TrainCourseUtils.class.getDeclaredField("roleUserMap");
        // setAccessible lets the reflective write bypass Java access checks; the null target works
        // because roleUserMap is read as a static field.
        cache.setAccessible(true);
        cache.set(null, null);
    }

    @After
    public void stopCloud() {
        // Runs after every test, including one that already stopped the service itself.
        run("cloud stop");
    }

    /** 授课服务（应用、产品密钥、账号、两个课程清单），管理员、张三、李四绑定了云账号 */
    private void cloud(int port) {
        // The relation rows bind users 1, 11 and 12 (admin, zhangsan and lisi in later assertions)
        // to the three service accounts, while user 13 (wangwu) stays unbound.
        run("cloud serve " + port, "cloud app ricc_train ricc-train-secret", "cloud secret KDricc SEC-001", "cloud account kd-admin",
                "cloud account kd-zs", "cloud account kd-ls", LIST1, LIST2,
                "sql INSERT INTO t_bos_cloud_user_relation (FID, FUSERID, FUID) VALUES (1, 1, 'kd-admin'), (2, 11, 'kd-zs'), (3, 12, 'kd-ls')");
    }

    /** 绑定密钥，打开课程分配列表并同步 */
    private String bindAndSync(int port) {
        cloud(port);
        // SEC-001 matches the product secret registered for KDricc, so the binding succeeds and
        // the following sync can run.
        run("open ricc_consumerconfig", "set secret SEC-001", "click btn_confirm");
        return run("open ricc_courseassign list", "op synccourse");
    }

    /** 当前列表中名称为name的行号 */
    private int row(String name) {
        // Matches a shown row such as "[3] ... name=X ": the index in brackets is followed by a
        // space or *, and the name by a space; Pattern.quote keeps names with regex characters
        // literal.
        Matcher m = Pattern.compile("\\[(\\d+)][ *].* name=" + Pattern.quote(name) + " ").matcher(run("show"));
        assertTrue(name, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** 给名称为list的课程清单分配列表中的学员行 */
    private String assign(String list, String... userRows) {
        run("select " + row(list), "op assigntrainee");
        // The first selection chooses the course list; these indexes select rows in the trainee
        // picker that opens afterwards.
        return run("select " + String.join(" ", userRows), "click btnok");
    }

    private long count(String sql) {
        // Casting to Number accepts whichever numeric type the query driver returns.
        return ((Number) sqlValue(sql)).longValue();
    }

    @Test
    public void bindSecret() {
        cloud(18301);
        String out = run("open ricc_consumerconfig", "click btn_copy", "custom customcontrol showSuccessText");
        // The copy action puts the product code into the copied data and reports success.
        assertTrue(out, out.contains("\"dataObject\":\"KDricc\"") && out.contains("SUCCESS: 复制成功。"));
        run("click btn_confirm");
        out = run("set secret BAD", "click btn_confirm");
        assertTrue(out, out.contains("ERROR: 密钥无效或已失效"));
        // A rejected secret leaves no configuration row behind.
        assertEquals(0L, count("SELECT COUNT(*) FROM t_ricc_trainconfig"));
        out = run("set secret SEC-001", "click btn_confirm");
        assertTrue(out, out.contains("CLOSE ricc_consumerconfig RETURN \"success\""));
        // Both the secret and the environment id are stored encrypted and decrypt with the
        // TRAIN_CONFIG key.
        assertEquals("SEC-001", EncryptUtils.decrypt("TRAIN_CONFIG", (String) sqlValue("SELECT FSECRET FROM t_ricc_trainconfig")));
        assertEquals("env-KDricc", EncryptUtils.decrypt("TRAIN_CONFIG", (String) sqlValue("SELECT FENVIRONMENTID FROM t_ricc_trainconfig")));
    }

    @Test
    public void newCourseSignsInOnce() throws Exception {
        cloud(18302);
        run("sql DELETE FROM t_bos_cloud_user_relation WHERE FUSERID = 1");
        String out = run("open ricc_courseassign list", "close");
        // Without a binding for the admin, opening the assignment list opens account binding and
        // closes the list.
        assertTrue(out, out.contains("OPEN bos_account_binding") && out.contains("CLOSE ricc_courseassign"));
        run("sql INSERT INTO t_bos_cloud_user_relation (FID, FUSERID, FUID) VALUES (9, 1, 'kd-admin')");
        out = run("open ricc_courseassign list", "op newcourse");
        // The binding exists again but no secret is stored yet, so newcourse opens the secret
        // dialog first.
        assertTrue(out, out.contains("OPEN ricc_consumerconfig"));
        out = run("set secret SEC-001", "click btn_confirm", "op newcourse");
        Matcher url = Pattern.compile("OPEN URL (http://127.0.0.1:18302/sso/login\\?auth_code=\\w+&redirect_url=\\S+)").matcher(out);
        // The redirect_url is URL-encoded and must lead to the learning-list tab of the people
        // center.
        assertTrue(out, url.find() && url.group(1).contains("people%2Fcenter%3Ftab%3DlearnList"));
        // The first request is redirected (302) and the repeat is rejected (401), so the auth code
        // in the URL works only once.
        for (int expected : new int[]{302, 401}) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.group(1)).openConnection();
            conn.setInstanceFollowRedirects(false);
            assertEquals(expected, conn.getResponseCode());
        }
    }

    @Test
    public void syncFollowsTheService() {
        String out = bindAndSync(18303);
        assertTrue(out, out.contains("SUCCESS: 同步成功。"));
        assertEquals(2L, count("SELECT COUNT(*) FROM t_ricc_courseassign"));
        // Two lists and 3 + 1 courses after the first sync.
        assertEquals(4L, count("SELECT COUNT(*) FROM t_ricc_course"));
        // This assignment to 财务云 creates learning details that must disappear once the service
        // drops CL2.
        assign("财务云", "0");
        // 改名、去掉一门课程、删除一个清单
        run(LIST1.replace("星瀚入门", "星瀚进阶").substring(0, LIST1.indexOf(",{\"id\":\"5003\"")) + "]}", "cloud droplist CL2", "op synccourse");
        assertEquals("星瀚进阶", sqlValue("SELECT FNAME FROM t_ricc_courseassign"));
        assertEquals(2L, count("SELECT COUNT(*) FROM t_ricc_course"));
        // No learning details survive, including those assigned under the dropped list.
        assertEquals(0L, count("SELECT COUNT(*) FROM t_ricc_learningdetail"));
        // 密钥变更：提示并打开密钥配置，重新绑定后可再同步
        out = run("cloud secret KDricc SEC-002", "op synccourse");
        // After the service changes the product secret, the sync fails and reopens the secret
        // dialog.
        assertTrue(out, out.contains("ERROR: 产品密钥发生变更，请输入正确的密钥。") && out.contains("OPEN ricc_consumerconfig"));
        out = run("set secret SEC-002", "click btn_confirm", "op synccourse");
        assertTrue(out, out.contains("SUCCESS: 同步成功。"));
        out = run("cloud stop", "op synccourse");
        // With the server stopped the sync reports failure and keeps the two existing course rows.
        assertTrue(out, out.contains("ERROR: 同步失败。"));
        assertEquals(2L, count("SELECT COUNT(*) FROM t_ricc_course"));
    }

    @Test
    public void assignTraineesAndRoles() {
        bindAndSync(18304);
        String out = assign("星瀚入门", "0", "1");
        assertTrue(out, out.contains("MESSAGE to lisi,zhangsan: 课程学习 - 您有一门新的学习课程《星瀚入门》") && out.contains("SUCCESS: 分配成功。"));
        assertEquals(2L, count("SELECT FTRAINEECOUNT FROM t_ricc_courseassign WHERE FNAME = '星瀚入门'"));
        // Two trainees times three courses give six learning details, all not yet started.
        assertEquals(6L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FSTATUS = 'unstart'"));
        out = run("wait", "cloud show");
        // After the wait the service's list CL1 has both trainees' accounts as members.
        assertTrue(out, out.contains("CLOUD list CL1 星瀚入门 items 3 members [\"kd-zs\",\"kd-ls\"]"));
        // 单条修改：只留张三
        run("link traineecount " + row("星瀚入门"), "select 0", "click btnok");
        assertEquals(0L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FUSERID = 12"));
        // 分配角色：实施顾问（李四、王五）
        run("select " + row("财务云"), "op assignrole", "select 0");
        out = run("click btnok");
        // Both role members get one shared message, so exactly one MESSAGE line appears.
        assertTrue(out, out.contains("MESSAGE to lisi,wangwu: 课程学习 - 您有一门新的学习课程《财务云》") && out.indexOf("MESSAGE") == out.lastIndexOf("MESSAGE"));
        assertEquals(2L, count("SELECT COUNT(*) FROM t_ricc_learningdetail d JOIN t_ricc_course c ON c.FID = d.FCOURSEID WHERE c.FNAME = '总账'"));
        // The role assignment stores its member ids as a JSON-like list.
        assertEquals("[12,13]", sqlValue("SELECT FUSERSTR FROM T_RICC_ASSIGN_ROLE WHERE FID = 0 AND FBASEDATAID = 2001"));
    }

    @Test
    public void transferAdmin() {
        bindAndSync(18305);
        String out = run("op transfer", "confirm no");
        // Declining the confirmation stops before the user picker opens.
        assertTrue(out, out.contains("CONFIRM: 权限移交后，") && !out.contains("OPEN bos_user"));
        out = run("op transfer", "confirm yes", "show");
        // wangwu has no service binding and is not offered as the new admin.
        assertTrue(out, out.contains("OPEN bos_user list") && !out.contains("wangwu"));
        out = run("select 1", "click btnok", "cloud show");
        // The service now records kd-zs as its admin.
        assertTrue(out, out.contains("SUCCESS: 移交成功。") && out.contains("admin kd-zs"));
        // Binding user 12 to an account the service does not know makes the next transfer fail.
        run("sql UPDATE t_bos_cloud_user_relation SET FUID = 'kd-none' WHERE FUSERID = 12");
        out = run("op transfer", "confirm yes", "select 2", "click btnok");
        assertTrue(out, out.contains("ERROR: 移交失败。"));
    }

    @Test
    public void links() {
        bindAndSync(18306);
        assign("星瀚入门", "0");
        run("select " + row("星瀚入门"), "op assignrole", "select 0", "click btnok");
        String out = run("link name " + row("财务云"), "show", "close");
        // A video num of 4000 is 66 min 40 s and is shown as 1小时7分钟; the 600 below shows as 10分钟
        // and the document's 12 as 12页.
        assertTrue(out, out.contains("name=总账 courseid=6001 type=video time=1小时7分钟"));
        out = run("link name " + row("星瀚入门"), "show", "close");
        assertTrue(out, out.contains("time=10分钟") && out.contains("time=12页") && out.contains("type=customization"));
        out = run("link total " + row("星瀚入门"), "show", "close");
        // assigntype tells a direct trainee (user) from one who got the course through a role.
        assertTrue(out, out.contains("trainee=zhangsan assigntype=,user,") && out.contains("trainee=lisi assigntype=,role,")
                && out.contains("trainee=wangwu assigntype=,role,"));
        run("open ricc_courselist list");
        out = run("select " + row("财务云"), "op viewdetailcourse", "show");
        // The detail form receives list id CL2 as a JSON-quoted string in its courseList
        // parameter.
        assertTrue(out, out.contains("OPEN ricc_coursedetail") && out.contains("PARAMS {\"courseList\":\"\\\"CL2\\\"\"}"));
    }

    @Test
    public void openCourse() {
        bindAndSync(18307);
        // Opening the list name shows its courses, so the rows below are course names.
        run("link name " + row("星瀚入门"));
        String out = run("link name " + row("实施方法论"));
        // A customization course opens its own URL directly.
        assertTrue(out, out.contains("OPEN URL http://example.com/m"));
        out = run("link name " + row("平台概览"), "show");
        // A video opens the viewer with its resource id as courseId, the list id CL1 as
        // resourceId, and an auth code.
        assertTrue(out, out.contains("OPEN ricc_viewcourse") && out.contains("\\\"courseId\\\":\\\"v1\\\"")
                && out.contains("\\\"resourceId\\\":\\\"CL1\\\"") && out.contains("\\\"authCode\\\":\\\""));
        run("user wangwu", "open ricc_course list");
        // wangwu has no service binding, so no auth code can be fetched for him.
        out = run("link name " + row("平台概览"));
        assertTrue(out, out.contains("ERROR: 获取AuthCode失败，请稍后重试。"));
    }

    @Test
    public void myCourses() {
        bindAndSync(18308);
        assign("星瀚入门", "0");
        String out = run("user zhangsan", "open ricc_mycourse");
        // Before any records, progress is 0 of the list's 3 courses.
        assertTrue(out, out.contains("\"className\":\"星瀚入门\",\"courseListId\":\"CL1\",\"processCurrent\":0,\"processTotal\":3"));
        run("cloud record {\"list\":\"CL1\",\"item\":\"5001\",\"uid\":\"kd-zs\",\"status\":1}",
                "cloud record {\"list\":\"CL1\",\"item\":\"5002\",\"uid\":\"kd-zs\",\"status\":0}", "close", "wait", "cloud calls");
        out = run("open ricc_mycourse", "cloud calls");
        // One completed record raises progress to 1 of 3, and the calls made to the service carry
        // a from parameter.
        assertTrue(out, out.contains("\"processCurrent\":1,\"processTotal\":3") && out.contains("\"from\":\""));
        String detail = "SELECT d.FSTATUS FROM t_ricc_learningdetail d JOIN t_ricc_course c ON c.FID = d.FCOURSEID WHERE c.FCOURSEID = ";
        assertEquals("complete", sqlValue(detail + "'5001'"));
        assertEquals("learning", sqlValue(detail + "'5002'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FCOMPLETETIME IS NOT NULL"));
        // 学习中的课程没有完成时间
        run("custom course updateCourseStatus_v2 {\"status\":2,\"courseId\":\"v2\",\"courseListId\":\"CL1\"}");
        assertEquals(1L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FCOMPLETETIME IS NOT NULL"));
        run("custom course updateCourseStatus_v2 {\"status\":1,\"courseId\":\"v2\",\"courseListId\":\"CL1\"}");
        assertEquals("complete", sqlValue(detail + "'5002'"));
        // 云端清单新增的课程在同步前已学完，同步后也是已完成
        run(LIST1.replace("]}", ",{\"id\":\"5004\",\"title\":\"新课\",\"sourceType\":\"video\",\"num\":\"60\",\"resourceId\":\"v4\"}]}"),
                "cloud record {\"list\":\"CL1\",\"item\":\"5004\",\"uid\":\"kd-zs\",\"status\":1}", "close", "open ricc_mycourse", "close", "wait",
                "user administrator", "open ricc_courseassign list", "op synccourse", "user zhangsan", "open ricc_mycourse", "close", "wait");
        assertEquals("complete", sqlValue(detail + "'5004'"));
    }

    @Test
    public void progressAndReminders() {
        bindAndSync(18309);
        assign("星瀚入门", "0", "1");
        // lisi is only learning 5001, while zhangsan finishes all three items, the customization
        // one included.
        run("cloud record {\"list\":\"CL1\",\"item\":\"5001\",\"uid\":\"kd-ls\",\"status\":0}");
        for (String item : new String[]{"5001", "5002", "5003"}) {
            run("cloud record {\"list\":\"CL1\",\"item\":\"" + item + "\",\"uid\":\"kd-zs\",\"status\":1}");
        }
        run("user zhangsan", "open ricc_mycourse", "close", "user lisi", "open ricc_mycourse", "close", "wait", "user administrator");
        String out = run("open ricc_learningrecord list", "in ricc_progressentry show");
        // lisi's 3 courses split into 1 learning and 2 not started.
        assertTrue(out, out.contains("name=zhangsan total=3 complete=3 learning=0 unstart=0")
                && out.contains("name=lisi total=3 complete=0 learning=1 unstart=2"));
        // Without a selected row the reminder only shows a tip.
        assertTrue(run("op learnnotify").contains("TIP: 请选择要执行的数据。"));
        out = run("in ricc_progressentry select entryentity 1", "op learnnotify");
        // The reminder counts lisi's 3 unfinished courses, learning and not started together.
        assertTrue(out, out.contains("MESSAGE to lisi: 课程学习提醒 - 您有3门课程未完成学习，请尽快完成。") && out.contains("提醒成功。"));
        out = run("in ricc_progressentry select entryentity 0", "op learnnotify");
        // zhangsan has completed everything, so no message is sent.
        assertTrue(out, out.contains("成员所有课程均为已完成，无需提醒。") && !out.contains("MESSAGE to"));
        out = run("in ricc_progressentry cell entryentity unstart 1", "show");
        // The not-started cell of row 1 lists lisi's 2 unstarted details and neither zhangsan nor
        // a learning row.
        assertTrue(out, out.contains("LIST ricc_learningdetail (2 rows)") && !out.contains("user=zhangsan") && !out.contains("status=learning"));
    }

    @Test
    public void wordReport() throws Exception {
        bindAndSync(18310);
        // 学员都没有部门（部门图表没有数据）时也生成报告
        assign("星瀚入门", "2");
        String out = run("open ricc_learningrecord list", "op createrpt", "click btn_confirm");
        Matcher url = Pattern.compile("ACTION download (\\S+)").matcher(out);
        assertTrue(out, url.find() && out.contains("SUCCESS: 生成报告成功。"));
        // The download action's key reads the generated report back from the temp file cache.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
                XWPFDocument doc = new XWPFDocument(in)) {
            // 部门表格留一个空行，不留模板占位符
            assertEquals("", rowText(doc.getTables().get(2), 1));
        }
        run("close");
        // zhangsan then completes all three items with one finishedAt timestamp, which the two
        // report periods below either count or exclude.
        assign("星瀚入门", "0", "1", "2");
        run("cloud record {\"list\":\"CL1\",\"item\":\"5001\",\"uid\":\"kd-zs\",\"status\":1,\"finishedAt\":1707000000000}",
                "cloud record {\"list\":\"CL1\",\"item\":\"5002\",\"uid\":\"kd-zs\",\"status\":1,\"finishedAt\":1707000000000}",
                "cloud record {\"list\":\"CL1\",\"item\":\"5003\",\"uid\":\"kd-zs\",\"status\":1,\"finishedAt\":1707000000000}", "user zhangsan", "open ricc_mycourse",
                "close", "wait", "user administrator");
        out = run("open ricc_learningrecord list", "op createrpt", "set company 金蝶软件", "set start 2024-01-01", "set end 2024-03-31",
                "click btn_confirm");
        url = Pattern.compile("ACTION download (\\S+)").matcher(out);
        assertTrue(out, url.find() && out.contains("SUCCESS: 生成报告成功。"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
                XWPFDocument doc = new XWPFDocument(in)) {
            assertEquals("金蝶软件实施培训报告", doc.getParagraphs().get(0).getText());
            assertEquals("统计周期：2024年01月01日—2024年03月31日", doc.getParagraphs().get(2).getText());
            // 参与3人，学习中2人，完学1人，完学率33%，2个课程清单，4门课程
            assertEquals("3|2|1|33%|2|4", rowText(doc.getTables().get(0), 1));
            XWPFTable lists = doc.getTables().get(1);
            // A header row plus one row per course list.
            assertEquals(3, lists.getNumberOfRows());
            assertEquals("星瀚入门|3|2|1|33%", rowText(lists, 1));
            assertEquals("财务云|0|0|0|0%", rowText(lists, 2));
            XWPFTable departments = doc.getTables().get(2);
            // A header row plus two department rows whose order is not fixed, so both rows are
            // searched together.
            assertEquals(3, departments.getNumberOfRows());
            assertTrue(rowText(departments, 1) + rowText(departments, 2), (rowText(departments, 1) + rowText(departments, 2))
                    .contains("实施一部|1|0|1|100%"));
            assertEquals("1|张三|3|3|100%", rowText(doc.getTables().get(3), 1));
            // A header row plus the three trainees, with zhangsan ranked first.
            assertEquals(4, doc.getTables().get(3).getNumberOfRows());
        }
        // 统计周期内没有完成的课程
        out = run("op createrpt", "set start 2023-01-01", "set end 2023-12-31", "click btn_confirm");
        url = Pattern.compile("ACTION download (\\S+)").matcher(out);
        assertTrue(out, url.find());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1));
                XWPFDocument doc = new XWPFDocument(in)) {
            // No course was finished in the 2023 period, so all 3 trainees count as learning and
            // the rate is 0%.
            assertEquals("3|3|0|0%|2|4", rowText(doc.getTables().get(0), 1));
            XWPFTable ranking = doc.getTables().get(3);
            // Without completions the ranking order is not fixed, so zhangsan's row is searched
            // among all three.
            assertTrue(rowText(ranking, 1) + rowText(ranking, 2) + rowText(ranking, 3), (rowText(ranking, 1) + rowText(ranking, 2) + rowText(ranking, 3))
                    .contains("|张三|3|0|0%"));
        }
    }

    private static String rowText(XWPFTable table, int row) {
        StringBuilder s = new StringBuilder();
        // The separator is skipped while nothing has been appended, so empty cells add nothing: a
        // row of only empty cells gives "" and a leading empty cell drops its "|".
        table.getRow(row).getTableCells().forEach(c -> s.append(s.length() == 0 ? "" : "|").append(c.getText()));
        return s.toString();
    }

    @Test
    public void roleChangesFollow() {
        bindAndSync(18311);
        // Role 2001 (lisi and wangwu) is assigned to 财务云 first.
        run("select " + row("财务云"), "op assignrole", "select 0", "click btnok");
        // 角色人员已分到课程，分配学员时不再通知
        assertFalse(assign("财务云", "1").contains("MESSAGE"));
        // zhangsan joins role 2001 while lisi and wangwu leave it.
        run("sql INSERT INTO t_perm_userrole (FID, FUSERID, FROLEID) VALUES (2103, 11, 2001)",
                "sql DELETE FROM t_perm_userrole WHERE FUSERID IN (12, 13)");
        // 管理员先给另一个清单分配了角色项目经理（没有人员），列表刷新
        run("select " + row("星瀚入门"), "op assignrole", "select 1", "click btnok");
        String out = run("user zhangsan", "open ricc_mycourse", "close");
        // zhangsan is told about 财务云 when he opens his own courses.
        assertTrue(out, out.contains("MESSAGE to zhangsan: 课程学习 - 您有一门新的学习课程《财务云》"));
        // 张三通过角色得到课程，李四仍是直接分配的学员，王五离开角色后没有课程
        assertEquals(1L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FUSERID = 11"));
        assertEquals(1L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FUSERID = 12"));
        assertEquals(0L, count("SELECT COUNT(*) FROM t_ricc_learningdetail WHERE FUSERID = 13"));
        // The role record's member list now holds only user 11.
        assertEquals("[11]", sqlValue("SELECT FUSERSTR FROM T_RICC_ASSIGN_ROLE WHERE FID = 0"));
        out = run("user administrator", "open ricc_learningrecord list");
        // The change was already applied, so opening the report list sends no further messages.
        assertFalse(out, out.contains("MESSAGE"));
    }
}
