// Stand-in for the Kingdee platform's database access: raw SQL on the stand-in's H2 database, and id generation.
package kd.bos.db;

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
    public static kd.bos.algo.DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        final java.util.Iterator<java.util.Map<String, Object>> rows = Db.query(sql.getSQL(), sql.getParams()).iterator();
        return new kd.bos.algo.DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public kd.bos.algo.Row next() {
                final java.util.Map<String, Object> row = rows.next();
                return new kd.bos.algo.Row() {
                    @Override
                    public Object get(String field) {
                        return row.get(field.toUpperCase());
                    }

                    @Override
                    public String getString(String field) {
                        Object v = get(field);
                        return v == null ? null : v.toString();
                    }

                    @Override
                    public Long getLong(String field) {
                        Object v = get(field);
                        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }

    /** runs the statement once per parameter row; the count of rows each run changed */
    public static int[] executeBatch(DBRoute route, String sql, java.util.List<Object[]> params) {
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
            Db.update(one, java.util.Arrays.copyOfRange(params, Math.min(used, params.length), Math.min(used + count, params.length)));
            used += count;
        }
        return true;
    }

    /** the statements of a text, split at each ';' outside quotes */
    private static java.util.List<String> statements(String sql) {
        java.util.List<String> list = new java.util.ArrayList<>();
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
