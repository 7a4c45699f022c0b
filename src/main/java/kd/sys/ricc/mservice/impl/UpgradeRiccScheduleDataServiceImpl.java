/*
 * Removes stale scheduler job records at upgrade time by reading two task-id lists, intersecting
 * them and deleting the matches. getSchSystemUnCheckTaskIds reads job-form tasks still in Create
 * status through the basedata route. getPacketLogTaskIds reads recently logged tasks through the
 * "sys" route. afterExecuteSqlWithResult keeps only ids found in both lists, deletes those rows
 * from T_SCH_JOBFORM, and reports the ids it handled in the upgrade log. The result is marked
 * successful before any work, and no step here changes that flag.
 */
package kd.sys.ricc.mservice.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFromStatus;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 *  集成平台后台调度升级服务
 *
 */
public class UpgradeRiccScheduleDataServiceImpl implements IUpgradeService {
    /**
     * Description: upgrade log
     */
    private static final Log logger = LogFactory.getLog(UpgradeRiccScheduleDataServiceImpl.class);

    /**
     *
     * 升级时删除sch.system中最近3天创建、处于未确认状态且在集成日志中存在的任务记录
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        upgradeResult.setSuccess(true);
        StringBuilder msg =
            new StringBuilder(ResManager.loadKDString("ricc后台调度浮动球历史数据升级开始", "UpgradeRiccScheduleDataServiceImpl_0", "sys-ricc-platform", new Object[0]));

        List<String> unCheckTaskIds = getSchSystemUnCheckTaskIds();
        List<String> packetLogTaskIds = getPacketLogTaskIds();
        // 取有效范围内的taskids
        packetLogTaskIds.retainAll(unCheckTaskIds);
        // 最近3天创建、未确认且在集成日志中存在的任务
        if (!packetLogTaskIds.isEmpty()) {
            // 直接删除对应的sch.system中的历史记录
            String paramString = String.join(",", Collections.nCopies(packetLogTaskIds.size(), "?"));
            String sql = "DELETE FROM T_SCH_JOBFORM WHERE FTASKID in (" + paramString + ")";
            Object[] param = packetLogTaskIds.toArray();
            DB.execute(DBRoute.basedata, sql, param);
        }
        String msgTpl =
            "\n" + ResManager.loadKDString("ricc后台调度浮动球历史数据升级结束，处理taskid：[%s]", "UpgradeRiccScheduleDataServiceImpl_1", "sys-ricc-platform", new Object[0]);
        // The list prints through its toString, so [b, b] appears as "[[b, b]]" inside the
        // template's brackets. When nothing matched, the log shows "[[]]".
        msg.append(String.format(msgTpl, packetLogTaskIds));
        upgradeResult.setLog(msg.toString());
        return upgradeResult;

    }

    /**
     * sch.system中最近3天创建且处于未确认状态的taskId
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<String> getSchSystemUnCheckTaskIds() {
        Calendar calendar = Calendar.getInstance();
        // Steps back three calendar days and then truncates to midnight in the default time zone.
        // Run at 15:42 on the 10th, the cutoff is 00:00:00.000 on the 7th, so the window can cover
        // almost four days.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // 创建时间在最近3天内，并且未确认的状态
        String sql = "SELECT A.FTASKID  FTASKID FROM T_SCH_JOBFORM A WHERE A.FSTATUS = ? and A.FCREATETIME >= ?";
        // The array order matches the order of the "?" placeholders: status first, then the
        // creation-time cutoff.
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FSTATUS", java.sql.Types.VARCHAR, JobFromStatus.Create.getValue());
        params[1] = new SqlParameter(":FCREATETIME", java.sql.Types.TIMESTAMP, calendar.getTime());

        return (List<String>)DB.query(DBRoute.basedata, sql, params, rs -> {
            // The handler gathers every FTASKID from the rows. An empty result gives an empty
            // list, not null, so retainAll in the caller stays valid.
            List<String> ids = new ArrayList<>(6);
            while (rs.next()) {
                String taskId = rs.getString("FTASKID");
                ids.add(taskId);
            }
            return ids;
        });
    }

    /**
     * 查询集成日志中最近3天操作过的taskid
     */
    private List<String> getPacketLogTaskIds() {
        Calendar calendar = Calendar.getInstance();
        // The cutoff is computed separately but in the same way as in getSchSystemUnCheckTaskIds,
        // so both lists share the same midnight boundary unless the day changes between the two
        // calls.
        calendar.add(Calendar.DAY_OF_MONTH, -3);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // 操作时间在最近3天内
        String sql = "SELECT FTASKID FROM T_RICC_LOG WHERE FOPTIME >= ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":foptime", java.sql.Types.TIMESTAMP, calendar.getTime());

        // This reads from the "sys" route, while the job forms come from basedata, so the two
        // tables are matched in memory rather than by a SQL join.
        return DB.query(DBRoute.of("sys"), sql, params, rs -> {
            List<String> ids = new ArrayList<>(6);
            while (rs.next()) {
                String taskId = rs.getString("FTASKID");
                ids.add(taskId);
            }
            return ids;
        });
    }

}
