/*
 * Runs SQL against a given database route, either from a script on the classpath or from inline
 * semicolon-separated text, with each batch in a new transaction that is rolled back when any
 * statement fails. Failures are logged and returned as false instead of thrown, so callers must
 * check the result.
 */
package kd.sys.ricc.common.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * SQL脚本导入工具类
 */
public class SqlImportUtil {

    private static final Log logger = LogFactory.getLog(SqlImportUtil.class);

    private static final String COMMENT_PREFIX = "--";

    private static final String STATEMENT_END = ";";

    private SqlImportUtil() {
    }

    /**
     * 执行类路径下的SQL脚本，脚本中的语句以行末的分号结束，以“--”开头的行为注释；全部语句在一个事务中执行
     *
     * @param filePath 脚本在类路径下的路径，如/kd/sys/ricc/scheme/xxx.sql
     * @param dbRoute 数据库路由
     * @return boolean 全部执行成功返回true，脚本不存在或执行失败返回false
     */
    public static boolean excuteSqlFileByFilePath(String filePath, DBRoute dbRoute) {
        List<String> statements;
        // Reading and splitting finish, and the resource is closed, before any transaction opens,
        // so a missing or unreadable script never reaches the database.
        try (InputStream in = SqlImportUtil.class.getResourceAsStream(filePath)) {
            if (in == null) {
                logger.error("SqlImportUtil 找不到SQL脚本：" + filePath);
                return false;
            }
            statements = splitStatements(new String(FileUtils.inputStreamToByte(in), StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("SqlImportUtil 读取SQL脚本发生异常：" + filePath, e);
            return false;
        }
        try (TXHandle handle = TX.requiresNew()) {
            try {
                for (String statement : statements) {
                    DB.execute(dbRoute, statement, new Object[0]);
                }
            } catch (Exception e) {
                // Earlier statements of this loop ran in the same new transaction, so marking it
                // for rollback undoes them together with the failed one.
                handle.markRollback();
                logger.error("SqlImportUtil 执行SQL脚本发生异常：" + filePath, e);
                return false;
            }
        }
        return true;
    }

    /**
     * 在一个事务中执行以分号分隔的多条SQL语句
     *
     * @param dbRoute 数据库路由
     * @param sql 一条或多条以分号分隔的SQL语句
     * @return boolean 全部执行成功返回true，失败时回滚并返回false
     */
    public static boolean executeSql(DBRoute dbRoute, String sql) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // A plain split on every semicolon: pieces are trimmed and blank ones skipped, so
                // "delete from t1; ;update t2" runs two statements.
                for (String statement : sql.split(STATEMENT_END)) {
                    if (!statement.trim().isEmpty()) {
                        DB.execute(dbRoute, statement.trim(), new Object[0]);
                    }
                }
            } catch (Exception e) {
                handle.markRollback();
                logger.error("SqlImportUtil 执行SQL语句发生异常：" + sql, e);
                return false;
            }
        }
        return true;
    }

    /**
     * 拆分脚本中的语句
     *
     * @param script 脚本内容
     * @return java.util.List 语句（不含结束的分号）
     */
    private static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder statement = new StringBuilder();
        // Splitting is line based: a statement ends only on a line whose trimmed text ends with a
        // semicolon, and lines that are blank or whose trimmed text starts with -- are dropped
        // entirely.
        for (String line : script.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith(COMMENT_PREFIX)) {
                continue;
            }
            // The untrimmed line is kept so indentation inside a multi-line statement survives,
            // and the newline rejoins the lines.
            statement.append(line).append('\n');
            if (trimmed.endsWith(STATEMENT_END)) {
                String sql = statement.toString().trim();
                // Example: lines "insert into t" and "values (1);" give the single statement
                // "insert into t\nvalues (1)", with the closing semicolon cut off.
                statements.add(sql.substring(0, sql.length() - STATEMENT_END.length()));
                statement.setLength(0);
            }
        }
        // Text after the last semicolon still becomes a statement, taken as it is since there is
        // no semicolon to strip.
        if (statement.toString().trim().length() > 0) {
            statements.add(statement.toString().trim());
        }
        return statements;
    }
}
