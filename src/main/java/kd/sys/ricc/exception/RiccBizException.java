package kd.sys.ricc.exception;

/**
 * 实施配置中心业务异常（非受检异常），调用方按类型捕获后提示用户
 */
public class RiccBizException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds. Change it only
     * when the serialized form is meant to break.
     */
    private static final long serialVersionUID = -2385713326418541837L;

    /**
     * 不带信息的异常，信息已另行记录（如记录到日志记录器）时使用
     */
    public RiccBizException() {
        super();
    }

    /**
     * @param message 异常信息
     */
    public RiccBizException(String message) {
        super(message);
    }

    /**
     * @param message 异常信息
     * @param cause 原始异常
     */
    public RiccBizException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause 原始异常，异常信息取原始异常的信息
     */
    public RiccBizException(Throwable cause) {
        // By Throwable's rule, the message becomes cause.toString() when cause is not null.
        super(cause);
    }
}
