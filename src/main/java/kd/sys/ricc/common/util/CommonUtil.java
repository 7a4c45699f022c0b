package kd.sys.ricc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 通用工具类
 */
public class CommonUtil {

    private CommonUtil() {
    }

    /**
     * 获取异常的详细信息：异常信息加堆栈信息
     *
     * @param e 异常
     * @return java.lang.String 详细信息
     */
    public static String getExceptionDetailInfo(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter stackWriter = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(stackWriter)) {
            e.printStackTrace(printWriter);
        }
        StringBuilder detail = new StringBuilder();
        String message = e.getMessage();
        if (message != null) {
            detail.append(message).append(System.lineSeparator());
        }
        detail.append(stackWriter.toString());
        return detail.toString();
    }
}
