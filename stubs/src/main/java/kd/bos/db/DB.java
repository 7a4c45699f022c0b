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

    public static long genLongId(String tableName) {
        return Db.genId();
    }

    public static long genGlobalLongId() {
        return Db.genId();
    }
}
