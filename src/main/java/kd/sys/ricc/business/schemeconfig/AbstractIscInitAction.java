/*
 * Base class for one step of the initialization run. execute wraps the subclass's doAction between
 * a start write and an end write, and each write updates the step's row in T_RICC_SCHEMECONENTRY
 * by the step's id. Status moves from 1 to 2 before the work. It becomes 3 when isOver reports the
 * step done, or 4 with an appended error message when doAction throws. Each write stores status,
 * message, progress, start and end times and elapsed time.
 */
package kd.sys.ricc.business.schemeconfig;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 实施配置中心初始化动作的抽象类
 */
public abstract class AbstractIscInitAction implements Action {

    private final static Log logger = LogFactory.getLog(AbstractIscInitAction.class);
    protected static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");

    private Long id;
    private String name;
    /**
     * Status codes used here: 1 initial, 2 in progress, 3 set when isOver is true, 4 set on
     * failure.
     */
    private int status = 1;
    /**
     * Messages accumulate over the run and are written to FIMPLEDETAILS_TAG as one string.
     */
    private StringBuilder msg = new StringBuilder();
    private Date startTime;
    private Date endTime;
    private int progress = 0;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public StringBuilder getMsg() {
        return msg;
    }

    @Override
    public void setMsg(StringBuilder msg) {
        this.msg = msg;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public boolean isOver() {
        // The base step never reports itself finished in advance, so execute calls doAction unless
        // a subclass overrides this.
        return false;
    }

    protected abstract void doAction();

    /**
     * doAction()执行后，执行的动作
     */
    protected void afterDoAction() {
        setEndTime(new Date());
        updateActionData();
    }

    /**
     * doAction()执行前，填充的数据
     */
    protected void beforeDoAction() {
        // Start time must be set before updateActionData, which reads it to compute elapsed time;
        // on this first write the end time is still null.
        setStartTime(new Date());
        // 状态改为进行中
        setStatus(2);
        updateActionData();
    }

    /**
     * 数据库更新初始化数据
     */
    protected void updateActionData() {
        StringBuilder sqlBuffer = new StringBuilder();
        sqlBuffer.append("UPDATE T_RICC_SCHEMECONENTRY SET FTASKSTATUS = ? ");
        // The SQL uses positional ? markers, so parameters must be added in the same order as
        // their columns appear.
        List<SqlParameter> paraList = new ArrayList<>();
        paraList.add(new SqlParameter(":FTASKSTATUS", Types.INTEGER, getStatus()));
        sqlBuffer.append(",FIMPLEDETAILS_TAG = ?");
        paraList.add(new SqlParameter(":FIMPLEDETAILS_TAG", Types.VARCHAR, getMsg().toString()));
        sqlBuffer.append(",FPROGRESS = ? ");
        paraList.add(new SqlParameter(":FPROGRESS", Types.INTEGER, getProgress()));
        sqlBuffer.append(",FSTARTTIME = ? ");
        paraList.add(new SqlParameter(":FSTARTTIME", Types.DATE, getStartTime()));
        sqlBuffer.append(",FENDTIME = ? ");
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, getEndTime()));
        sqlBuffer.append(",FUSEDTIMES = ? ");
        // 用时
        String subTimes = TimeCostUtil.getUsedTime(getStartTime().getTime(), System.currentTimeMillis());
        paraList.add(new SqlParameter(":FUSEDTIMES", java.sql.Types.VARCHAR, subTimes));
        sqlBuffer.append("WHERE FENTRYID = ? ");
        paraList.add(new SqlParameter(":FENTRYID", Types.BIGINT, getId()));

        // A new transaction commits the row independently of any surrounding transaction; on
        // failure it is rolled back, and the error is logged and rethrown as RiccBizException.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(SYS_DB_ROUTE, sqlBuffer.toString(), paraList.toArray(new SqlParameter[paraList.size()]));
            } catch (Exception ex) {
                logger.error(ex);
                handle.markRollback();
                throw new RiccBizException(ex.getMessage(), ex);
            }
        }

    }

    @Override
    public void execute() {
        // beforeDoAction and afterDoAction sit outside the try, so a failed database write
        // propagates to the caller instead of becoming status 4.
        beforeDoAction();
        try {
            if (isOver()) {
                setStatus(3);
            } else {
                // When doAction returns normally, the status stays whatever it set; this method
                // does not move it on from 2.
                doAction();
            }
        } catch (Exception e) {
            setStatus(4);
            getMsg().append(String.format(ResManager.loadKDString("任务【%1$s】执行发生异常，异常原因%2$s",
                "AbstractIscInitAction_0", "sys-ricc-platform", new Object[0]), getName(),
                CommonUtil.getExceptionDetailInfo(e)));
        }
        afterDoAction();
    }
}
