package kd.sys.ricc.common.log;

/**
 * 日志信息记录的基类：给用户看的信息和给开发人员看的详细信息
 */
public abstract class AbstractLogRecord {

    /**
     * @return java.lang.String 用户信息
     */
    public abstract String getMessageStr();

    /**
     * @return java.lang.String 开发人员信息
     */
    public abstract String getDevMessageStr();
}
