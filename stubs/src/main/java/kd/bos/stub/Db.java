// Stand-in machinery: the H2 database behind kd.bos.db.DB and the ORM; tables come from the metadata, rows from preset/*.sql.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.ResultSetHandler;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public final class Db {

    private static Connection conn;
    private static int generation;
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);

    private Db() {
    }

    /**
     * the connection; an in-memory database unless the system property ricc.db names a file database
     */
    public static synchronized Connection conn() {
        if (conn == null) {
            try {
                String file = System.getProperty("ricc.db");
                String url = file == null ? "jdbc:h2:mem:ricc" + (generation++) + ";DB_CLOSE_DELAY=-1" : "jdbc:h2:file:" + file;
                conn = DriverManager.getConnection(url, "sa", "");
                if (!exists("T_STUB_INIT")) {
                    createTables();
                    for (String name : Meta.listResources("preset")) {
                        if (name.endsWith(".sql")) {
                            runScript(Meta.readResource("preset/" + name));
                        }
                    }
                    MetaRefs.fill();
                    update("CREATE TABLE T_STUB_INIT (FID INT)");
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return conn;
    }

    /** drops the in-memory database: the next use starts a new one */
    public static synchronized void reset() {
        if (conn != null) {
            try {
                if (System.getProperty("ricc.db") == null) {
                    conn.createStatement().execute("SHUTDOWN");
                }
                conn.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            conn = null;
        }
    }

    /** starts a transaction: statements wait for end() */
    public static synchronized void begin() {
        try {
            conn().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** commits or rolls back the transaction begin() started */
    public static synchronized void end(boolean commit) {
        try {
            if (commit) {
                conn().commit();
            } else {
                conn().rollback();
            }
            conn().setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    private static boolean exists(String table) throws SQLException {
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
            return rs.next();
        }
    }

    private static void createTables() throws SQLException {
        for (String number : Meta.allNumbers()) {
            Meta.Form form = Meta.find(number);
            if (form != null && form.hasTable) {
                createTable(form.entityType, null);
            }
        }
    }

    private static void createTable(DynamicObjectType type, String parentColumn) throws SQLException {
        if (exists(type.getAlias().toUpperCase())) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(type.getAlias()).append(" (");
        sql.append(type.getPrimaryKey().getAlias()).append(" BIGINT PRIMARY KEY");
        if (parentColumn != null) {
            sql.append(", ").append(parentColumn).append(" BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            // 引用字符串主键的实体（如表单元数据）的字段，按平台存为字符串列
            Meta.Form ref = p instanceof kd.bos.entity.property.BasedataProp
                    ? Meta.find(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId()) : null;
            boolean stringRef = ref != null && ref.stringPk;
            sql.append(", ").append(p.getAlias()).append(' ').append(stringRef ? "VARCHAR DEFAULT '0'" : sqlType(((DynamicProperty) p).getFieldType()));
        }
        update(sql.append(')').toString());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                createTable(((EntryProp) p).getItemType(), parentColumn(((EntryProp) p).getItemType()));
            }
        }
    }

    /** the column of a child table that holds its parent row's id */
    public static String parentColumn(DynamicObjectType child) {
        return child.getParent().getPrimaryKey().getAlias();
    }

    private static String sqlType(String fieldType) {
        switch (fieldType) {
            case "checkbox":
                return "CHAR(1) DEFAULT '0'";
            case "integer":
                return "INT DEFAULT 0";
            case "long":
            case "basedata":
            case "user":
            case "org":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(28,10) DEFAULT 0";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "largetext":
                return "CLOB";
            default:
                return "VARCHAR";
        }
    }

    public static void runScript(String script) {
        for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
            StringBuilder body = new StringBuilder();
            for (String line : sql.split("\\r?\\n")) {
                if (!line.trim().startsWith("--")) {
                    body.append(line).append('\n');
                }
            }
            if (!body.toString().trim().isEmpty()) {
                update(body.toString());
            }
        }
    }

    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        if (v instanceof java.sql.Clob) {
                            v = rs.getString(i);
                        }
                        row.put(md.getColumnLabel(i).toUpperCase(), v);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** runs a query and hands its result set to the caller's handler */
    public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    /** runs a statement for the shell: prints rows of a query, or the count of changed rows */
    public static String shell(String sql) {
        try (Statement st = conn().createStatement()) {
            if (!st.execute(sql)) {
                return st.getUpdateCount() + " row(s)";
            }
            StringBuilder out = new StringBuilder();
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    out.append(i > 1 ? " | " : "").append(md.getColumnLabel(i));
                }
                while (rs.next()) {
                    out.append('\n');
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        out.append(i > 1 ? " | " : "").append(rs.getString(i));
                    }
                }
            }
            return out.toString();
        } catch (SQLException e) {
            return "SQL ERROR: " + e.getMessage();
        }
    }
}
