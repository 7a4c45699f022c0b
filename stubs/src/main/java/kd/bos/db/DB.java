// Stand-in for the Kingdee platform's database access: raw SQL on the stand-in's H2 database, and id generation.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.stub.Db;

public final class DB {

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, handler);
    }

    /** the rows of a query as a data set; column names are read case-insensitively */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : Db.query(sql.getSQL(), sql.getParams())) {
            rows.add(field -> row.get(field.toUpperCase()));
        }
        return DataSet.of(rows.iterator());
    }

    /** runs the statement once per parameter row; the count of rows each run changed */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Db.update(sql, params.get(i));
        }
        return counts;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /** runs a statement, or several separated by ';', with their parameters in order */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        int used = 0;
        for (String one : statements(sql)) {
            String unquoted = one.replaceAll("'[^']*'", "");
            int count = unquoted.length() - unquoted.replace("?", "").length();
            Db.update(one, Arrays.copyOfRange(params, Math.min(used, params.length), Math.min(used + count, params.length)));
            used += count;
        }
        return true;
    }

    /** the statements of a text, split at each ';' outside quotes */
    private static List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder one = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            quoted = c == '\'' ? !quoted : quoted;
            if (c == ';' && !quoted) {
                list.add(one.toString());
                one.setLength(0);
            } else {
                one.append(c);
            }
        }
        list.add(one.toString());
        list.removeIf(s -> s.trim().isEmpty());
        return list;
    }

    /** runs a statement with named parameters, bound in their order */
    public static boolean execute(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return execute(route, sql, values);
    }

    public static long genLongId(String tableName) {
        return Db.genId();
    }

    public static long genGlobalLongId() {
        return Db.genId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.genId();
        }
        return ids;
    }

    /** a query with named parameters, bound in their order */
    public static <T> T query(DBRoute route, String sql, kd.bos.dataentity.SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].getValue();
        }
        return query(route, sql, values, handler);
    }
}
